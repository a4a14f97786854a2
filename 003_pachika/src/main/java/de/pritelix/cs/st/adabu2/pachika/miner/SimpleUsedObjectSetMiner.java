/*
 * Replays a trace and, at the end of each call to a method whose identifier string fully matches a
 * pattern, records which objects the call could reach. Each record maps heap paths to values. It
 * starts with the call's non-null complex parameters and the objects it stored via astore, each
 * source chosen by a bit in includes. It is then widened by following complex fields of those
 * roots down to heapTraversalDepth levels. Records are read from the thread's stack tops before
 * the parent handles the end event, and collect per method in invocationData.
 */
package de.pritelix.cs.st.adabu2.pachika.miner;

import de.pritelix.cs.st.adabu2.eval.InvokedMethod;
import de.pritelix.cs.st.adabu2.eval.models.ObjectState;
import de.pritelix.cs.st.adabu2.eval.models.StateKeepingTraceFileReader;
import de.pritelix.cs.st.adabu2.eval.models.Value;
import de.pritelix.cs.st.adabu2.eval.models.heappath.AStoreAccess;
import de.pritelix.cs.st.adabu2.eval.models.heappath.FieldAccess;
import de.pritelix.cs.st.adabu2.eval.models.heappath.HeapPath;
import de.pritelix.cs.st.adabu2.eval.models.heappath.ParameterAccess;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.softevo.util.asm.FieldIdentifier;
import org.softevo.util.asm.MethodIdentifier;

public class SimpleUsedObjectSetMiner extends StateKeepingTraceFileReader {

    /**
     * Holds one map per recorded invocation, appended in the order matching end events arrive; a
     * method that never ends with a match has no key.
     */
    private HashMap<MethodIdentifier, Vector<HashMap<HeapPath, Value>>> invocationData;

    /**
     * Sets how many field levels are followed from each root: 0 keeps only the roots, and 1, the
     * default of the shorter constructor, adds their direct complex fields.
     */
    private int heapTraversalDepth;

    private Pattern interestingMethodPattern;

    public static final int INCLUDE_PARAMETERS = 0x01;

    public static final int INCLUDE_ASTORES = 0x04;

    public static final int INCLUDE_ALL = INCLUDE_PARAMETERS | INCLUDE_ASTORES;

    private int includes;

    public SimpleUsedObjectSetMiner(File traceFile,
            Pattern interestingMethodPattern, int includes) {
        this(traceFile, interestingMethodPattern, 1, includes);

    }

    public SimpleUsedObjectSetMiner(File traceFile,
            Pattern interestingMethodPattern, int heapTraversalDepth,
            int includes) {
        super(traceFile);
        this.heapTraversalDepth = heapTraversalDepth;
        this.includes = includes;
        this.interestingMethodPattern = interestingMethodPattern;
        this.invocationData = new HashMap<MethodIdentifier, Vector<HashMap<HeapPath, Value>>>();
    }

    private boolean isInterestingMethod(MethodIdentifier identifier) {
        // matches() needs the whole identifier string to fit the pattern, not just a substring of
        // it.
        Matcher matcher = this.interestingMethodPattern.matcher(identifier
                .toString());
        return matcher.matches();
    }

    private boolean include(int value) {
        // Tests a single flag bit; with includes = INCLUDE_PARAMETERS (0x01),
        // include(INCLUDE_ASTORES) computes 0x01 & 0x04 = 0, so it returns false.
        if ((this.includes & value) > 0) {
            return true;
        }
        return false;
    }

    @Override
    protected void handleMethodEndEvent(Integer threadId,
            MethodIdentifier identifier) {
        if (isInterestingMethod(identifier)) {
            InvokedMethod activeMethod = getActiveMethod(threadId);
            Vector<HashMap<HeapPath, Value>> methodData = this.invocationData
                    .get(identifier);
            if (methodData == null) {
                methodData = new Vector<HashMap<HeapPath, Value>>();
                this.invocationData.put(identifier, methodData);
            }
            HashMap<HeapPath, Value> accessedPaths = new HashMap<HeapPath, Value>();
            // The map is added before it is filled, so the later puts land in the same object the
            // list holds.
            methodData.add(accessedPaths);
            if (include(INCLUDE_PARAMETERS)) {
                // Takes the top of this thread's parameter stack as the set for the call now
                // ending, keyed by parameter index.
                HashMap<Integer, Value> parameters = this.threadIdToParameterSetStackMap
                        .get(threadId).peek();
                Set<Integer> keySet = parameters.keySet();
                for (Integer index : keySet) {
                    Value parameterValue = parameters.get(index);
                    // Only non-null object references become roots, since primitives and nulls
                    // have no fields to follow.
                    if (parameterValue.getType().isComplexType()
                            && !parameterValue.isNullReference()) {
                        ParameterAccess access = new ParameterAccess(null,
                                identifier, index, activeMethod
                                        .getThisObjectId());
                        HeapPath path = new HeapPath(access);
                        accessedPaths.put(path, parameterValue);
                    }
                }
            }

            if (include(INCLUDE_ASTORES)) {
                // Keys are astore ids and values are object ids, taken from the top of this
                // thread's stored-object stack.
                HashMap<Integer, Integer> storedObjects = this.threadIdToStoredObjectsSetMap
                        .get(threadId).peek();

                Set<Integer> aStoreIds = storedObjects.keySet();
                for (Integer aStoreId : aStoreIds) {
                    Integer objectId = storedObjects.get(aStoreId);
                    ObjectState objectState = getObjectState(objectId);
                    // Skips objects with no known state, because the Value needs the type from
                    // that state.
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

            // Collects the expansion in newPaths and merges it after the loop, so accessedPaths is
            // not changed while its keys are iterated; each root gets depth - 1 further levels, so
            // depth 1 adds direct fields only.
            if (this.heapTraversalDepth > 0) {
                Map<HeapPath, Value> newPaths = new HashMap<HeapPath, Value>();
                for (HeapPath path : accessedPaths.keySet()) {
                    Value value = accessedPaths.get(path);
                    Map<HeapPath, Value> fields = addObjectFieldsRecursively(
                            path, this.heapTraversalDepth - 1, value
                                    .getObjectId());
                    newPaths.putAll(fields);
                }
                accessedPaths.putAll(newPaths);
            }
        }
        // Delegates after recording, so the recording reads the stacks as they stand before the
        // parent processes this end event.
        super.handleMethodEndEvent(threadId, identifier);
    }

    @Override
    protected void handleMethodStartEvent(Integer threadId,
            MethodIdentifier identifier, int thisObjectId) {
        super.handleMethodStartEvent(threadId, identifier, thisObjectId);
    }

    /**
     * Adds a path for every complex-typed field of objectId, including fields holding null, each
     * built by cloning start and appending a FieldAccess; non-null values recurse while
     * traversalDepth > 0. Example: depth 1 on A with field f pointing to B adds start.f, then B's
     * complex fields as start.f.g, and stops there. An unknown object yields an empty map.
     */
    private Map<HeapPath, Value> addObjectFieldsRecursively(HeapPath start,
            int traversalDepth, Integer objectId) {
        Map<HeapPath, Value> result = new HashMap<HeapPath, Value>();
        ObjectState state = getObjectState(objectId);
        if (state != null) {
            Map<FieldIdentifier, Value> fieldValues = state.getFieldValues();
            for (FieldIdentifier identifier : fieldValues.keySet()) {
                if (identifier.getMyType().isComplexType()) {
                    Value value = fieldValues.get(identifier);
                    HeapPath path = (HeapPath) start.clone();
                    FieldAccess fieldAccess = new FieldAccess(null, objectId,
                            identifier, false);
                    path.appendElement(fieldAccess);
                    result.put(path, value);
                    if (!value.isNullReference() && traversalDepth > 0) {
                        result.putAll(addObjectFieldsRecursively(path,
                                traversalDepth - 1, value.getObjectId()));
                    }
                }
            }
            return result;
        }
        return result;
    }

    /**
     * Returns the live map, not a copy.
     */
    public HashMap<MethodIdentifier, Vector<HashMap<HeapPath, Value>>> getInvocationData() {
        return this.invocationData;
    }
}
