package de.pritelix.cs.st.adabu2.transmodels;

import de.pritelix.cs.st.adabu2.eval.CallStack;
import de.pritelix.cs.st.adabu2.eval.InvokedMethod;
import de.pritelix.cs.st.adabu2.eval.models.ObjectState;
import de.pritelix.cs.st.adabu2.eval.models.Value;
import de.pritelix.cs.st.adabu2.eval.models.heappath.FieldAccess;
import de.pritelix.cs.st.adabu2.eval.models.heappath.HeapPath;
import de.pritelix.cs.st.adabu2.eval.models.heappath.ParameterAccess;
import de.pritelix.cs.st.adabu2.hoare.HoareTripleCalculator;
import de.pritelix.cs.st.adabu2.hoare.HoareTuple;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.softevo.util.asm.FieldIdentifier;
import org.softevo.util.asm.MethodIdentifier;
import org.softevo.util.asm.MyType;
import org.softevo.util.datastructures.GraphNode;

/**
 * This class will mine transitive object models for all objects that are
 * created. By transitive I mean that models will take into account the objects
 * that are referenced from the model object. So if object A has a reference to
 * object B, changes to the fields of B will also create transitions in
 * A's model.
 *
 */
public class TransitiveModelMiner extends HoareTripleCalculator {

    /**
     * A map from object ids to the corresponding models.
     */
    private HashMap<Integer, TransitiveObjectModel> objectIdToModelMap;

    /**
     * This map saves the models' last running state using the object ids as
     * keys.
     */
    private HashMap<Integer, TransitiveObjectState> objectIdToTransitiveStateMap;

    /**
     * Maps the object id to the constructor identifier that was called on the
     * object first.
     */
    private HashMap<Integer, MethodIdentifier> objectIdToInitialConstructorCallMap;

    /**
     * We only want to consider paths of a certain length. Eveything beyond this
     * limit will be discarded.
     */
    private int maxHeapPathLength = DEFAULT_HEAP_TRAVERSAL_DEPTH;

    /**
     * <code>true</code> iff changes to fields of objects referenced from a
     * model object should also be reported as transitions of that model.
     */
    private boolean includeExternalFieldWrites = true;

    /**
     * The path length limit is passed to the superclass and also kept here for the include and
     * truncation checks.
     */
    public TransitiveModelMiner(final File traceFile,
            final int aMaxHeapPathLength) {
        super(traceFile, aMaxHeapPathLength, DEFAULT_STACK_DEPTH);
        this.objectIdToModelMap = new HashMap<Integer, TransitiveObjectModel>();
        this.objectIdToTransitiveStateMap = new HashMap<Integer, TransitiveObjectState>();
        this.objectIdToInitialConstructorCallMap = new HashMap<Integer, MethodIdentifier>();
        this.maxHeapPathLength = aMaxHeapPathLength;
    }

    public List<TransitiveObjectModel> getModels() {
        // Returns a fresh copy, so callers cannot change the miner's map. The order follows the
        // hash map and is unspecified.
        Vector<TransitiveObjectModel> result = new Vector<TransitiveObjectModel>();
        result.addAll(objectIdToModelMap.values());
        return result;
    }

    /**
     * Truncates the first and last element of the type string to get the actual
     * class name.
     *
     * @param type
     *            must be a complex type
     */
    protected String getClassNameFromType(final MyType type) {
        // This check runs only with assertions enabled. An object descriptor such as
        // "Ljava/lang/String;" becomes "java/lang/String".
        assert type.isComplexType();
        return type.getTypeString().substring(1,
                type.getTypeString().length() - 1);
    }

    /**
     * Gets the state of the object with the given id, or creates one if
     * none is found.
     */
    protected TransitiveObjectState getOrCreateStateForObject(
            final int objectId) {
        // Each object gets exactly one state instance. Later updates change it in place, so
        // callers must clone it to keep a snapshot.
        TransitiveObjectState objectState = objectIdToTransitiveStateMap
                .get(objectId);
        if (objectState == null) {
            objectState = new TransitiveObjectState(objectId);
            objectIdToTransitiveStateMap.put(objectId, objectState);
        }
        return objectState;
    }

    /**
     * Gets the field that was changed in the heap path.
     */
    protected FieldIdentifier getChangedField(final HeapPath path) {
        // Assumes the start element is followed by at least one element and that all of them are
        // field accesses. Otherwise the cast or the call on null fails. Returns the last field on
        // the path.
        FieldAccess fieldAccess = (FieldAccess) path.getStart().next();
        while (fieldAccess.next() != null) {
            fieldAccess = (FieldAccess) fieldAccess.next();
        }
        return fieldAccess.getFieldIdentifier();
    }

    /**
     * This method takes a set of changes and performs them on the specified
     * object. 
     *
     * The paths have to start with a this reference to an object of the class
     * that the tuple belongs to. The length of the paths is restricted by the
     * field {@link #maxHeapPathLength}. Paths that are longer will be ignored.
     *
     * @return the number of values that were set
     */
    protected int updateObjectState(final int objectId, final InvokedMethod activeMethod,
            final Map<HeapPath, Value> values) {
    	// number of values set
        int numberOfChangedValues = 0;
        // Returns how many entries were written. Paths rejected by includeHeapPath are not
        // counted.
        TransitiveObjectState objectState = getOrCreateStateForObject(objectId);
        Vector<HeapPath> heapPaths = new Vector<HeapPath>(values.keySet());
        /*
         * Be sure to iterate over the heap paths starting from the shortest.
         */
        Collections.sort(heapPaths, new Comparator<HeapPath>() {
            public int compare(final HeapPath firstPath,
                    final HeapPath secondPath) {
                // Path sizes are small, so this subtraction cannot overflow.
                return firstPath.size() - secondPath.size();
            }
        });
        // With the paths in ascending size order, an object-valued prefix clears its extensions
        // before they are written again. In the reverse order, freshly written sub-paths would be
        // removed.
        for (HeapPath path : heapPaths) {
        	// only use paths pointing to this or sub-objects
            if (includeHeapPath(activeMethod, path)) {
                FieldIdentifier changedField = getChangedField(path);
                Value value = values.get(path);
                HeapPath statePath = path.getCloneWithExpliciteThisReferences();
                /*
                 * If the changed field refers to an object or an array other
                 * than the one the state holds, all paths extending this path
                 * are removed from the state first.
                 */
                if (path.size() < maxHeapPathLength && 
                        (changedField.getMyType().isComplexType() ||
                                changedField.getMyType().isArrayType())
                        && !value.equals(objectState.getFieldValue(statePath))) {
                    for (HeapPath oldPath : new Vector<HeapPath>(objectState.getFieldValues().keySet())) {
                        if (path.isPrefixOf(oldPath)) {
                            objectState.removeField(oldPath);
                        }
                    }
                }
                /*
                 * Store the value under the path with explicit this
                 * references.
                 */
                objectState.setFieldValue(statePath, value);
                numberOfChangedValues++;
            }
        }
        return numberOfChangedValues;
    }

    /**
     * Determines if the heap path should be added to a model before more
     * complicated decision kick in.
     *
     * The path
     * <ol>
     * <li> must start at this (parameter 0) of a non-static method, followed
     * by a field access
     * <li> must be at most of length {@link #maxHeapPathLength}.
     * </ol>
     * If those criteria are not fulfilled, the path is ignored.
     */
    protected boolean includeHeapPath(final InvokedMethod activeMethod,
            final HeapPath path) {
        // For instance methods, parameter 0 is the receiver. Static methods have no receiver, so
        // all their paths are rejected. The path's own method decides: a state's paths keep the
        // model object's method, also when a static method changes an object they pass.
        if (path.getStart() instanceof ParameterAccess
                && !((ParameterAccess) path.getStart()).getMethod().isStatic()) {
            ParameterAccess parameterAccess = (ParameterAccess) path.getStart();
            if (parameterAccess.getParameterIndex() == 0
                    && parameterAccess.next() != null
                    && parameterAccess.next() instanceof FieldAccess
                    && path.size() <= maxHeapPathLength) {
                return true;
            }
        }
        return false;
    }

    /**
     * This method reads the fields read and written from the tuple. Only those
     * values are extracted that are allowed by
     * {@link #includeHeapPath(InvokedMethod, HeapPath)}.
     */
    protected MethodInvocation createInvocationFromTuple(final HoareTuple tuple) {
        // Paths are filtered with the tuple's active method, but the invocation is recorded under
        // the invoked method.
        HashSet<HeapPath> valuesRead = new HashSet<HeapPath>();
        for (HeapPath heapPath : tuple.getFieldsRead().keySet()) {
            if (includeHeapPath(tuple.getActiveMethod(), heapPath)) {
                valuesRead.add(heapPath);
            }
        }
        HashSet<HeapPath> valuesWritten = new HashSet<HeapPath>();
        for (HeapPath heapPath : tuple.getFieldsWritten().keySet()) {
            if (includeHeapPath(tuple.getActiveMethod(), heapPath)) {
                valuesWritten.add(heapPath);
            }
        }
        return new MethodInvocation(tuple
                .getInvokedMethod(), valuesRead, valuesWritten, tuple
                .getCallStack());
    }

    /**
     * Returns a copy of the map with all paths converted to explicit this
     * references.
     */
    protected HashMap<HeapPath, Value> convertPaths(
            final Map<HeapPath, Value> oldValues) {
        // If two keys convert to the same path, only one value is kept, chosen by the map's
        // iteration order.
        HashMap<HeapPath, Value> result = new HashMap<HeapPath, Value>(
                oldValues.size());
        for (HeapPath path : oldValues.keySet()) {
            Value value = oldValues.get(path);
            result.put(path.getCloneWithExpliciteThisReferences(), value);
        }
        return result;
    }

    /**
     * This method calls {@link #convertPaths(Map)} on every collection of
     * references in the parameter tuple to get a clone with all relevant heap
     * paths referenced from this().
     */
    protected HoareTuple getCloneWithThisReferences(final HoareTuple tuple) {
        HashMap<HeapPath, Value> fieldsRead = convertPaths(tuple
                .getFieldsRead());
        HashMap<HeapPath, Value> fieldsWritten = convertPaths(tuple
                .getFieldsWritten());
        HashMap<HeapPath, Value> parameters = convertPaths(tuple
                .getParameters());
        // New maps and a cloned call stack leave the original tuple untouched. The receiver id is
        // not a constructor argument, so it is copied separately.
        HoareTuple result = new HoareTuple(
                tuple.getCallStack().clone(), fieldsRead, fieldsWritten,
                parameters, tuple.getReturnValue(), tuple.getActiveMethod());
        result.setThisObjectId(tuple.getThisObjectId());
        return result;
    }

    /**
     * Checks if the tuple belongs to a non-static method and the call stack
     * of the thread that the tuple belongs to does not contain an invocation
     * on the same object.
     */
    protected boolean includeTuple(final HoareTuple tuple, final int threadId) {
        // If any frame on this thread's stack has the same receiver, the call is nested inside
        // another call on that object. Only the outer call yields a transition.
        if (!tuple.getActiveMethod().getIdentifier().isStatic()) {
            CallStack callStack = threadIdToCallStackMap.get(threadId);
            for (InvokedMethod invokedMethod : callStack.getCallStack()) {
                if (invokedMethod.getThisObjectId() == tuple.getThisObjectId()) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Processes the tuple, adding its transition to the respective model. The
     * changed objects are used to append transitions to all models whose
     * states reference one of these objects.
     *
     * @param initialTuple
     *            is the raw tuple as recorded from the JVM.
     * @param changedObjects
     * @param threadId
     */
    protected void processTuple(
            final HoareTuple initialTuple,
            final HashMap<Integer, HashMap<FieldIdentifier, Value>> changedObjects, 
            final int threadId) {
        if (includeTuple(initialTuple, threadId)) {
            int objectIdentifier = initialTuple.getThisObjectId();
            // The path filters and the state updates below work on the converted copy. The raw
            // tuple is kept for the external-write pass.
            HoareTuple tuple = getCloneWithThisReferences(initialTuple);
            ObjectState objectState = getObjectState(objectIdentifier);
            String className = getClassNameFromType(objectState.getType());
            /*
             * First write the read values into the model.
             */
            updateObjectState(objectIdentifier, tuple
                    .getActiveMethod(), tuple.getFieldsRead());
            // These are snapshots. The live state keeps changing, and the model must not see later
            // updates.
            TransitiveObjectState preState = (TransitiveObjectState) getOrCreateStateForObject(objectIdentifier).clone();
            /*
             * Now write the values that this object changed using the method
             * call we are processing so a complete transition can be extracted.
             */
            if (tuple.getFieldsWritten().size() > 0) {
                updateObjectState(objectIdentifier, tuple
                        .getActiveMethod(), tuple.getFieldsWritten());
            }
            TransitiveObjectState postState = (TransitiveObjectState) getOrCreateStateForObject(
                    objectIdentifier).clone();
            /*
             * If this is the first constructor call on the object, a new
             * model is created and the pre state is cleared.
             */
            if (objectIdToInitialConstructorCallMap
                    .containsKey(objectIdentifier)) {
                MethodIdentifier initialConstructorIdentifier = objectIdToInitialConstructorCallMap
                        .get(objectIdentifier);
                if (initialConstructorIdentifier.equals(tuple
                        .getActiveMethod().getIdentifier())) {
                    // The entry is removed so that a later call to the same constructor does not
                    // reset the model again.
                    objectIdToInitialConstructorCallMap
                            .remove(objectIdentifier);
                    TransitiveObjectModel model = new TransitiveObjectModel(
                            className, objectIdentifier);
                    objectIdToModelMap.put(objectIdentifier, model);
                    preState.clearAllFieldValues();
                }
            }
            MethodInvocation inv = createInvocationFromTuple(tuple);
            /*
             * Adding the transition to the respective model, creating the
             * model if there is none yet.
             */
            TransitiveObjectModel model = objectIdToModelMap
                    .get(objectIdentifier);
            if (model == null) {
                model = new TransitiveObjectModel(className, objectIdentifier);
                objectIdToModelMap.put(objectIdentifier, model);
            }
            model.addTransition(preState, postState, inv);
        }
        /*
         * Finally, we can update all states that contain the changed objects.
         * If there is no model for such an object yet, one is created.
         */
        if (includeExternalFieldWrites && changedObjects.size() > 0) {
            HoareTuple tuple = getCloneWithThisReferences(initialTuple);
            // Every running state is checked, including the receiver's own, and it counts as
            // affected when its id is among the changed objects.
            for (Integer modelObjectId : objectIdToTransitiveStateMap.keySet()) {
                TransitiveObjectState state = objectIdToTransitiveStateMap
                        .get(modelObjectId);
                if (isStateAffected(state, changedObjects)) {
                    TransitiveObjectState preState = (TransitiveObjectState) state
                            .clone();
                    updateObjectState(state, changedObjects, tuple
                            .getActiveMethod());
                    TransitiveObjectState postState = (TransitiveObjectState) state
                            .clone();
                    MethodInvocation invocation = createInvocationFromTuple(tuple);
                    TransitiveObjectModel model = objectIdToModelMap
                            .get(modelObjectId);
                    if (model == null) {
                        /*
                         * if we have no model yet, we have to create one.
                         */
                        ObjectState objectState = getObjectState(modelObjectId);
                        String className = getClassNameFromType(objectState
                                .getType());
                        model = new TransitiveObjectModel(className,
                                modelObjectId);
                        objectIdToModelMap.put(modelObjectId, model);
                    }
                    model.addTransition(preState, postState, invocation);
                }
            }
        }
    }

    /**
     * Iterates over all the models, removing the start element from every
     * path in their states, and prints the models grouped by class.
     */
    @Override
    protected void handleTraceEnd() throws IOException {
        // Paths are stored with their start element until here. This pass strips that element from
        // every state path.
        super.handleTraceEnd();
        /*
         * Correction of object state model.
         */
        for (Integer id : objectIdToModelMap.keySet()) {
            TransitiveObjectModel model = objectIdToModelMap.get(id);
            Vector<GraphNode<TransitiveObjectState, MethodInvocationSet>> nodes = model
                    .getModel().getNodes();
            for (GraphNode<TransitiveObjectState, MethodInvocationSet> graphNode : nodes) {
                TransitiveObjectState state = graphNode.getData();
                Map<HeapPath, Value> values = state.getFieldValues();
                Map<HeapPath, Value> newValues = new HashMap<HeapPath, Value>();
                Set<HeapPath> paths = new HashSet<HeapPath>();
                // Changes are collected first and applied afterwards, because the state's map
                // cannot be changed while it is being iterated.
                for (HeapPath path : values.keySet()) {
                    Value value = values.get(path);
                    HeapPath clone = (HeapPath) path.clone();
                    clone.removeFirstElement();
                    newValues.put(clone, value);
                    paths.add(path);
                }
                // Old keys are removed before the shortened ones are set, so a stripped path is
                // not deleted again right after being written.
                for (HeapPath path : paths) {
                    state.removeField(path);
                }
                for (HeapPath path : newValues.keySet()) {
                    state.setFieldValue(path, newValues.get(path));
                }
            }
            // States were changed in place while already held by the graph, so their hashes
            // changed and the graph must be rehashed.
            model.getModel().rehash();
        }
        System.out.println("Mined a total of " + objectIdToModelMap.size()
                + " models.");
        /*
         * We map class names to corresponding model object in order to
         * directly see models that were created for the same class but different
         * object instances.
         */
        HashMap<String, Vector<TransitiveObjectModel>> classNameToModelMap = new HashMap<String, Vector<TransitiveObjectModel>>();
        for (Integer objectId : objectIdToModelMap.keySet()) {
            TransitiveObjectModel model = objectIdToModelMap.get(objectId);
            Vector<TransitiveObjectModel> models = classNameToModelMap
                    .get(model.getClassName());
            if (models == null) {
                models = new Vector<TransitiveObjectModel>();
                classNameToModelMap.put(model.getClassName(), models);
            }
            models.add(model);
        }
        for (String className : classNameToModelMap.keySet()) {
            System.out.println(
                    "+++ Models for class " + className + " +++");
            Vector<TransitiveObjectModel> models = classNameToModelMap
                    .get(className);
            for (TransitiveObjectModel objectModel : models) {
                System.out.println("Original model: " + objectModel);
            }
        }
    }

    /**
     * Prunes the model from the data structures if an object is purged from the
     * object pool.
     */
    @Override
    protected void handlePurgeEvent(final Integer objectId) {
        super.handlePurgeEvent(objectId);
        // The running state goes with the model, so no later change reaches a model that is gone.
        objectIdToTransitiveStateMap.remove(objectId);
        TransitiveObjectModel model = objectIdToModelMap.remove(objectId);
        if (model != null) {
            System.out.println("Pruning model " + model);
        }
    }

    /**
     * Records the constructor in {@link #objectIdToInitialConstructorCallMap}
     * if it is the first constructor invocation started on the object.
     *
     * @param threadId
     * @param identifier
     * @param thisObjectId
     */
    @Override
    protected void handleMethodStartEvent(final Integer threadId,
            final MethodIdentifier identifier, final int thisObjectId) {
        super.handleMethodStartEvent(threadId, identifier, thisObjectId);
        // "<init>" is the bytecode name of constructors. The outermost constructor starts before
        // any this(...) or super(...) chain, so keeping only the first entry records it.
        if (identifier.getMethodName().equals("<init>")) {
            if (!objectIdToInitialConstructorCallMap.containsKey(thisObjectId)) {
                objectIdToInitialConstructorCallMap
                        .put(thisObjectId, identifier);
            }
        }
    }

    /**
     * Checks if the set of changed objects affects the state of the same
     * object, or a subobject of it.
     */
    protected boolean isStateAffected(
            final TransitiveObjectState state,
            final HashMap<Integer, HashMap<FieldIdentifier, Value>> changedObjects) {
        // A change to the model's own object always affects its state.
        if (changedObjects.containsKey(state.getObjectId())) {
            return true;
        }
        for (HeapPath path : state.getFieldValues().keySet()) {
            // Only paths with more than one field access pass through referenced objects.
            if (path.size() > 2) {
                FieldAccess fieldAccess = (FieldAccess) path.getStart().next();
                while (fieldAccess != null) {
                    int changedObjectId = fieldAccess.getObjectId();
                    if (changedObjects.containsKey(changedObjectId)) {
                        return true;
                    }
                    fieldAccess = (FieldAccess) fieldAccess.next();
                }
            }
        }
        return false;
    }

    /**
     * Returns all changes that this object state has to go through to reflect
     * the changed fields of the objects it references.
     *
     * @param state
     *            is the state of an object that was changed in the object
     *            model's transition (t -&gt; t') which is currently processed.
     * @param changedObjects
     * @param activeMethod
     */
    protected HashMap<HeapPath, Value> getChangedValues(
            final TransitiveObjectState state,
            final HashMap<Integer, HashMap<FieldIdentifier, Value>> changedObjects,
            final InvokedMethod activeMethod) {
        // Collects only new or different values. Unchanged paths never appear in the result.
        HashMap<HeapPath, Value> affectedPaths = new HashMap<HeapPath, Value>();
        /*
         * Initialise the merged value map with the current values of the
         * state.
         */
        HashMap<HeapPath, Value> mergedValues = new HashMap<HeapPath, Value>();
        mergedValues.putAll(state.getFieldValues());
        /*
         * Instead of iterating along the heap paths once, we iterate as long as
         * a change has occured. The reason is that we would otherwise have to
         * construct a dependency tree, as the elements in the field values are
         * unordered and may contain arbitrary permutations of heap path length.
         */
        boolean changed;
        // The passes repeat until one adds nothing. Values added in one pass are merged before the
        // next pass, so they can expose further paths.
        do {
            changed = false;
            for (HeapPath path : mergedValues.keySet()) {
                FieldAccess fieldAccess = (FieldAccess) path.getStart().next();
                while (fieldAccess != null) {
                    int objectId = fieldAccess.getObjectId();
                    // Cut at the first changed object on the path. Each of its changed fields then
                    // gives one path, so an object with fields f and g yields two new paths ending
                    // in f and g.
                    if (changedObjects.containsKey(objectId)) {
                        ObjectState objectState = getObjectState(objectId);
                        // If there is no known state for the changed object, the path is skipped.
                        // The loop still breaks below.
                        if (objectState != null) {
                            HashMap<FieldIdentifier, Value> changedObjectFields = changedObjects
                                    .get(objectId);
                            /*
                             * Truncate the path before the changed object and
                             * add a path for each of its changed fields.
                             */
                            HeapPath truncatedPath = path
                                    .truncateBefore(fieldAccess);
                            for (FieldIdentifier changedField : changedObjectFields
                                    .keySet()) {
                                Value changedValue = changedObjectFields
                                        .get(changedField);
                                HeapPath newPath = (HeapPath) truncatedPath
                                        .clone();
                                newPath.appendElement(new FieldAccess(null,
                                        objectId, changedField, objectState
                                                .isArray()));
                                // A path already recorded is never overwritten, so the first value
                                // found for it stays.
                                if (!affectedPaths.containsKey(newPath)) {
                                    if (mergedValues.containsKey(newPath)) {
                                        Value oldValue = mergedValues
                                                .get(newPath);
                                        // A value equal to the current one is not a change and
                                        // does not trigger another pass.
                                        if (!oldValue.equals(changedValue)) {
                                            affectedPaths.put(newPath,
                                                    changedValue);
                                            changed = true;
                                        }
                                    } else {
                                        affectedPaths.put(newPath, changedValue);
                                        changed = true;
                                    }
                                }
                            }
                        }
                        /*
                         * if we have an affected object, we cannot go through
                         * any further fields.
                         */
                        break;
                    }
                    fieldAccess = (FieldAccess) fieldAccess.next();
                }
            }
            /*
             * Update the values into the merged map.
             */
            mergedValues.putAll(affectedPaths);
        } while (changed);
        return affectedPaths;
    }

    /**
     * Updates a state by applying all changes of the objects it references.
     *
     * @param state
     *            is the state that is to be altered
     * @param changedObjects
     * @param activeMethod
     */
    protected void updateObjectState(
            final TransitiveObjectState state,
            final HashMap<Integer, HashMap<FieldIdentifier, Value>> changedObjects,
            final InvokedMethod activeMethod) {
        HashMap<HeapPath, Value> changedValues = getChangedValues(state,
                changedObjects, activeMethod);
        // The computed values go through the same path filter, size ordering and prefix clearing
        // as the method's own reads and writes.
        updateObjectState(state.getObjectId(), activeMethod, changedValues);
    }

}
