package de.pritelix.cs.st.adabu2.hoare;

import de.pritelix.cs.st.adabu2.eval.CallStack;
import de.pritelix.cs.st.adabu2.eval.InvokedMethod;
import de.pritelix.cs.st.adabu2.eval.models.Value;
import de.pritelix.cs.st.adabu2.eval.models.heappath.HeapPath;
import de.pritelix.cs.st.adabu2.eval.models.heappath.ParameterAccess;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;

import org.softevo.util.asm.FieldIdentifier;
import org.softevo.util.collections.IntHashSet;

/**
 * Turns the field accesses of each finished method invocation into a
 * {@link HoareTuple} and hands it to {@link #processTuple}.
 */
public class HoareTripleCalculator extends FieldAccessTracingTraceFileReader {

    /**
     * @param traceFile
     *            the trace file to be read
     * @param heapTraversalDepth
     *            the maximal length of heap paths
     * @param stackDepth
     *            how many method calls should be recognized
     */
    public HoareTripleCalculator(final File traceFile,
            final int heapTraversalDepth, final int stackDepth) {
        super(traceFile, heapTraversalDepth);
    }

    /**
     * Builds the tuple from copies: the reader clears and reuses its sets
     * once this method returns.
     */
    @Override
    protected void handleFieldInformationAtMethodEnd(final Integer threadId,
            final InvokedMethod activeMethod,
            final HashMap<HeapPath, Value> parameters,
            final Value returnedValue,
            final HashMap<Integer, HashMap<FieldIdentifier, Value>> changedObjects,
            final HashSet<AccessibleObjectValue> potentiallyInheritedFieldsRead,
            final HashSet<ObjectFieldValue> potentiallyInheritedFieldsWritten,
            final IntHashSet visibleObjects, final IntHashSet createdObjects) {
        HashMap<HeapPath, Value> fieldsRead = new HashMap<HeapPath, Value>();
        for (AccessibleObjectValue read : potentiallyInheritedFieldsRead) {
            fieldsRead.put(read.getPath(), read.getValue());
        }
        HashMap<Integer, Value> parameterValues = new HashMap<Integer, Value>();
        for (HeapPath path : parameters.keySet()) {
            parameterValues.put(((ParameterAccess) path.getStart())
                    .getParameterIndex(), parameters.get(path));
        }
        HashMap<HeapPath, Value> fieldsWritten = new HashMap<HeapPath, Value>();
        for (AccessibleObjectValue write : getHeapPathsForWrittenFields(
                potentiallyInheritedFieldsWritten, parameterValues,
                activeMethod.getIdentifier(), returnedValue)) {
            fieldsWritten.put(write.getPath(), write.getValue());
        }
        // The reader has already popped the ended invocation: the tuple's stack holds it on top.
        CallStack callStack = threadIdToCallStackMap.get(threadId).clone();
        callStack.push(activeMethod);
        HoareTuple tuple = new HoareTuple(callStack, fieldsRead, fieldsWritten,
                new HashMap<HeapPath, Value>(parameters), returnedValue,
                activeMethod);
        tuple.setThisObjectId(activeMethod.getThisObjectId());
        processTuple(tuple,
                new HashMap<Integer, HashMap<FieldIdentifier, Value>>(changedObjects),
                threadId);
    }

    /**
     * Called with each tuple; does nothing here.
     *
     * @param tuple
     *            the tuple of the method invocation that has just ended
     * @param changedObjects
     *            the fields of objects other than this that the invocation
     *            wrote, keyed by object id
     * @param threadId
     *            the id of the thread
     */
    protected void processTuple(final HoareTuple tuple,
            final HashMap<Integer, HashMap<FieldIdentifier, Value>> changedObjects,
            final int threadId) {
    }
}
