/*
 * Replays the events of a trace file into an in-memory model of each traced object. It keeps a
 * State per object id, and a pseudo object with id ID_STATIC holds static fields. It also keeps a
 * points-to graph and a reverse referenced-by graph, built from object-valued field and array
 * element reads and writes. Method start pushes a parameter set and a map of writes to other
 * objects onto per-thread stacks; parameter events fill the top set, and method end pops both into
 * pools. Reads and writes both overwrite the stored value, so each state mirrors the last observed
 * value. Reachability queries walk the points-to graph recursively.
 */
package de.pritelix.cs.st.adabu2.eval.models;

import de.pritelix.cs.st.adabu2.eval.AbstractTraceFileReader;
import de.pritelix.cs.st.adabu2.eval.CallStack;
import de.pritelix.cs.st.adabu2.eval.InvokedMethod;

import java.io.File;
import java.io.IOException;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.softevo.util.ObjectPool;
import org.softevo.util.asm.FieldIdentifier;
import org.softevo.util.asm.MethodIdentifier;
import org.softevo.util.asm.MyType;
import org.softevo.util.collections.IntHashSet;
import org.softevo.util.collections.IntIterator;

/**
 * Trace file reader that keeps information about object states of all created
 * objects. Furthermore, it offers methods to traverse the object graph between
 * objects.
 */
public class StateKeepingTraceFileReader extends AbstractTraceFileReader {
    /**
     * Switches the console diagnostics of this class on; with false, untraced objects and arrays
     * are skipped silently.
     */
    protected boolean debug = false;
    /**
     * Holds an ObjectState for each traced object and array, plus the ID_STATIC pseudo object
     * added by the constructor. Entries go away only through removeObject or handlePurgeEvent.
     */
    protected HashMap<Integer, State> objectIdToStateMap;

    /**
     * Outgoing edges: for an object id, the ids held in its object-valued fields or array elements
     * as last seen by updateReferencesMapWithFieldInformation. Created objects and arrays get an
     * empty set at creation time.
     */
    protected HashMap<Integer, IntHashSet> objectIdToPointsToMap;
    /**
     * Reverse of objectIdToPointsToMap: for an object id, the ids of objects whose fields or
     * elements hold it. A set is created lazily the first time an id appears as a non-null value.
     */
    protected HashMap<Integer, IntHashSet> objectIdToReferencedByMap;

    /**
     * Maps thread ids to stacks. Each stack contains a set of all the
     * parameters with which each method was called. Also, the index in this set
     * or list of each parameter is related to its position in the actual method
     * signature. I.e. the index i in this set represents the parameter that
     * occurs i:th in the method's parameter list.
     *
     * To access the parameter set of the actual method, call the peek() method
     * on the stack.
     */
    protected HashMap<Integer, Stack<HashMap<Integer, Value>>> threadIdToParameterSetStackMap;
    /**
     * Last value returned on each thread. It is set by the typed returned events, removed by a
     * void return and again at every method end, so it is visible only until the thread's next
     * method end.
     */
    protected HashMap<Integer, Value> threadIdToReturnedValueMap;

    /**
     * The keys of the HashMap are the different thread ids. The values, HashMaps
     * in turn, store the field writes made to objects that were not the this
     * pointers of the current method.
     */
    protected HashMap<Integer, Stack<HashMap<Integer, HashMap<FieldIdentifier, Value>>>> threadIdToExternalFieldWriteInformationMap;

    /**
     * Cleared IntHashSets returned by removeObject and handlePurgeEvent. Each creation or graph
     * update takes one from here before allocating a new IntHashSet(20).
     */
    protected ObjectPool<IntHashSet> intHashSetPool = new ObjectPool<IntHashSet>();

    /**
     * Pool for reusing stacks that keep track of all parameters and their values
     * for each active method.
     */
    private ObjectPool<Stack<HashMap<Integer, Value>>> parameterStackPool = new ObjectPool<Stack<HashMap<Integer,Value>>>();
    /**
     * Pool for reusing parameter sets
     */
    private ObjectPool<HashMap<Integer,Value>> parameterSetPool = new ObjectPool<HashMap<Integer,Value>>();
    /**
     * Cleared per-method maps of writes to objects other than this, returned by
     * handleMethodEndEvent and reused by handleMethodStartEvent.
     */
    private ObjectPool<HashMap<Integer, HashMap<FieldIdentifier, Value>>> externalFieldWriteInformationPool = new ObjectPool<HashMap<Integer,HashMap<FieldIdentifier,Value>>>();

    /**
     * A reusable cursor for subclasses. The recursive traversal in addReferencedObjectsToSet
     * cannot share one cursor and takes its own iterator per call.
     */
    protected IntHashSet.MyIntIterator cachedIterator;
    /**
     * Highest id seen for any object so far in this trace. If -1, the trace was
     * still empty.
     */
    protected int maxObjectId = -1;

    /**
     * Bit per object id that was written into an array element or a non-static field. removeObject
     * keeps the data of every id set here.
     */
    protected BitSet objectsStoredInFields;

    /**
     * Ids of objects that we already know of and were freed during the trace.
     */
    protected BitSet removedObjects;

    /**
     * @param traceFile
     *            trace file to read
     */
    public StateKeepingTraceFileReader(final File traceFile) {
        // The superclass is given the file; the maps below start with room for 10000 objects to
        // limit rehashing on large traces.
        super(traceFile);
        objectIdToStateMap = new HashMap<Integer, State>(10000);
        objectIdToPointsToMap = new HashMap<Integer, IntHashSet>(10000);
        objectIdToReferencedByMap = new HashMap<Integer, IntHashSet>(10000);
        // Per-thread stacks are created lazily by getOrCreateParameterSetStackForThread, so this
        // map starts empty.
        threadIdToParameterSetStackMap = new HashMap<Integer, Stack<HashMap<Integer, Value>>>();
        // The pseudo object with id -2 holds the static fields.
        this.objectIdToStateMap.put(ID_STATIC, new ObjectState(
                ID_STATIC, -1, new MyType(
                        "Ljava/lang/reflect/STATIC;"),
                new MethodIdentifier(
                        "java/lang/reflect/STATIC.NOMETHOD()V#8"), false));
        // The iterator of a fresh empty set only gives subclasses a non-null MyIntIterator to
        // start with; the cast relies on IntHashSet.iterator() returning that class.
        cachedIterator = (IntHashSet.MyIntIterator) (new IntHashSet()).iterator();

        this.threadIdToReturnedValueMap = new HashMap<Integer, Value>();

        this.threadIdToExternalFieldWriteInformationMap = new HashMap<Integer, Stack<HashMap<Integer, HashMap<FieldIdentifier, Value>>>>();
        // BitSets grow on demand; 100000 is only the initial number of bits.
        this.objectsStoredInFields = new BitSet(100000);
        this.removedObjects = new BitSet(100000);

    }

    /**
     * Forgets an object: its state, its points-to set and its referenced-by set, returning both
     * sets cleared to the pool, then marks it in removedObjects. Negative ids are left alone. So
     * is any id that was ever stored in a field or element. Edges naming this id inside other
     * objects' sets are not touched here.
     */
    protected void removeObject(final int objectId) {
        // Data for static reference will be used throughout the trace.
        if (objectId < 0 || objectsStoredInFields.get(objectId)) {
            return;
        }

        this.objectIdToStateMap.remove(objectId);
        IntHashSet set = this.objectIdToPointsToMap.remove(objectId);
        if (set != null) {
            set.clear();
            this.intHashSetPool.addObject(set);
        }
        set = this.objectIdToReferencedByMap.remove(objectId);
        if (set != null) {
            set.clear();
            this.intHashSetPool.addObject(set);
        }

        // The id is recorded after the maps are emptied, so removedObjects lists every id whose
        // data this method dropped.
        this.removedObjects.set(objectId);
    }

    @Override
    protected void
            handleBooleanParameterPassedEvent(final Integer threadId,
                    final int parameterId, final boolean value) {
        this.processParameterPassed(threadId, parameterId, new Value(value, "Z"));
    }

    @Override
    protected void handleByteParameterPassedEvent(final Integer threadId,
            final int parameterId, final byte value) {
        this
                .processParameterPassed(threadId, parameterId, new Value(value,
                        "B"));
    }

    @Override
    protected void handleCharParameterPassedEvent(final Integer threadId,
            final int parameterId, final char value) {
        this
                .processParameterPassed(threadId, parameterId, new Value(value,
                        "C"));
    }

    @Override
    protected void handleDoubleParameterPassedEvent(final Integer threadId,
            final int parameterId, final double value) {
        this
                .processParameterPassed(threadId, parameterId, new Value(value,
                        "D"));
    }

    @Override
    protected void handleFloatParameterPassedEvent(final Integer threadId,
            final int parameterId, final float value) {
        this
                .processParameterPassed(threadId, parameterId, new Value(value,
                        "F"));
    }

    @Override
    protected void handleIntParameterPassedEvent(final Integer threadId,
            final int parameterId, final int value) {
        this
                .processParameterPassed(threadId, parameterId, new Value(value,
                        "I"));
    }

    @Override
    protected void handleLongParameterPassedEvent(final Integer threadId,
            final int parameterId, final long value) {
        this
                .processParameterPassed(threadId, parameterId, new Value(value,
                        "J"));
    }

    @Override
    protected void handleShortParameterPassedEvent(final Integer threadId,
            final int parameterId, final short value) {
        this.processParameterPassed(threadId, parameterId, new Value(value,
                "S"));
    }

    /**
     * Object element write: marks the stored id, updates the reference graph, then stores the
     * element value. Arrays whose creation was not traced are skipped entirely, including the
     * graph update; the className argument is not used.
     */
    @Override
    protected void handleArrayWriteObjectEvent(final Integer threadId,
            final Integer arrayId, final int index, final int value,
            final String className) {
        // BitSet.set rejects negative indexes, so only non-negative ids are marked as stored.
        if (value >= 0) {
            this.objectsStoredInFields.set(value);
        }
        ObjectState state = (ObjectState) objectIdToStateMap.get(arrayId);
        if (state != null) {
            // The identifier for the index comes from the array's own state, and its type tags the
            // stored Value.
            FieldIdentifier identifier = state.getIdentifierForIndex(index);
            updateReferencesMapWithFieldInformation(arrayId, identifier, value);
            this.processArrayWrite(threadId, index, arrayId, identifier,
                    new Value(value, identifier.getType()));
        }
    }

    /**
     * Overwrites the element slot of a traced array with the given value; writes to arrays without
     * a state are dropped, with a message only in debug mode.
     */
    protected void processArrayWrite(final Integer threadId, final int index,
            final Integer arrayId, final FieldIdentifier identifier,
            final Value value) {
        if (objectIdToStateMap.containsKey(arrayId)) {
            ObjectState arrayState = (ObjectState) objectIdToStateMap.get(arrayId);
            arrayState.setValue(identifier, value);
        } else {
            if (this.debug) {
                System.out.println("Not handling write for array " + arrayId
                        + " because its creation was not traced.");
            }
        }

    }

    /**
     * Reads also overwrite the stored element, so the array state follows the latest observed
     * value even when the matching write was never traced.
     */
    protected void processArrayRead(final Integer threadId, final int index,
            final Integer arrayId, final FieldIdentifier identifier,
            final Value value) {
        if (objectIdToStateMap.containsKey(arrayId)) {
            ObjectState arrayState = (ObjectState) objectIdToStateMap.get(arrayId);
            arrayState.setValue(identifier, value);
        } else {
            if (this.debug) {
                System.out.println("Not handling read for array " + arrayId
                        + " because its creation was not traced.");
            }
        }
    }

    /**
     * Object element reads feed the reference graph as well, so an edge appears for a reference
     * first seen through a read.
     */
    @Override
    protected void handleArrayReadObjectEvent(final Integer threadId,
            final Integer arrayId, final int index, final int value,
            final String className) {
        ObjectState state = (ObjectState) objectIdToStateMap.get(arrayId);
        if (state != null) {
            FieldIdentifier identifier = state.getIdentifierForIndex(index);
            updateReferencesMapWithFieldInformation(arrayId, identifier, value);
            this.processArrayRead(threadId, index, arrayId, identifier,
                    new Value(value, identifier.getType()));
        }
    }

    /**
     * Primitive element writes build the identifier statically from index and descriptor and never
     * touch the reference graph, since primitives point to nothing. Whether the array is known is
     * checked in processArrayWrite.
     */
    @Override
    protected void handleArrayWriteDoubleEvent(final Integer threadId,
            final Integer arrayId, final int index, final double value) {
        FieldIdentifier fieldIdentifier = ObjectState.getIdentifierForIndex(
                index, "D");
        Value arrayValue = new Value(value, "D");
        this
                .processArrayWrite(threadId, index, arrayId, fieldIdentifier,
                        arrayValue);
    }

    @Override
    protected void handleArrayWriteFloatEvent(final Integer threadId,
            final Integer arrayId, final int index, final float value) {
        FieldIdentifier fieldIdentifier = ObjectState.getIdentifierForIndex(
                index, "F");
        Value arrayValue = new Value(value, "F");
        this
                .processArrayWrite(threadId, index, arrayId, fieldIdentifier,
                        arrayValue);
    }

    @Override
    protected void handleArrayWriteLongEvent(final Integer threadId,
            final Integer arrayId, final int index, final long value) {
        FieldIdentifier fieldIdentifier = ObjectState.getIdentifierForIndex(
                index, "J");
        Value arrayValue = new Value(value, "J");
        this
                .processArrayWrite(threadId, index, arrayId, fieldIdentifier,
                        arrayValue);
    }

    @Override
    protected void handleArrayWriteIntEvent(final Integer threadId,
            final Integer arrayId, final int index, final int value) {
        FieldIdentifier fieldIdentifier = ObjectState.getIdentifierForIndex(
                index, "I");
        Value arrayValue = new Value(value, "I");
        this
                .processArrayWrite(threadId, index, arrayId, fieldIdentifier,
                        arrayValue);
    }

    @Override
    protected void handleArrayWriteCharEvent(final Integer threadId,
            final Integer arrayId, final int index, final char value) {
        FieldIdentifier fieldIdentifier = ObjectState.getIdentifierForIndex(
                index, "C");
        Value arrayValue = new Value(value, "C");
        this
                .processArrayWrite(threadId, index, arrayId, fieldIdentifier,
                        arrayValue);
    }

    @Override
    protected void handleArrayWriteShortEvent(final Integer threadId,
            final Integer arrayId, final int index, final short value) {
        FieldIdentifier fieldIdentifier = ObjectState.getIdentifierForIndex(
                index, "S");
        Value arrayValue = new Value(value, "S");
        this
                .processArrayWrite(threadId, index, arrayId, fieldIdentifier,
                        arrayValue);
    }

    @Override
    protected void handleArrayWriteByteEvent(final Integer threadId,
            final Integer arrayId, final int index, final byte value) {
        FieldIdentifier fieldIdentifier = ObjectState.getIdentifierForIndex(
                index, "B");
        Value arrayValue = new Value(value, "B");
        this
                .processArrayWrite(threadId, index, arrayId, fieldIdentifier,
                        arrayValue);
    }

    /**
     * Primitive element reads mirror the write handlers: static identifier, descriptor-tagged
     * Value, and a stored-value update without any graph change.
     */
    @Override
    protected void handleArrayReadByteEvent(final Integer threadId,
            final Integer arrayId, final int index, final byte value) {
        FieldIdentifier fieldIdentifier = ObjectState.getIdentifierForIndex(
                index, "B");
        Value arrayValue = new Value(value, "B");
        this.processArrayRead(threadId, index, arrayId, fieldIdentifier,
                arrayValue);
    }

    @Override
    protected void handleArrayReadDoubleEvent(final Integer threadId,
            final Integer arrayId, final int index, final double value) {
        FieldIdentifier fieldIdentifier = ObjectState.getIdentifierForIndex(
                index, "D");
        Value arrayValue = new Value(value, "D");
        this.processArrayRead(threadId, index, arrayId, fieldIdentifier,
                arrayValue);
    }

    @Override
    protected void handleArrayReadFloatEvent(final Integer threadId,
            final Integer arrayId, final int index, final float value) {
        FieldIdentifier fieldIdentifier = ObjectState.getIdentifierForIndex(
                index, "F");
        Value arrayValue = new Value(value, "F");
        this.processArrayRead(threadId, index, arrayId, fieldIdentifier,
                arrayValue);
    }

    @Override
    protected void handleArrayReadLongEvent(final Integer threadId,
            final Integer arrayId, final int index, final long value) {
        FieldIdentifier fieldIdentifier = ObjectState.getIdentifierForIndex(
                index, "J");
        Value arrayValue = new Value(value, "J");
        this.processArrayRead(threadId, index, arrayId, fieldIdentifier,
                arrayValue);
    }

    @Override
    protected void handleArrayReadIntEvent(final Integer threadId,
            final Integer arrayId, final int index, final int value) {
        FieldIdentifier fieldIdentifier = ObjectState.getIdentifierForIndex(
                index, "I");
        Value arrayValue = new Value(value, "I");
        this.processArrayRead(threadId, index, arrayId, fieldIdentifier,
                arrayValue);
    }

    @Override
    protected void handleArrayReadCharEvent(final Integer threadId,
            final Integer arrayId, final int index, final char value) {
        FieldIdentifier fieldIdentifier = ObjectState.getIdentifierForIndex(
                index, "C");
        Value arrayValue = new Value(value, "C");
        this.processArrayRead(threadId, index, arrayId, fieldIdentifier,
                arrayValue);
    }

    @Override
    protected void handleArrayReadShortEvent(final Integer threadId,
            final Integer arrayId, final int index, final short value) {
        FieldIdentifier fieldIdentifier = ObjectState.getIdentifierForIndex(
                index, "S");
        Value arrayValue = new Value(value, "S");
        this.processArrayRead(threadId, index, arrayId, fieldIdentifier,
                arrayValue);
    }

    /**
     * Registers a new array: its state, with site -1 and the active method as creator, plus an
     * empty points-to set. Its referenced-by set is created later, only when some field or element
     * first holds it.
     */
    @Override
    protected void handleArrayCreatedEvent(final Integer threadId,
            final int newArrayId, final String typeDesc) {
        // A null result cannot be keyed, so the event is dropped.
        if (newArrayId == ID_NULL) {
            if (this.debug) {
                System.out
                        .println("Warning: Found array create event with null as result of call. This event will be ignored.");
            }
        } else {
            // Checked only when assertions are enabled; a reused id would otherwise silently
            // replace the earlier state.
            assert !objectIdToStateMap.containsKey(newArrayId) : "Key for new array "
                    + newArrayId + " already in use.";
            CallStack activeMethodStack = this
                    .getOrCreateMethodStackForThread(threadId);

            // Expects a method to be active on the thread, since the creating method is taken from
            // the top of its call stack.
            MethodIdentifier activeMethod = activeMethodStack.peek()
                    .getIdentifier();
            String arrayType;
            // A plain class name is treated as the element type, e.g. "java/lang/String" becomes
            // "[Ljava/lang/String;". A descriptor that already starts with "[", such as "[I" or
            // "[[Ljava/lang/Object;", is used unchanged.
            if (!typeDesc.startsWith("[")) {
                arrayType = "[L" + typeDesc + ";";
            } else {
                arrayType = typeDesc;
            }
            MyType type = new MyType(arrayType);
            ObjectState arrayState = new ObjectState(newArrayId, -1, type,
                    activeMethod, true);
            objectIdToStateMap.put(newArrayId, arrayState);

            // Only grows; removals and purges never lower it.
            this.maxObjectId = Math.max(newArrayId, this.maxObjectId);

            IntHashSet pointsToSet;
            if (this.intHashSetPool.size() > 0) {
                pointsToSet = this.intHashSetPool.getObject();
            } else {
                pointsToSet = new IntHashSet(20);
            }
            objectIdToPointsToMap.put(newArrayId, pointsToSet);
        }
    }

    /**
     * Registers a new object with its creation site, class type and creating method, plus an empty
     * points-to set taken from the pool when possible.
     */
    @Override
    protected void handleObjectCreatedEvent(final Integer threadId,
            final Integer newObjectId, final String className, final int newSiteId) {
        // This warning is printed regardless of the debug flag, and nothing is kept for the null id.
        if (newObjectId.intValue() == ID_NULL) {
            System.out
                    .println("Warning: newly created object is null.");
            return;
        }
        assert !objectIdToStateMap.containsKey(newObjectId) : "Key for new object "
                + newObjectId + " already in use.";
        CallStack activeMethodStack = this
                .getOrCreateMethodStackForThread(threadId);
        // The creating method is read from the top of the call stack, so an object event with no
        // active method on its thread breaks this step.
        assert !activeMethodStack.isEmpty() : "Empty stack when instance of "
                + className + " is created.";

        // Turns the internal class name into a descriptor, e.g. "java/util/ArrayList" becomes
        // "Ljava/util/ArrayList;".
        MyType type = new MyType("L" + className + ";");
        ObjectState objectState = new ObjectState(newObjectId, newSiteId, type,
                activeMethodStack.peek().getIdentifier(), false);
        objectIdToStateMap.put(newObjectId, objectState);

        this.maxObjectId = Math.max(newObjectId.intValue(), this.maxObjectId);

        IntHashSet pointsToSet;
        if (this.intHashSetPool.size() > 0) {
            pointsToSet = this.intHashSetPool.getObject();
        } else {
            pointsToSet = new IntHashSet(20);
        }
        objectIdToPointsToMap.put(newObjectId, pointsToSet);
    }

    /**
     * The parameter is typed with the recorded class of the object when it has an ObjectState, and
     * as java/lang/Object otherwise (null or untraced ids).
     */
    @Override
    protected void handleObjectParameterPassedEvent(final Integer threadId,
            final int parameterId, final int value) {
        ObjectState state = getObjectState(value);
        String typeString = "Ljava/lang/Object;";
        if (state != null) {
            typeString = state.getType().getTypeString();
        }
        this.processParameterPassed(threadId, parameterId, new Value(value,
                typeString));
    }

    /**
     * Stores a parameter in the set on top of the thread's parameter stack, keyed by its position.
     * It expects handleMethodStartEvent to have created and pushed that set, because the stack is
     * looked up here without being created. A repeated position overwrites the earlier value.
     */
    protected void processParameterPassed(final Integer threadId,
            final int parameterId, final Value value) {
        Stack<HashMap<Integer, Value>> parameterSetStack = this.threadIdToParameterSetStackMap
                .get(threadId);
        assert !parameterSetStack.isEmpty() : "Empty parameter set stack when trying to add a parameter.";
        parameterSetStack.peek().put(parameterId, value);
    }

    /**
     * Keeps both graphs in step with an object-valued field or element of objectId before the new
     * value is stored. A null objectId means a static field, held by the ID_STATIC pseudo object.
     * Objects without a state are ignored. Example: object 5 has fields a and b both holding 7.
     * Writing a = 9 finds b still holding 7, so the 5→7 edge stays and 5→9 is added. If only a
     * held 7, 5 is dropped from 7's referenced-by set and 7 from 5's points-to set.
     */
    protected void updateReferencesMapWithFieldInformation(
            final Integer objectId, final FieldIdentifier identifier,
            final int value) {
        Integer targetObjectId = objectId;
        if (isNull(targetObjectId)) {
            targetObjectId = ID_STATIC;
        }

        if (objectIdToStateMap.containsKey(targetObjectId)) {
            Value fieldValue;
            if (!isNull(value)) {
                // A null reference is stored as a Value with null data but the field's declared
                // type.
                fieldValue = new Value(value, identifier.getType());
            } else {
                fieldValue = new Value(null, identifier.getType());
            }
            ObjectState objectState = (ObjectState) objectIdToStateMap.get(targetObjectId);
            // The previous value must be read before setValue at the end of this method replaces
            // it.
            Value oldValue = objectState.getValue(identifier);
            // The old edge stays while another field or element of the object holds the same
            // reference.
            if (oldValue != null && !oldValue.isNullReference() && oldValue.getObjectId() != value) {
                for (Map.Entry<FieldIdentifier, Value> field : objectState.getFieldValues().entrySet()) {
                    MyType fieldType = field.getValue().getType();
                    // Only other fields of reference or array type can hold the same object; the
                    // field being written is excluded.
                    if (!field.getKey().equals(identifier)
                            && (fieldType.isComplexType() || fieldType.isArrayType())
                            && oldValue.getObjectId().equals(field.getValue().getData())) {
                        oldValue = null;
                        break;
                    }
                }
            }
            // A null old reference never had an edge, so there is nothing to remove.
            if (oldValue != null && !oldValue.isNullReference()) {
                // Remove the old reference
                IntHashSet oldReferencedByObjects = objectIdToReferencedByMap
                        .get(oldValue.getObjectId());
                if (oldReferencedByObjects != null) {
                    oldReferencedByObjects.remove(targetObjectId);
                }
            }

            // if field contains null value we don't have to add a referencedBy
            // entry.
            if (!isNull(value)) {
                IntHashSet referencedByObjects = objectIdToReferencedByMap
                        .get(value);
                if (referencedByObjects == null) {
                    if (this.intHashSetPool.size() > 0) {
                        referencedByObjects = this.intHashSetPool.getObject();
                    } else {
                        referencedByObjects = new IntHashSet(20);
                    }
                    objectIdToReferencedByMap.put(value, referencedByObjects);
                }
                referencedByObjects.add(targetObjectId);
            }

            // The points-to set is updated after the referenced-by side so that both graphs change
            // for the same old and new ids.
            IntHashSet referencedObjects = objectIdToPointsToMap
                    .get(targetObjectId);
            if (oldValue != null) {
                referencedObjects.remove(oldValue.getObjectId());
            }
            // A target with no points-to set yet, such as the static pseudo object, which gets
            // none at construction, receives a pooled or new one here.
            if (referencedObjects == null) {
                if (this.intHashSetPool.size() > 0) {
                    referencedObjects = this.intHashSetPool.getObject();
                } else {
                    referencedObjects = new IntHashSet(20);
                }
                objectIdToPointsToMap.put(targetObjectId, referencedObjects);
            }
            if (!isNull(value)) {
                referencedObjects.add(value);
            }

            // Callers then pass the value again to processFieldWrite or processFieldRead, which
            // store it once more.
            objectState.setValue(identifier, fieldValue);
        }
    }

    /**
     * Graph first, then processFieldWrite, which also marks the stored object and records writes
     * to objects other than the current this.
     */
    @Override
    protected void handleFieldWriteObjectEvent(final Integer threadId,
            final Integer targetObjectId, final FieldIdentifier identifier,
            final int value, final String className) {
        updateReferencesMapWithFieldInformation(targetObjectId, identifier,
                value);
        this.processFieldWrite(threadId, identifier, targetObjectId,
                new Value(value, identifier.getType()));
    }

    /**
     * Stores a field write in the target's state and reports writes to objects other than the
     * active method's this object. A null target means a static field. Only non-static writes of
     * non-null references mark the value in objectsStoredInFields.
     */
    protected void
            processFieldWrite(final Integer threadId,
                    final FieldIdentifier identifier, final Integer objectId,
                    final Value value) {
        Integer targetObjectId = objectId;
        if (isNull(targetObjectId)) {
            targetObjectId = ID_STATIC;
        } else if (value.getType().isComplexType() && !value.isNull()
                && !value.isNullReference()) {
            this.objectsStoredInFields.set(value.getObjectId());
        }
        // Expects a method to be active on the thread; the call stack is read without being
        // created.
        CallStack callStack = this.threadIdToCallStackMap.get(threadId);
        InvokedMethod activeMethod = callStack.peek();
        // A write counts as external when the target is not the static pseudo object and not the
        // active method's this. It must also not come from a constructor whose this is ID_STATIC.
        // Example: a method running on object 4 writing a field of object 8 is recorded under 8;
        // the same write from such a constructor is not.
        if ((targetObjectId.intValue() != ID_STATIC)
                && ((activeMethod.getThisObjectId() != targetObjectId.intValue()) && (!activeMethod
                        .getIdentifier().isConstructor() || activeMethod
                        .getThisObjectId() != ID_STATIC))) {
            this.processNonThisObjectFieldWrite(threadId, identifier, objectId,
                    value, activeMethod);
        }
        if (objectIdToStateMap.containsKey(targetObjectId)) {
            ObjectState objectState = (ObjectState) objectIdToStateMap.get(targetObjectId);
            objectState.setValue(identifier, value);
        } else {
            if (this.debug) {
                System.out
                        .println("Not handling field write for object "
                                + targetObjectId
                                + " because its creation was not traced.");
            }
        }
    }

    /**
     * Records the latest value per field for each foreign object, in the map on top of the
     * thread's external-write stack. That stack is created and pushed by handleMethodStartEvent
     * and popped and cleared at method end, so the record lives as long as the active method.
     * Repeated writes to one field keep only the last value.
     */
    protected void processNonThisObjectFieldWrite(final Integer threadId,
            final FieldIdentifier identifier, final Integer objectId,
            final Value value, final InvokedMethod activeMethod) {
        Stack<HashMap<Integer, HashMap<FieldIdentifier, Value>>> stack = this.threadIdToExternalFieldWriteInformationMap
                .get(threadId);
        HashMap<Integer, HashMap<FieldIdentifier, Value>> changedObjectMap = stack
                .peek();
        HashMap<FieldIdentifier, Value> changedFields = changedObjectMap
                .get(objectId);
        if (changedFields == null) {
            changedFields = new HashMap<FieldIdentifier, Value>();
            changedObjectMap.put(objectId, changedFields);
        }
        changedFields.put(identifier, value);
    }

    /**
     * Like processFieldWrite for the stored value, but a read never marks objects as stored and is
     * never reported as an external write.
     */
    protected void processFieldRead(final Integer threadId,
            final FieldIdentifier identifier, final Integer objectId,
            final Value value) {
        Integer targetObjectId = objectId;
        if (isNull(targetObjectId)) {
            targetObjectId = ID_STATIC;
        }
        if (objectIdToStateMap.containsKey(targetObjectId)) {
            ObjectState objectState = (ObjectState) objectIdToStateMap.get(targetObjectId);
            objectState.setValue(identifier, value);
        } else {
            if (this.debug) {
                System.out.println("Not handling field read for object "
                        + targetObjectId
                        + " because its creation was not traced.");
            }
        }
    }

    /**
     * Primitive field reads are tagged with the type from the field identifier, not a fixed
     * descriptor letter as parameters and array elements are.
     */
    @Override
    protected void handleFieldReadDoubleEvent(final Integer threadId,
            final Integer targetObjectId, final FieldIdentifier identifier,
            final double value) {
        Value fieldValue = new Value(value, identifier.getType());
        this.processFieldRead(threadId, identifier, targetObjectId, fieldValue);
    }

    @Override
    protected void handleFieldReadFloatEvent(final Integer threadId,
            final Integer targetObjectId, final FieldIdentifier identifier,
            final float value) {
        Value fieldValue = new Value(value, identifier.getType());
        this.processFieldRead(threadId, identifier, targetObjectId, fieldValue);
    }

    @Override
    protected void handleFieldReadLongEvent(final Integer threadId,
            final Integer targetObjectId, final FieldIdentifier identifier,
            final long value) {
        Value fieldValue = new Value(value, identifier.getType());
        this.processFieldRead(threadId, identifier, targetObjectId, fieldValue);
    }

    @Override
    protected void handleFieldReadIntEvent(final Integer threadId,
            final Integer targetObjectId, final FieldIdentifier identifier,
            final int value) {
        Value fieldValue = new Value(value, identifier.getType());
        this.processFieldRead(threadId, identifier, targetObjectId, fieldValue);
    }

    @Override
    protected void handleFieldReadCharEvent(final Integer threadId,
            final Integer targetObjectId, final FieldIdentifier identifier,
            final char value) {
        Value fieldValue = new Value(value, identifier.getType());
        this.processFieldRead(threadId, identifier, targetObjectId, fieldValue);
    }

    @Override
    protected void handleFieldReadShortEvent(final Integer threadId,
            final Integer targetObjectId, final FieldIdentifier identifier,
            final short value) {
        Value fieldValue = new Value(value, identifier.getType());
        this.processFieldRead(threadId, identifier, targetObjectId, fieldValue);
    }

    @Override
    protected void handleFieldReadByteEvent(final Integer threadId,
            final Integer targetObjectId, final FieldIdentifier identifier,
            final byte value) {
        Value fieldValue = new Value(value, identifier.getType());
        this.processFieldRead(threadId, identifier, targetObjectId, fieldValue);
    }

    @Override
    protected void handleFieldReadBooleanEvent(final Integer threadId,
            final Integer targetObjectId, final FieldIdentifier identifier,
            final boolean value) {
        Value fieldValue = new Value(value, identifier.getType());
        this.processFieldRead(threadId, identifier, targetObjectId, fieldValue);
    }

    /**
     * Object-valued field reads update the reference graph before the value is stored, just as
     * writes do.
     */
    @Override
    protected void handleFieldReadObjectEvent(final Integer threadId,
            final Integer targetObjectId, final FieldIdentifier identifier,
            final int value, final String className) {
        updateReferencesMapWithFieldInformation(targetObjectId, identifier,
                value);
        this.processFieldRead(threadId, identifier, targetObjectId,
                new Value(value, identifier.getType()));
    }

    /**
     * Primitive field writes carry the field identifier's type and go through processFieldWrite
     * without any graph update.
     */
    @Override
    protected void handleFieldWriteDoubleEvent(final Integer threadId,
            final Integer targetObjectId, final FieldIdentifier identifier,
            final double value) {
        Value fieldValue = new Value(value, identifier.getType());
        this
                .processFieldWrite(threadId, identifier, targetObjectId,
                        fieldValue);
    }

    @Override
    protected void handleFieldWriteFloatEvent(final Integer threadId,
            final Integer targetObjectId, final FieldIdentifier identifier,
            final float value) {
        Value fieldValue = new Value(value, identifier.getType());
        this
                .processFieldWrite(threadId, identifier, targetObjectId,
                        fieldValue);
    }

    @Override
    protected void handleFieldWriteLongEvent(final Integer threadId,
            final Integer targetObjectId, final FieldIdentifier identifier,
            final long value) {
        Value fieldValue = new Value(value, identifier.getType());
        this
                .processFieldWrite(threadId, identifier, targetObjectId,
                        fieldValue);
    }

    @Override
    protected void handleFieldWriteIntEvent(final Integer threadId,
            final Integer targetObjectId, final FieldIdentifier identifier,
            final int value) {
        Value fieldValue = new Value(value, identifier.getType());
        this
                .processFieldWrite(threadId, identifier, targetObjectId,
                        fieldValue);
    }

    @Override
    protected void handleFieldWriteCharEvent(final Integer threadId,
            final Integer targetObjectId, final FieldIdentifier identifier,
            final char value) {
        Value fieldValue = new Value(value, identifier.getType());
        this
                .processFieldWrite(threadId, identifier, targetObjectId,
                        fieldValue);
    }

    @Override
    protected void handleFieldWriteShortEvent(final Integer threadId,
            final Integer targetObjectId, final FieldIdentifier identifier,
            final short value) {
        Value fieldValue = new Value(value, identifier.getType());
        this
                .processFieldWrite(threadId, identifier, targetObjectId,
                        fieldValue);
    }

    @Override
    protected void handleFieldWriteByteEvent(final Integer threadId,
            final Integer targetObjectId, final FieldIdentifier identifier,
            final byte value) {
        Value fieldValue = new Value(value, identifier.getType());
        this
                .processFieldWrite(threadId, identifier, targetObjectId,
                        fieldValue);
    }

    /**
     * Only delegates; this class adds nothing of its own for an end caused by an exception.
     */
    @Override
    protected void handleExceptionalMethodEndEvent(final Integer threadId,
            final String exceptionClassName) {
        super.handleExceptionalMethodEndEvent(threadId, exceptionClassName);
    }

    @Override
    protected void
            handleFieldWriteBooleanEvent(final Integer threadId,
                    final Integer targetObjectId,
                    final FieldIdentifier identifier, final boolean value) {
        Value fieldValue = new Value(value, identifier.getType());
        this
                .processFieldWrite(threadId, identifier, targetObjectId,
                        fieldValue);
    }

    /**
     * Finalization does not remove anything; the object's state and edges stay.
     */
    @Override
    protected void handleFinalizedEvent(final Integer threadId,
            final Integer objectId) {
        if (this.debug) {
            System.out.println("FINALIZE:\t" + objectId);
        }
    }

    /**
     * Each typed return replaces the thread's previous returned value.
     */
    @Override
    protected void
            handleDoubleReturnedEvent(final Integer threadId,
                    final double returnedValue) {
        this.threadIdToReturnedValueMap.put(threadId, new Value(returnedValue,
                "D"));
    }

    @Override
    protected void
            handleFloatReturnedEvent(final Integer threadId,
                    final float returnedValue) {
        this.threadIdToReturnedValueMap.put(threadId, new Value(returnedValue,
                "F"));
    }

    @Override
    protected void
            handleLongReturnedEvent(final Integer threadId,
                    final long returnedValue) {
        this.threadIdToReturnedValueMap.put(threadId, new Value(returnedValue,
                "J"));
    }

    @Override
    protected void handleIntegerReturnedEvent(final Integer threadId,
            final int returnedValue) {
        this.threadIdToReturnedValueMap.put(threadId, new Value(returnedValue,
                "I"));
    }

    @Override
    protected void handleVoidReturnedEvent(final Integer threadId) {
        this.threadIdToReturnedValueMap.remove(threadId);
    }

    @Override
    protected void handleObjectReturnedEvent(final Integer threadId,
            final int returnedValue) {
        // Returned objects are always typed as java/lang/Object, unlike object parameters, which
        // take the class from the object's state.
        this.threadIdToReturnedValueMap.put(threadId, new Value(returnedValue,
                "Ljava/lang/Object;"));
    }

    /**
     * Returns true if the currently active method on the method stack is a
     * constructor whose this object id is the static pseudo object id (-2).
     *
     * @param threadId
     *            Id of the current thread.
     * @return true, if such a constructor is active. false otherwise.
     */
    private boolean areReflectionConstructorsActive(final Integer threadId) {
        InvokedMethod activeMethod = this.getActiveMethod(threadId);
        if (activeMethod == null) {
            return false;
        } else if (activeMethod.getIdentifier().isConstructor()
                && activeMethod.getThisObjectId() == ID_STATIC) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Pops the thread's parameter set and external-write map for the ending method, returns both
     * to their pools and clears the returned value. A constructor that ran with ID_STATIC as this
     * is turned into an object creation, using the id held in parameter 0.
     */
    @Override
    protected
            void
            handleMethodEndEvent(final Integer threadId,
                    final MethodIdentifier identifier) {
        // The ending method is captured before the superclass handles the end; the later
        // callStack.size() and areReflectionConstructorsActive checks concern whatever is on top
        // afterwards.
        CallStack callStack = this.threadIdToCallStackMap.get(threadId);
        InvokedMethod activeMethod = callStack.peek();

        super.handleMethodEndEvent(threadId, identifier);

        Stack<HashMap<Integer, Value>> parameterSetStack = this.threadIdToParameterSetStackMap
                .get(threadId);
        assert !parameterSetStack.isEmpty() : "Empty parameter set stack at end of method "
                + identifier.toString();
        HashMap<Integer, Value> parameters = parameterSetStack.pop();
        // Only the outermost of nested ID_STATIC constructors registers an object, and only when a
        // caller remains: handleObjectCreatedEvent takes the creator from the stack top. Example:
        // Foo's constructor ends with parameter 0 holding id 42 and a normal method below it, so
        // object 42 of class Foo is created with site -1.
        if (identifier.isConstructor()
                && activeMethod.getThisObjectId() == ID_STATIC
                && callStack.size() > 0
                && !areReflectionConstructorsActive(threadId)
                && parameters.containsKey(0)) {
            Value value = parameters.get(0);

            // need to add object with new id
            String className = identifier.getClassName();
            this.handleObjectCreatedEvent(threadId, value.getObjectId(),
                    className, -1);
        }
        // recycle this parameter set
        parameters.clear();
        this.parameterSetPool.addObject(parameters);
        // The parameter and external-write stacks are pushed together in handleMethodStartEvent,
        // so each end pops one entry from both to keep their depths equal.
        Stack<HashMap<Integer, HashMap<FieldIdentifier, Value>>> fieldWriteInformationStack = this.threadIdToExternalFieldWriteInformationMap
                .get(threadId);
        HashMap<Integer, HashMap<FieldIdentifier, Value>> externalFieldWriteInformation = fieldWriteInformationStack
                .pop();
        externalFieldWriteInformation.clear();
        this.externalFieldWriteInformationPool
                .addObject(externalFieldWriteInformation);

        this.threadIdToReturnedValueMap.remove(threadId);
    }

    /**
     * The superclass handles the start first; then one parameter set and one external-write map,
     * pooled when possible, are pushed for the new method on this thread's stacks.
     */
    @Override
    protected void handleMethodStartEvent(final Integer threadId,
            final MethodIdentifier identifier, final int thisObjectId) {
        super.handleMethodStartEvent(threadId, identifier, thisObjectId);
        Stack<HashMap<Integer, Value>> parameterSetStack = this
                .getOrCreateParameterSetStackForThread(threadId);
        HashMap<Integer, Value> parameterSet;
        if (this.parameterSetPool.size() > 0) {
            parameterSet = this.parameterSetPool.getObject();
        } else {
            parameterSet = new HashMap<Integer, Value>();
        }
        parameterSetStack.push(parameterSet);

        HashMap<Integer, HashMap<FieldIdentifier, Value>> externalFieldWriteInformation;
        if (this.externalFieldWriteInformationPool.size() > 0) {
            externalFieldWriteInformation = this.externalFieldWriteInformationPool
                    .getObject();
        } else {
            externalFieldWriteInformation = new HashMap<Integer, HashMap<FieldIdentifier, Value>>();
        }
        Stack<HashMap<Integer, HashMap<FieldIdentifier, Value>>> fieldWriteInformationStack = this.threadIdToExternalFieldWriteInformationMap
                .get(threadId);
        if (fieldWriteInformationStack == null) {
            fieldWriteInformationStack = new Stack<HashMap<Integer, HashMap<FieldIdentifier, Value>>>();
            this.threadIdToExternalFieldWriteInformationMap.put(threadId,
                    fieldWriteInformationStack);
        }
        fieldWriteInformationStack.push(externalFieldWriteInformation);
    }

    /**
     * Returns the thread's parameter stack, creating and registering it on first use; later calls
     * return the same stack.
     */
    protected Stack<HashMap<Integer, Value>> getOrCreateParameterSetStackForThread(
            final Integer threadId) {
        Stack<HashMap<Integer, Value>> result = this.threadIdToParameterSetStackMap
                .get(threadId);
        if (result == null) {
            if (this.parameterStackPool.size() > 0) {
                result = this.parameterStackPool.getObject();
            } else {
                result = new Stack<HashMap<Integer, Value>>();
            }
            this.threadIdToParameterSetStackMap.put(threadId, result);
        }
        return result;
    }

    /**
     * Drops the object's state and points-to set, with the set returned to the pool. Unlike
     * removeObject, it ignores objectsStoredInFields, keeps the referenced-by set and does not
     * mark removedObjects.
     */
    @Override
    protected void handlePurgeEvent(final Integer objectId) {
        this.objectIdToStateMap.remove(objectId);
        IntHashSet purgedSet = this.objectIdToPointsToMap.remove(objectId);
        if (purgedSet != null) {
            purgedSet.clear();
            this.intHashSetPool.addObject(purgedSet);
        }
    }

    /**
     * Prints the remaining call stack depth of each thread in debug mode; otherwise does nothing.
     */
    @Override
    protected void handleTraceEnd() throws IOException {
        if (this.debug) {
            System.out.println("End of trace reached.");
            System.out.println("Sizes of call stacks:");
            for (Integer threadId : this.threadIdToCallStackMap.keySet()) {
                System.out.println(threadId + ": "
                        + this.threadIdToCallStackMap.get(threadId).size());
            }
        } else {
            return;
        }
    }

    /**
     * Returns null both for unknown ids and for entries that are not ObjectStates.
     */
    protected ObjectState getObjectState(final int objectId) {
        State result = this.objectIdToStateMap.get(objectId);
        if (result == null || !(result instanceof ObjectState)) {
            return null;
        }
        return (ObjectState) result;
    }

    /**
     * Never returns null: a null id yields NullState.NULL, and an id without a state yields a new
     * UnknownObjectState on each call.
     */
    public State getStateForObject(final Integer objectIdentifier) {
        if (!isNull(objectIdentifier)) {
            State state = objectIdToStateMap.get(objectIdentifier);
            if (state != null) {
                return state;
            } else {
                return new UnknownObjectState(objectIdentifier);
            }
        } else {
            return NullState.NULL;
        }
    }

    /**
     * Collects every id reachable from objectId through points-to edges. The start object is
     * included only when a cycle leads back to it: with 1→2, 2→3 and 3→1, starting at 1 gives {2,
     * 3, 1}.
     */
    protected IntHashSet getObjectIdsReferencedByObject(final int objectId) {
        IntHashSet result = new IntHashSet(25);
        this.addReferencedObjectsToSet(objectId, result);
        return result;
    }

    /**
     * Depth-first walk over the points-to graph that adds each newly found id before descending
     * into it. Recursion depth is the length of the longest chain of ids not yet in the set; ids
     * without a points-to set end a branch.
     */
    protected void addReferencedObjectsToSet(final Integer objectId,
            final IntHashSet referencedObjects) {
        IntHashSet objectsReferencedByObject = this.objectIdToPointsToMap
                .get(objectId);
        if (objectsReferencedByObject != null) {
            // Each call takes its own iterator: the recursive calls below walk other sets meanwhile.
            IntIterator iterator = objectsReferencedByObject.iterator();
            while (iterator.hasNext()) {
                int referencedObjectId = iterator.nextInt();
                // Checking before recursing both skips ids reached along another path and stops
                // cycles.
                if (!referencedObjects.contains(referencedObjectId)) {
                    referencedObjects.add(referencedObjectId);
                    this.addReferencedObjectsToSet(referencedObjectId,
                            referencedObjects);
                }
            }
        } else {
            return;
        }
    }

    /**
     * Same walk as the IntHashSet version, with ids kept as bits. BitSet.get and set only accept
     * non-negative ids.
     */
    protected void addReferencedObjectsToSet(final Integer objectId,
            final BitSet referencedObjects) {
        IntHashSet objectsReferencedByObject = this.objectIdToPointsToMap
                .get(objectId);
        if (objectsReferencedByObject != null) {
            // Each call takes its own iterator: the recursive calls below walk other sets meanwhile.
            IntIterator iterator = objectsReferencedByObject.iterator();
            while (iterator.hasNext()) {
                int referencedObjectId = iterator.nextInt();
                if (!referencedObjects.get(referencedObjectId)) {
                    referencedObjects.set(referencedObjectId);
                    this.addReferencedObjectsToSet(referencedObjectId,
                            referencedObjects);
                }
            }
        } else {
            return;
        }
    }

}
