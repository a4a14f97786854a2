/*
 * Reads a trace with field-access tracing and records one heap-path-to-value map per invocation in
 * invocationData, for each ending method whose identifier string fully matches
 * acceptedMethodsPattern. handleMethodEndEvent captures the top of the thread's stored-object
 * stack into storedObjects before the parent handles the end. handleFieldInformationAtMethodEnd
 * then combines that capture with the reported parameters, return value, fields read and fields
 * written. Bits in includes choose which of these sources are added.
 */
package de.pritelix.cs.st.adabu2.pachika.miner;

import de.pritelix.cs.st.adabu2.eval.InvokedMethod;
import de.pritelix.cs.st.adabu2.eval.models.ObjectState;
import de.pritelix.cs.st.adabu2.eval.models.Value;
import de.pritelix.cs.st.adabu2.eval.models.heappath.AStoreAccess;
import de.pritelix.cs.st.adabu2.eval.models.heappath.HeapPath;
import de.pritelix.cs.st.adabu2.eval.models.heappath.ParameterAccess;
import de.pritelix.cs.st.adabu2.eval.models.heappath.ReturnValueAccess;
import de.pritelix.cs.st.adabu2.hoare.AccessibleObjectValue;
import de.pritelix.cs.st.adabu2.hoare.FieldAccessTracingTraceFileReader;
import de.pritelix.cs.st.adabu2.hoare.ObjectFieldValue;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.softevo.util.asm.FieldIdentifier;
import org.softevo.util.asm.MethodIdentifier;
import org.softevo.util.collections.IntHashSet;

public class UsedObjectSetMiner extends FieldAccessTracingTraceFileReader {

    public static final int INCLUDE_PARAMETERS = 0x01;

    public static final int INCLUDE_RETURN_VALUE = 0x02;

    public static final int INCLUDE_ASTORES = 0x04;

    public static final int INCLUDE_FIELDS_READ = 0x08;

    public static final int INCLUDE_FIELDS_WRITTEN = 0x10;

    /**
     * Every flag is its own bit, so INCLUDE_ALL is 0x1F and any subset can be combined with |.
     */
    public static final int INCLUDE_ALL = INCLUDE_PARAMETERS
            | INCLUDE_RETURN_VALUE | INCLUDE_ASTORES | INCLUDE_FIELDS_READ
            | INCLUDE_FIELDS_WRITTEN;

    private Pattern acceptedMethodsPattern;

    /**
     * Per method, holds one map per accepted invocation, in the order the hook is called.
     */
    private HashMap<MethodIdentifier, Vector<HashMap<HeapPath, Value>>> invocationData;

    /**
     * Set on every end event and read by the astore step; it keeps only the most recent capture,
     * so the hook must run after the capture made for the same call.
     */
    private HashMap<Integer, Integer> storedObjects;

    private int includes;

    public UsedObjectSetMiner(File traceFile, Pattern acceptedMethodsPattern,
            int heapTraversalDepth, int includes) {
        // heapTraversalDepth goes only to the parent; this class does not read it.
        super(traceFile, heapTraversalDepth);
        this.acceptedMethodsPattern = acceptedMethodsPattern;
        this.invocationData = new HashMap<MethodIdentifier, Vector<HashMap<HeapPath, Value>>>();
        this.includes = includes;

    }

    private boolean isAcceptedMethod(MethodIdentifier identifier) {
        Matcher matcher = this.acceptedMethodsPattern.matcher(identifier
                .toString());
        return matcher.matches();
    }

    private boolean include(int value) {
        // For example, with includes = INCLUDE_ALL (0x1F), 0x1F & 0x08 = 0x08, which is above 0,
        // so fields read are included.
        if ((this.includes & value) > 0) {
            return true;
        }
        return false;
    }

    @Override
    protected void handleMethodEndEvent(Integer threadId,
            MethodIdentifier identifier) {
        // Captured before delegating to the parent, so anything the parent triggers for this end
        // event sees the capture for this call.
        this.storedObjects = this.threadIdToStoredObjectsSetMap.get(threadId)
                .peek();
        super.handleMethodEndEvent(threadId, identifier);
    }

    @Override
    protected void handleMethodStartEvent(Integer threadId,
            MethodIdentifier identifier, int thisObjectId) {
        super.handleMethodStartEvent(threadId, identifier, thisObjectId);
    }

    /**
     * Builds the record in a fixed order: fields read, then fields written, return value,
     * parameters and astores. Only the written-field step checks what is already stored; the other
     * steps overwrite any entry on the same path.
     */
    protected void handleFieldInformationAtMethodEnd(Integer threadId,
            InvokedMethod activeMethod, HashMap<HeapPath, Value> parameters,
            Value returnedValue,
            HashMap<Integer, HashMap<FieldIdentifier, Value>> changedObjects,
            HashSet<AccessibleObjectValue> fieldsRead,
            HashSet<ObjectFieldValue> fieldsWritten,
            IntHashSet visibleObjects, IntHashSet createdObjects) {
        MethodIdentifier identifier = activeMethod.getIdentifier();
        if (isAcceptedMethod(identifier)) {
            Vector<HashMap<HeapPath, Value>> methodData = this.invocationData
                    .get(identifier);
            if (methodData == null) {
                methodData = new Vector<HashMap<HeapPath, Value>>();
                this.invocationData.put(identifier, methodData);
            }
            HashMap<HeapPath, Value> accessedPaths = new HashMap<HeapPath, Value>();
            methodData.add(accessedPaths);

            // Keeps only complex-typed values, and typed null references are included.
            if (include(INCLUDE_FIELDS_READ)) {
                for (AccessibleObjectValue field : fieldsRead) {
                    HeapPath path = field.getPath();
                    Value value = field.getValue();
                    if (value.getType().isComplexType()) {
                        accessedPaths.put(path, value);
                    }
                }
            }

            if (include(INCLUDE_FIELDS_WRITTEN)) {
                // Rebuilds an index-to-value map from the parameter paths; each path must start
                // with a ParameterAccess, or the cast throws.
                HashMap<Integer, Value> parameterValues = new HashMap<Integer, Value>();
                for (HeapPath parameterPath : parameters.keySet()) {
                    Value value = parameters.get(parameterPath);
                    ParameterAccess access = (ParameterAccess) parameterPath
                            .getStart();
                    parameterValues.put(access.getParameterIndex(), value);
                }
                Vector<AccessibleObjectValue> writtenFieldInformation = getHeapPathsForWrittenFields(
                        fieldsWritten, parameterValues, activeMethod
                                .getIdentifier(), returnedValue);
                for (AccessibleObjectValue fieldWritten : writtenFieldInformation) {
                    HeapPath path = fieldWritten.getPath();
                    Value value = fieldWritten.getValue();
                    // oldValue can only come from the fields-read step of this call or from an
                    // earlier written entry.
                    Value oldValue = accessedPaths.get(path);

                    // A written value only fills a gap. If path p was read with object 7 and
                    // written with object 9, 7 stays; if the read value was a null reference, 9
                    // replaces it.
                    if (value.getType().isComplexType()
                            && (oldValue == null || oldValue
                                    .isNullReference())) {
                        accessedPaths.put(path, value);
                    }
                }
            }

            // A null returnedValue is skipped; a complex one is stored under a return-value path
            // and replaces any entry already there.
            if (include(INCLUDE_RETURN_VALUE) && returnedValue != null) {
                if (returnedValue.getType().isComplexType()) {
                    HeapPath path = new HeapPath(new ReturnValueAccess(null,
                            activeMethod.getThisObjectId(), activeMethod
                                    .getIdentifier()));
                    accessedPaths.put(path, returnedValue);
                }
            }
            // Unlike written fields, parameters overwrite any earlier entry on the same path, and
            // typed null references are kept.
            if (include(INCLUDE_PARAMETERS)) {
                Set<HeapPath> keySet = parameters.keySet();
                for (HeapPath path : keySet) {
                    Value value = parameters.get(path);
                    // removing "non-typed" null references
                    if (value.getType().isComplexType()) {
                        accessedPaths.put(path, value);
                    }
                }
            }

            if (include(INCLUDE_ASTORES)) {
                // Uses the map captured in handleMethodEndEvent, and skips astore slots whose
                // object has no known state.
                Set<Integer> aStoreIds = this.storedObjects.keySet();
                for (Integer aStoreId : aStoreIds) {
                    Integer objectId = this.storedObjects.get(aStoreId);
                    ObjectState objectState = getObjectState(objectId);
                    if (objectState != null) {
                        Value value = new Value(objectId, objectState.getType());
                        AStoreAccess access = new AStoreAccess(null,
                                activeMethod.getThisObjectId(), activeMethod
                                        .getIdentifier(), aStoreId);
                        HeapPath path = new HeapPath(access);
                        accessedPaths.put(path, value);
                    }
                }
            }
        }

    }

    /**
     * Returns the live map, not a copy.
     */
    public HashMap<MethodIdentifier, Vector<HashMap<HeapPath, Value>>> getInvocationData() {
        return this.invocationData;
    }
}
