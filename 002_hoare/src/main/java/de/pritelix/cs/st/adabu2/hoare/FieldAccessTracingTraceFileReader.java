package de.pritelix.cs.st.adabu2.hoare;

import de.pritelix.cs.st.adabu2.eval.CallStack;
import de.pritelix.cs.st.adabu2.eval.InvokedMethod;
import de.pritelix.cs.st.adabu2.eval.models.ObjectState;
import de.pritelix.cs.st.adabu2.eval.models.StateKeepingTraceFileReader;
import de.pritelix.cs.st.adabu2.eval.models.Value;
import de.pritelix.cs.st.adabu2.eval.models.heappath.AbstractHeapPathElement;
import de.pritelix.cs.st.adabu2.eval.models.heappath.FieldAccess;
import de.pritelix.cs.st.adabu2.eval.models.heappath.HeapPath;
import de.pritelix.cs.st.adabu2.eval.models.heappath.ParameterAccess;
import de.pritelix.cs.st.adabu2.eval.models.heappath.ReturnValueAccess;
import de.pritelix.cs.st.adabu2.eval.models.heappath.StaticFieldAccess;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

import org.softevo.util.ObjectPool;
import org.softevo.util.asm.FieldIdentifier;
import org.softevo.util.asm.MethodIdentifier;
import org.softevo.util.asm.MyType;
import org.softevo.util.collections.IntHashSet;
import org.softevo.util.collections.IntIterator;

/**
 * This class is a {@link StateKeepingTraceFileReader} that remembers the field
 * accesses that were done in a method and its callees, i.e. it keeps track of
 * field accesses of variables that were created before at the latest and
 * changed some others' objects.
 */
public abstract class FieldAccessTracingTraceFileReader extends
        StateKeepingTraceFileReader {

    /**
     * The maximal length of path traversal through the heap. 2 means a
     * variables' field or the fields of a field can be traversed.
     */
    public static final int DEFAULT_HEAP_TRAVERSAL_DEPTH = 2;

    /**
     * How many method calls should be recognized.
     */
    public static final int DEFAULT_STACK_DEPTH = 2;

    /**
     * WHether static field writes are propagated.
     */
    private boolean propagateStaticFieldWrites;

    /**
     * Whether static field reads are propagated.
     */
    private boolean propagateStaticFieldReads;

    /**
     * Map that keeps track of objects/arrays that were created during the
     * execution of methods.
     */
    private HashMap<Integer, Stack<IntHashSet>> threadIdToCreatedObjectStackMap;

    /**
     * Map that keeps track of the fields that have been read in methods.
     */
    private HashMap<Integer, Stack<HashSet<ObjectFieldValue>>> threadIdToAllFieldsReadStackMap;

    /**
     * The depth of how deep field access paths should be.
     */
    private int heapTraversalDepth;

    /**
     * The field reads done by concrete method invocations.
     */
    private HashMap<Integer, Stack<HashSet<AccessibleObjectValue>>> threadIdToFieldsReadStackMap;

    /**
     * This map keeps track of the fields that have been written in the
     * method invocations of a thread. The stacks are keyed by the id of the
     * thread, each stack element belongs to one method invocation.
     */
    private HashMap<Integer, Stack<HashSet<ObjectFieldValue>>> threadIdToFieldsWrittenStackMap;

    /**
     * This object pool provides HashSets that are reused for storing the
     * fields read and written by method invocations.
     */
    private ObjectPool<HashSet<ObjectFieldValue>> objectFieldValuePool;

    /**
     * Similar to {@link #objectFieldValuePool}, just for
     * {@link AccessibleObjectValue}.
     */
    private ObjectPool<HashSet<AccessibleObjectValue>> accessibleObjectValuePool;

    /**
     * @param traceFile
     *            The trace file to be processed.
     */
    public FieldAccessTracingTraceFileReader(final File traceFile) {
        this(traceFile, DEFAULT_HEAP_TRAVERSAL_DEPTH);
    }

    /**
     * @param traceFile
     *            The trace file to be read.
     * @param heapTraversalDepth
     *            The traversal depth.
     */
    public FieldAccessTracingTraceFileReader(final File traceFile,
            final int heapTraversalDepth) {
        super(traceFile);
        this.heapTraversalDepth = heapTraversalDepth;
        // Both flags start false and nothing in this class sets them. Static field reads and
        // writes are therefore never passed on to the caller.
        this.propagateStaticFieldWrites = false;
        this.propagateStaticFieldReads = false;
        this.objectFieldValuePool = new ObjectPool<HashSet<ObjectFieldValue>>();
        this.accessibleObjectValuePool = new ObjectPool<HashSet<AccessibleObjectValue>>();
        this.threadIdToCreatedObjectStackMap =
            new HashMap<Integer, Stack<IntHashSet>>();
        this.threadIdToFieldsReadStackMap =
            new HashMap<Integer, Stack<HashSet<AccessibleObjectValue>>>();
        this.threadIdToFieldsWrittenStackMap =
            new HashMap<Integer, Stack<HashSet<ObjectFieldValue>>>();
        this.threadIdToAllFieldsReadStackMap =
            new HashMap<Integer, Stack<HashSet<ObjectFieldValue>>>();
    }

    /**
     * Compute all objects that are reachable from the objects passed as
     * parameters or returned.
     *
     * @param parameters
     *            the parameters of the method.
     * @param returnedValue
     *            the value returned by the method (null, if void).
     * @return an IntHashSet containing all object ids that can be reached by
     *         traversing the heap starting from the parameter objects
     *         <em>and</em> the returned value, if any.
     */
    @SuppressWarnings("unchecked")
    protected IntHashSet getReferencedObjects(
            final HashMap<HeapPath, Value> parameters,
            final Value returnedValue) {
        IntHashSet result = new IntHashSet();
        for (HeapPath path : parameters.keySet()) {
            Value parameterValue = parameters.get(path);
            // Only array and object values carry an object id that leads into the heap, so
            // primitive parameters contribute nothing.
            if (parameterValue.getType().isArrayType()
                    || parameterValue.getType().isComplexType()) {
                result.add(parameterValue.getObjectId());
                addReferencedObjectsToSet(parameterValue.getObjectId(), result);
            }
        }
        if (returnedValue != null) {
            MyType valueType = returnedValue.getType();
            if (valueType.isComplexType() || valueType.isArrayType()) {
                int returnedObjectId = returnedValue.getObjectId();
                // A returned object already reached from a parameter is skipped, since its
                // reachable objects are already in the set.
                if (!result.contains(returnedObjectId)) {
                    result.add(returnedObjectId);
                    addReferencedObjectsToSet(returnedObjectId, result);
                }
            }
        }
        // also the static variables stay, so the method "exports" those, too!
        result.add(ID_STATIC);
        addReferencedObjectsToSet(ID_STATIC, result);
        return result;
    }

    /**
     * Maps each parameter value of the method to a heap path that starts at
     * that parameter.
     *
     * @param parameterValues
     *            the parameter values keyed by parameter id
     * @param activeMethod
     *            the method the parameters belong to
     * @return the parameter values keyed by their heap paths
     */
    protected HashMap<HeapPath, Value> getParameters(
            final HashMap<Integer, Value> parameterValues,
            final InvokedMethod activeMethod) {
        HashMap<HeapPath, Value> result =
            new HashMap<HeapPath, Value>(parameterValues.size());
        for (Integer parameterId : parameterValues.keySet()) {
            Value value = parameterValues.get(parameterId);
            // The access has no following element, so each path consists of the parameter alone.
            ParameterAccess access =
                new ParameterAccess(null, activeMethod.getIdentifier(),
                        parameterId, activeMethod.getThisObjectId());
            HeapPath path = new HeapPath(access);
            result.put(path, value);
        }
        return result;
    }

    /**
     * Handles the gained information.
     *
     * @param threadId
     *            the id of the thread
     * @param activeMethod
     *            the method that has terminated
     * @param parameters
     *            the parameters the method was called with (inherited values
     *            should be weeded out)
     * @param returnedValue
     *            the value that was returned by the method; can be null
     * @param changedObjects
     *            the externally visible objects that were changed during the
     *            execution of the method and all it's sub methods (inherited
     *            values have to be weeded out)
     * @param potentiallyInheritedFieldsRead
     *            the fields that have been read by the method prior to any
     *            write to this field within the method itself (i.e. they may be
     *            inherited from the method invocation)
     * @param potentiallyInheritedFieldsWritten
     *            the fields of visible objects that were written by the method
     *            (i.e. they may be changes that are "inherited", e.g.
     *            parameters were changed)
     * @param visibleObjects
     *            all the object ids that can potentially be read from after the
     *            method has been executed
     * @param createdObjects
     *            all the object ids that were created in that method and it's
     *            callees
     *
     */
    protected abstract void handleFieldInformationAtMethodEnd(
            Integer threadId, InvokedMethod activeMethod,
            HashMap<HeapPath, Value> parameters, Value returnedValue,
            HashMap<Integer, HashMap<FieldIdentifier, Value>> changedObjects,
            HashSet<AccessibleObjectValue> potentiallyInheritedFieldsRead,
            HashSet<ObjectFieldValue> potentiallyInheritedFieldsWritten,
            IntHashSet visibleObjects, IntHashSet createdObjects);

    /** {@inheritDoc} */
    @Override
    protected void handleMethodEndEvent(final Integer threadId,
            final MethodIdentifier identifier) {
        // The method's parameters, changed-object map and returned value are read before the
        // superclass handles the end event. After that call, the tops of the per-thread stacks
        // belong to the caller, and propagateAccessInformation relies on this when it peeks them
        // as the calling method's state.
        InvokedMethod activeMethod = getActiveMethod(threadId);
        HashMap<Integer, Value> parameterValues =
            (HashMap<Integer, Value>) threadIdToParameterSetStackMap.get(threadId).peek().clone();
        HashMap<HeapPath, Value> parameters =
            getParameters(parameterValues, activeMethod);
        HashMap<Integer, HashMap<FieldIdentifier, Value>> changedObjects =
            threadIdToExternalFieldWriteInformationMap.get(threadId).peek();
        // An empty map is passed on without copying. A non-empty one is cloned shallowly, so the
        // inner per-object maps are still shared with the stack entry.
        if (changedObjects.size() > 0) {
            changedObjects = (HashMap) changedObjects.clone();
        }
        // Removing the value ensures a later method end on this thread does not see it again. It
        // is null when no value was recorded.
        Value returnedValue = threadIdToReturnedValueMap.remove(threadId);
        super.handleMethodEndEvent(threadId, identifier);
        IntHashSet visibleObjects =
            getReferencedObjects(parameters, returnedValue);
        HashSet<AccessibleObjectValue> fieldsRead =
            threadIdToFieldsReadStackMap.get(threadId).pop();
        HashSet<ObjectFieldValue> fieldsWritten =
            threadIdToFieldsWrittenStackMap.get(threadId).pop();
        HashSet<ObjectFieldValue> allFieldsRead =
            threadIdToAllFieldsReadStackMap.get(threadId).pop();
        IntHashSet createdObjects =
            threadIdToCreatedObjectStackMap.get(threadId).pop();
        // Only writes to objects still reachable after the method survive. The caller inherits
        // these writes, and the handler receives them.
        HashSet<ObjectFieldValue> filteredFieldsWritten =
            filterFieldWrites(fieldsWritten, visibleObjects);
        propagateAccessInformation(threadId, filteredFieldsWritten, allFieldsRead,
                createdObjects, visibleObjects);
        handleFieldInformationAtMethodEnd(threadId, activeMethod, parameters,
                returnedValue, changedObjects, fieldsRead, filteredFieldsWritten,
                visibleObjects, createdObjects);
        // cleanUp must run while visibleObjects still holds its ids. Afterwards, visibleObjects,
        // fieldsRead, fieldsWritten and allFieldsRead are cleared and returned to their pools for
        // reuse at the next method start. Implementations of handleFieldInformationAtMethodEnd
        // must therefore copy anything from these sets that they want to keep.
        cleanUp(visibleObjects, createdObjects);
        visibleObjects.clear();
        intHashSetPool.addObject(visibleObjects);
        fieldsRead.clear();
        accessibleObjectValuePool.addObject(fieldsRead);
        fieldsWritten.clear();
        objectFieldValuePool.addObject(fieldsWritten);
        allFieldsRead.clear();
        objectFieldValuePool.addObject(allFieldsRead);
    }

    /**
     * This method takes the fields that were written during the method
     * invocation and filters out all fields written but not visible after
     * the method invocation. This is done because local objects that were
     * changed anyway shouldn't be regarded as changed for evaluation
     * the pre-policy/post-policy relationships.
     *
     * @param writtenFields
     *            the fields that were written
     * @param visibleObjects
     *            the objects that are visible in the caller method of the method
     *            that has just finished execution at the end later than this
     *            write
     * @return the written fields that belong to visible objects
     */
    protected HashSet<ObjectFieldValue> filterFieldWrites(
                final HashSet<ObjectFieldValue> writtenFields,
                final IntHashSet visibleObjects) {
        // The result is a fresh set, so the input set can be cleared and pooled while the result
        // is still in use.
        HashSet<ObjectFieldValue> result =
            new HashSet<ObjectFieldValue>(writtenFields.size());
        for (ObjectFieldValue objectFieldValue : writtenFields) {
            int idOfModifiedObject = objectFieldValue.getField().getObjectId();
            if (visibleObjects.contains(idOfModifiedObject)) {
                result.add(objectFieldValue);
            }
        }
        return result;
    }

    /**
     * Internal method used for removing objects created in the method (and it's
     * callees) that are not visible from the outside.
     */
    protected void cleanUp(final IntHashSet referencedObjectsAndStatics,
            final IntHashSet createdObjects) {
        IntIterator iterator = createdObjects.iterator();
        while (iterator.hasNext()) {
            int createdObjectId = iterator.nextInt();
            // Statics are always in the visible set, so only created objects that are unreachable
            // after the method are removed.
            if (!referencedObjectsAndStatics.contains(createdObjectId)) {
                removeObject(createdObjectId);
            }
        }
    }

    /**
     * Propagates objects that were created in the callee to the caller if they
     * are visible in the callee at the latest.
     *
     * @param createdObjects
     *            the objects created in the method.
     * @param visibleObjects
     *            the objects visible at the latest in the callee
     * @param callingMethodCreatedObjects
     *            The created objects of the caller.
     */
    protected void propagateCreatedObjects(
                final IntHashSet createdObjects,
                final IntHashSet visibleObjects,
                final IntHashSet callingMethodCreatedObjects) {
        IntIterator iterator = createdObjects.iterator();
        while (iterator.hasNext()) {
            int createdObjectId = iterator.nextInt();
            if (visibleObjects.contains(createdObjectId)) {
                callingMethodCreatedObjects.add(createdObjectId);
            }
        }
    }

    /**
     * Propagates the fields gained access to and objects changed to the calling
     * method.
     *
     * @param threadId
     *            the id of the thread to act on
     * @param fieldsWritten
     *            the field values that were written
     * @param allFieldsRead
     *            the fields that were read in the current method
     * @param createdObjects
     *            the objects created within this method (and it's callees!)
     * @param visibleObjects
     *            the objects visible after the method has been executed
     */
    protected void propagateAccessInformation(final Integer threadId,
                final HashSet<ObjectFieldValue> fieldsWritten,
                final HashSet<ObjectFieldValue> allFieldsRead,
                final IntHashSet createdObjects,
                final IntHashSet visibleObjects) {
        // The outermost method of a thread has no caller. Nothing is propagated when the call
        // stack is empty after the superclass has popped the ending method.
        if (threadIdToCallStackMap.get(threadId).size() > 0) {
            IntHashSet callingMethodCreatedObjects =
                threadIdToCreatedObjectStackMap.get(threadId).peek();
            HashSet<AccessibleObjectValue> callingMethodFieldsRead =
                threadIdToFieldsReadStackMap.get(threadId).peek();
            HashSet<ObjectFieldValue> callingMethodFieldsWritten =
                threadIdToFieldsWrittenStackMap.get(threadId).peek();
            HashSet<ObjectFieldValue> callingMethodAllFieldsRead =
                threadIdToAllFieldsReadStackMap.get(threadId).peek();
            HashMap<Integer, Value> callingMethodParameters =
                threadIdToParameterSetStackMap.get(threadId).peek();
            InvokedMethod callingMethod =
                threadIdToCallStackMap.get(threadId).peek();
            // Reads are merged before the callee's writes. This way, a field the callee read and
            // then wrote still counts as a read for the caller; merging the writes first would
            // make the check below discard it.
            for (Iterator<ObjectFieldValue> iterator =
                allFieldsRead.iterator(); iterator.hasNext();) {
                ObjectFieldValue objectFieldValue = iterator.next();
                Integer idOfModifiedObject =
                    objectFieldValue.getField().getObjectId();
                FieldIdentifier fieldIdentifier =
                    objectFieldValue.getField().getIdentifier();
                // A read is not passed up when it is a static read and static reads are not
                // propagated, or when it targets an object the caller created. It is also not
                // passed up when the caller already wrote or already read that field. Only the
                // caller's first read of a field whose value came from outside is kept.
                if (((idOfModifiedObject.equals(ID_STATIC) && !propagateStaticFieldReads)
                        || callingMethodCreatedObjects
                                .contains(idOfModifiedObject))
                        || (callingMethodFieldsWritten
                                .contains(objectFieldValue))
                        || callingMethodAllFieldsRead
                                .contains(objectFieldValue)) {
                    // m1 wrote that field before, so m2 doesn't know which value was there
                    continue;
                }
                callingMethodAllFieldsRead.add(objectFieldValue);
                // The path is recomputed from the caller's own parameters, because a path relative
                // to the callee's parameters has no meaning in the caller. If no path is found,
                // the read still stays in the caller's allFieldsRead, so a method further up can
                // try again.
                HeapPath path =
                    getHeapPathForObject(idOfModifiedObject, fieldIdentifier,
                            heapTraversalDepth, callingMethodParameters,
                            callingMethod.getIdentifier(), null);
                if (path != null) {
                    callingMethodFieldsRead.add(new AccessibleObjectValue(path,
                            objectFieldValue.getValue()));
                }
            }
            for (Iterator<ObjectFieldValue> iterator =
                fieldsWritten.iterator(); iterator.hasNext();) {
                ObjectFieldValue objectFieldValue = iterator.next();
                Integer idOfModifiedObject =
                    objectFieldValue.getField().getObjectId();
                if ((idOfModifiedObject.equals(ID_STATIC) && !propagateStaticFieldWrites)) {
                    continue;
                }
                // HashSet.add leaves an existing equal element in place, so removing first makes
                // the caller's set hold the instance from the most recent write.
                callingMethodFieldsWritten.remove(objectFieldValue);
                callingMethodFieldsWritten.add(objectFieldValue);
            }
            // Objects that escape the callee become the caller's created objects. The caller's
            // later reads of them are then skipped like reads of objects it created itself.
            propagateCreatedObjects(createdObjects, visibleObjects,
                    callingMethodCreatedObjects);
        }
    }

    /**
     * @param objects
     *            the objects in we want to know how to access them, weeded out
     *            from inherited and local field writes
     * @param parameters
     *            the parameters the method was called with
     * @return a list of the objects that can be part of the final result
     *         transformer. If the list is empty, everything that was changed
     *         was just a local change, e.g. a local field like someInt =
     *         someParameter... ; , the result transformer doesn't have to
     *         store/evaluate anything then.
     *
     *         <p>
     *         The result transformer can be something simpler then, e.g.
     *         newobj0["field1"] = oldobj2["field1"] + parameterInt0.
     *         </p>
     */
    protected Vector<AccessibleObjectValue> getHeapPathsForWrittenFields(
            final HashSet<ObjectFieldValue> objects,
            final HashMap<Integer, Value> parameters,
            final MethodIdentifier activeMethod, final Value returnedValue) {
        Vector<AccessibleObjectValue> result =
            new Vector<AccessibleObjectValue>();
        for (ObjectFieldValue object : objects) {
            HeapPath path =
                getHeapPathForObject(object.getField().getObjectId(), object
                        .getField().getIdentifier(), heapTraversalDepth,
                        parameters, activeMethod, returnedValue);
            if (path != null) {
                result.add(new AccessibleObjectValue(path, object.getValue()));
            }
        }
        return result;
    }

    /**
     * Pushes the sets that record the objects created and the fields read and
     * written by the method onto the stacks of the thread.
     *
     * @param threadId
     *            the id of the most recent thread
     * @param identifier
     *            the Method that has just been entered
     * @param thisObjectId
     *            the id of the "this" object
     */
    @Override
    protected void handleMethodStartEvent(final Integer threadId,
            final MethodIdentifier identifier, final int thisObjectId) {
        // The superclass runs first, so the new method is on the call stack before its sets are
        // pushed. One set is pushed onto each of the four stacks here, and handleMethodEndEvent
        // pops exactly one from each, so pushes and pops must stay paired.
        super.handleMethodStartEvent(threadId, identifier, thisObjectId);
        IntHashSet createdObjects;
        if (this.intHashSetPool.size() > 0) {
            createdObjects = intHashSetPool.getObject();
        } else {
            // 20 is only the initial capacity; the set grows as needed.
            createdObjects = new IntHashSet(20);
        }
        getOrCreateObjectStackMapForThread(threadId).push(createdObjects);
        HashSet<AccessibleObjectValue> fieldsRead;
        if (this.accessibleObjectValuePool.size() > 0) {
            fieldsRead = accessibleObjectValuePool.getObject();
        } else {
            fieldsRead = new HashSet<AccessibleObjectValue>();
        }
        getOrCreateFieldsReadStackMapForThread(threadId).push(fieldsRead);
        HashSet<ObjectFieldValue> fieldsWritten;
        if (this.objectFieldValuePool.size() > 0) {
            fieldsWritten = objectFieldValuePool.getObject();
        } else {
            fieldsWritten = new HashSet<ObjectFieldValue>();
        }
        getOrCreateFieldsWrittenStackMapForThread(threadId).push(fieldsWritten);
        HashSet<ObjectFieldValue> allFieldsRead;
        // The written set and the all-read set come from the same pool because they share a type.
        // The first draw may have emptied the pool, which is why its size is checked again.
        if (this.objectFieldValuePool.size() > 0) {
            allFieldsRead = this.objectFieldValuePool.getObject();
        } else {
            allFieldsRead = new HashSet<ObjectFieldValue>();
        }
        getOrCreateAllFieldsReadStackMapForThread(threadId).push(allFieldsRead);
    }

    /**
     * @return the stack of created objects associated with the threadId passed
     *         as parameter.
     * @param threadId
     *            the id of the thread
     */
    protected Stack<IntHashSet> getOrCreateObjectStackMapForThread(
            final Integer threadId) {
        Stack<IntHashSet> result = threadIdToCreatedObjectStackMap.get(threadId);
        if (result == null) {
            result = new Stack<IntHashSet>();
            threadIdToCreatedObjectStackMap.put(threadId, result);
        }
        return result;
    }

    /**
     * @return the stack of field reads associated with the threadId passed as
     *         parameter.
     * @param threadId
     *            the id of the thread
     */
    protected Stack<HashSet<ObjectFieldValue>> getOrCreateAllFieldsReadStackMapForThread(
            final Integer threadId) {
        Stack<HashSet<ObjectFieldValue>> result =
            threadIdToAllFieldsReadStackMap.get(threadId);
        if (result == null) {
            result = new Stack<HashSet<ObjectFieldValue>>();
            threadIdToAllFieldsReadStackMap.put(threadId, result);
        }
        return result;
    }

    /**
     * @return the stack of field reads associated with the threadId passed as
     *         parameter.
     * @param threadId
     *            the id of the thread
     */
    protected Stack<HashSet<AccessibleObjectValue>> getOrCreateFieldsReadStackMapForThread(
            final Integer threadId) {
        Stack<HashSet<AccessibleObjectValue>> result =
            threadIdToFieldsReadStackMap.get(threadId);
        if (result == null) {
            result = new Stack<HashSet<AccessibleObjectValue>>();
            threadIdToFieldsReadStackMap.put(threadId, result);
        }
        return result;
    }

    /**
     * This is used to find out if a field read was on a field that was
     * written before.
     *
     * @param threadId
     *            the id of the thread
     * @return the stack of field writes associated with the threadId passed as
     *         parameter.
     */
    protected Stack<HashSet<ObjectFieldValue>> getOrCreateFieldsWrittenStackMapForThread(
            final Integer threadId) {
        Stack<HashSet<ObjectFieldValue>> result =
            threadIdToFieldsWrittenStackMap.get(threadId);
        if (result == null) {
            result = new Stack<HashSet<ObjectFieldValue>>();
            threadIdToFieldsWrittenStackMap.put(threadId, result);
        }
        return result;
    }

    /** {@inheritDoc} */
    @Override
    protected void handleArrayCreatedEvent(final Integer threadId, final int newArrayId,
            final String typeDesc) {
        super.handleArrayCreatedEvent(threadId, newArrayId, typeDesc);
        // Stack.peek throws EmptyStackException when no method has started on this thread, so
        // creation events are only expected inside a method.
        getOrCreateObjectStackMapForThread(threadId).peek().add(newArrayId);
    }

    /** {@inheritDoc} */
    @Override
    protected void handleObjectCreatedEvent(final Integer threadId,
            final Integer newObjectId,
            final String className, final int newSiteId) {
        super.handleObjectCreatedEvent(threadId, newObjectId, className, newSiteId);
        getOrCreateObjectStackMapForThread(threadId).peek().add(newObjectId);
    }

    /** {@inheritDoc} */
    @Override
    protected void processArrayRead(final Integer threadId, final int index,
            final Integer arrayId,
            final FieldIdentifier identifier, final Value value) {
        super.processArrayRead(threadId, index, arrayId, identifier, value);
        // Reads of an array this invocation created, or of an element it has already written,
        // reveal nothing about the state the method was called with, so they are not recorded.
        boolean arrayCreatedByThisInvocation =
            threadIdToCreatedObjectStackMap.get(threadId).peek().contains(
                    arrayId);
        ObjectFieldValue objectFieldValue =
            new ObjectFieldValue(new ObjectField(arrayId, identifier), value);
        boolean arrayFieldAlreadyWritten =
            threadIdToFieldsWrittenStackMap.get(threadId).peek().contains(
                    objectFieldValue);
        if (arrayCreatedByThisInvocation || arrayFieldAlreadyWritten) {
            // m1 wrote that field before, so m2 doesn't know which value was there
            return;
        }
        HashSet<ObjectFieldValue> allFieldsRead =
            threadIdToAllFieldsReadStackMap.get(threadId).peek();
        // Every kept read goes into allFieldsRead even when no path is found below, because
        // propagateAccessInformation may still find a path from a caller's parameters.
        allFieldsRead.add(objectFieldValue);
        HeapPath path =
            getHeapPathForObject(
                    arrayId,
                    identifier,
                    heapTraversalDepth,
                    threadIdToParameterSetStackMap.get(threadId).peek(),
                    threadIdToCallStackMap.get(threadId).peek().getIdentifier(),
                    null);
        if (path != null) {
            threadIdToFieldsReadStackMap.get(threadId).peek().add(
                    new AccessibleObjectValue(path, value));
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void processFieldRead(final Integer threadId,
            final FieldIdentifier identifier,
            final Integer targetObjectId,
            final Value value) {
        super.processFieldRead(threadId, identifier, targetObjectId, value);
        // The same filtering as for array reads applies: fields of objects this invocation
        // created, or fields it has already written, are not recorded.
        boolean objectCreatedByThisInvocation =
            threadIdToCreatedObjectStackMap.get(threadId).peek().contains(
                    targetObjectId);
        ObjectFieldValue objectFieldValue =
            new ObjectFieldValue(new ObjectField(targetObjectId, identifier),
                    value);
        boolean fieldAlreadyWritten =
            threadIdToFieldsWrittenStackMap.get(threadId).peek().contains(
                    objectFieldValue);
        if (objectCreatedByThisInvocation || fieldAlreadyWritten) {
            // m1 wrote that field before, so m2 doesn't know which value was there
            return;
        }
        HashSet<ObjectFieldValue> allFieldsRead =
            threadIdToAllFieldsReadStackMap.get(threadId).peek();
        allFieldsRead.add(objectFieldValue);
        HeapPath path =
            getHeapPathForObject(
                    targetObjectId,
                    identifier,
                    heapTraversalDepth,
                    threadIdToParameterSetStackMap.get(threadId).peek(),
                    threadIdToCallStackMap.get(threadId).peek().getIdentifier(),
                    null);
        if (path != null) {
            threadIdToFieldsReadStackMap.get(threadId).peek().add(
                    new AccessibleObjectValue(path, value));
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void processArrayWrite(final Integer threadId, final int index,
            final Integer arrayId,
            final FieldIdentifier identifier, final Value value) {
        super.processArrayWrite(threadId, index, arrayId, identifier, value);
        ObjectFieldValue ofv =
            new ObjectFieldValue(new ObjectField(arrayId,
                    identifier), value);
        HashSet<ObjectFieldValue> writtenFields =
            threadIdToFieldsWrittenStackMap.get(threadId).peek();
        // HashSet.add keeps an existing equal element, so removing first makes the set hold the
        // instance from the latest write.
        writtenFields.remove(ofv);
        writtenFields.add(ofv);
    }

    /** {@inheritDoc} */
    @Override
    protected void processFieldWrite(final Integer threadId,
            final FieldIdentifier identifier,
            final Integer targetObjectId, final Value value) {
        super.processFieldWrite(threadId, identifier, targetObjectId, value);
        ObjectFieldValue ofv =
            new ObjectFieldValue(new ObjectField(targetObjectId, identifier), value);
        HashSet<ObjectFieldValue> writtenFields =
            threadIdToFieldsWrittenStackMap.get(threadId).peek();
        // As in processArrayWrite, removing before adding keeps the latest write's instance.
        writtenFields.remove(ofv);
        writtenFields.add(ofv);
    }

    /**
     * This method tries to find a way from the given object state to the
     * object with the id soughtObjectId.
     *
     * @param objectState
     *            The state to search in.
     * @param soughtObjectId
     *            The cursor that indicates which is the searched object id.
     * @param depth
     *            The maximal length of the path that provides the object
     *            searched.
     * @return The chain of field accesses leading to the object with the id
     *         soughtObjectId, or null if no such path has been found.
     */
    private FieldAccess traverseHeapForObject(
            final ObjectState objectState,
            final Integer soughtObjectId,
            final int depth) {
        Map<FieldIdentifier, Value> fieldValues = objectState.getFieldValues();
        for (Iterator<FieldIdentifier> iterator =
            fieldValues.keySet().iterator(); iterator.hasNext();) {
            FieldIdentifier fieldIdentifier = iterator.next();
            // Only object and array fields can lead to another object. Primitive fields and null
            // values end the search along that field.
            if (!fieldIdentifier.isComplexType() && !fieldIdentifier.isArrayType()) {
                continue;
            }
            Value value = fieldValues.get(fieldIdentifier);
            if (value.isNull()) {
                continue;
            }
            Integer nextObjectId = value.getObjectId();
            // The first matching field in the map's iteration order wins. When several fields
            // reach the object, the chosen path depends on that order.
            if (nextObjectId.equals(soughtObjectId)) {
                return new FieldAccess(null, objectState.getObjectId(),
                        fieldIdentifier, objectState.isArray());
            } else if (depth > 0) {
                ObjectState nextObjectState =
                    getObjectState(nextObjectId);
                if (nextObjectState != null) {
                    AbstractHeapPathElement remainingPathElement =
                        traverseHeapForObject(nextObjectState, soughtObjectId,
                                depth - 1);
                    if (remainingPathElement != null) {
                        return new FieldAccess(remainingPathElement,
                                objectState.getObjectId(),
                                fieldIdentifier, objectState.isArray());
                    }
                }
            }
        }
        return null;
    }

    /**
     * This method tries to find a way from the parameters, the returned value
     * or the static fields to the given field of the object with the id
     * objectId.
     *
     * @param objectId
     *            The id of the object sought.
     * @param fieldIdentifier
     *            The field object to follow.
     * @param depth
     *            The maximal length of the path that provides the object
     *            searched.
     * @param parameters
     *            The information about the parameters of the current method.
     * @param activeMethod
     *            The method whose parameters are passed via the parameters
     *            parameter.
     * @param returnedValue
     *            The value returned by the current method.
     * @return The heap path leading to the field, or null if no such path
     *         has been found.
     */
    protected HeapPath getHeapPathForObject(
            final Integer objectId,
            final FieldIdentifier fieldIdentifier,
            final int depth,
            final HashMap<Integer, Value> parameters,
            final MethodIdentifier activeMethod,
            final Value returnedValue) {
        // A static field is addressed directly, whatever the depth.
        if (objectId.equals(ID_STATIC)) {
            FieldAccess fieldAccess =
                new FieldAccess(null, ID_STATIC, fieldIdentifier, false);
            AbstractHeapPathElement pathStart = new StaticFieldAccess(fieldAccess);
            return new HeapPath(pathStart);
        }
        // check the parameters in ascending order of their ids
        Vector<Integer> parameterIds = new Vector<Integer>(parameters.keySet());
        Collections.sort(parameterIds);
        for (Integer parameterId : parameterIds) {
            Value parameterValue = parameters.get(parameterId);
            // only object and array parameters can lead to the object
            if (!parameterValue.getType().isComplexType()
                    && !parameterValue.getType().isArrayType()) {
                continue;
            }
            Integer parameterObjectId = parameterValue.getObjectId();
            if (parameterObjectId.equals(objectId)) {
                FieldAccess fieldAccess =
                    new FieldAccess(null, parameterObjectId, fieldIdentifier, false);
                AbstractHeapPathElement pathStart =
                    new ParameterAccess(fieldAccess, activeMethod, parameterId,
                            parameterObjectId);
                return new HeapPath(pathStart);
            } else {
                ObjectState parameterState =
                    getObjectState(parameterObjectId);
                if (parameterState != null) {
                    // The parameter itself uses up one level of depth. With depth 2, the traversal
                    // gets 1, so the object can be found as param.a or param.a.b. With the field
                    // appended, the path is at most param.a.b.field.
                    AbstractHeapPathElement pathElement =
                        traverseHeapForObject(parameterState, objectId,
                                depth - 1);
                    if (pathElement != null) {
                        FieldAccess fieldAccess =
                            new FieldAccess(null, objectId, fieldIdentifier, false);
                        AbstractHeapPathElement pathStart =
                            new ParameterAccess(pathElement, activeMethod,
                                    parameterId, parameterObjectId);
                        HeapPath heapPath = new HeapPath(pathStart);
                        heapPath.appendElement(fieldAccess);
                        return heapPath;
                    }
                }
            }
        }
        // The returned value is only compared directly; no heap traversal starts from it.
        if (returnedValue != null) {
            MyType type = returnedValue.getType();
            if (type.isArrayType() || type.isComplexType()) {
                Integer returnedObjectId = returnedValue.getObjectId();
                if (returnedObjectId.equals(objectId)) {
                    FieldAccess fieldAccess =
                        new FieldAccess(null, returnedObjectId, fieldIdentifier, false);
                    ReturnValueAccess pathStart =
                        new ReturnValueAccess(fieldAccess, returnedObjectId,
                                activeMethod);
                    return new HeapPath(pathStart);
                }
            }
        }
        // Paths through static fields need depth above 1. With depth 2, the traversal gets 1, so
        // the object can be a static field's value or be reached one field further.
        if (depth > 1) {
            ObjectState staticObjectState = getObjectState(ID_STATIC);
            FieldAccess pathElement =
                traverseHeapForObject(staticObjectState, objectId, depth - 1);
            if (pathElement != null) {
                FieldAccess fieldAccess =
                    new FieldAccess(null, objectId, fieldIdentifier, false);
                AbstractHeapPathElement pathStart =
                    new StaticFieldAccess(pathElement);
                HeapPath heapPath = new HeapPath(pathStart);
                heapPath.appendElement(fieldAccess);
                return heapPath;
            }
            return null;
        }
        return null;
    }
}
