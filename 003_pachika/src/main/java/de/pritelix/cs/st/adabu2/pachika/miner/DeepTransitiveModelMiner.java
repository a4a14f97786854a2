package de.pritelix.cs.st.adabu2.pachika.miner;

import de.pritelix.cs.st.adabu2.eval.CallStack;
import de.pritelix.cs.st.adabu2.eval.InvokedMethod;
import de.pritelix.cs.st.adabu2.eval.models.ObjectState;
import de.pritelix.cs.st.adabu2.eval.models.StateKeepingTraceFileReader;
import de.pritelix.cs.st.adabu2.eval.models.Value;
import de.pritelix.cs.st.adabu2.eval.models.heappath.FieldAccess;
import de.pritelix.cs.st.adabu2.eval.models.heappath.HeapPath;
import de.pritelix.cs.st.adabu2.hoare.ObjectField;
import de.pritelix.cs.st.adabu2.transmodels.MethodInvocation;
import de.pritelix.cs.st.adabu2.transmodels.TransitiveObjectModel;
import de.pritelix.cs.st.adabu2.transmodels.TransitiveObjectState;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.softevo.util.ObjectPool;
import org.softevo.util.asm.FieldIdentifier;
import org.softevo.util.asm.MethodIdentifier;
import org.softevo.util.asm.MyType;
import org.softevo.util.collections.IntHashSet;
import org.softevo.util.collections.IntHashSet.MyIntIterator;
import org.softevo.util.collections.IntIterator;

/**
 * The DeepTransitiveModelMiner understands the influence of changes made by
 * object on another to the state of second object.
 * 
 * We consider changes of objects inside an object graph not only the changes
 * to the directly passed object.
 */
public abstract class DeepTransitiveModelMiner extends StateKeepingTraceFileReader {

	private Logger logger = Logger.getLogger(DeepTransitiveModelMiner.class);

	private int maxHeapPathLength;

	/**
	 * Each per-thread stack holds one map per open method frame, pushed at method start and popped
	 * at method end.
	 */
	private HashMap<Integer, Stack<HashMap<ObjectField, Value>>> threadIdToFieldsReadMap;

	private HashMap<Integer, Stack<HashMap<ObjectField, Value>>> threadIdToFieldsWrittenMap;

	private HashMap<Integer, Stack<HashMap<ObjectField, Value>>> threadIdToOldValuesMap;

	private HashMap<Integer, Stack<MethodIdentifier>> threadIdToFinalizerMethodStackMap;

	/**
	 * The pools let maps, sets and iterators be reused across method events instead of being
	 * allocated anew.
	 */
	private ObjectPool<HashMap<ObjectField, Value>> fieldMapPool = new ObjectPool<HashMap<ObjectField, Value>>();

	private ObjectPool<IntHashSet> intHashSetPool = new ObjectPool<IntHashSet>();

	private ObjectPool<MyIntIterator> iteratorPool = new ObjectPool<MyIntIterator>();

	private HashMap<Integer, Stack<IntHashSet>> threadIdToCreatedObjectStackMap;

	private HashMap<Integer, TransitiveObjectModel> objectIdToModelMap;

	private HashMap<Integer, TransitiveObjectState> objectIdToTransitiveStateMap;

	private Pattern finalizerMethodPattern;

	/**
	 * Constructor of the DeepTransitiveModelMiner.
	 * 
	 * @param traceFile
	 *            The trace file.
	 * @param maxHeapPathLength
	 *            The maximal depth of heap paths to consider for the change
	 *            detection.
	 */
	public DeepTransitiveModelMiner(final File traceFile, final int maxHeapPathLength) {
		// With a null pattern, no method is ever treated as a finalizer.
		this(traceFile, maxHeapPathLength, null);
	}

	public DeepTransitiveModelMiner(final File traceFile, final int maxHeapPathLength,
			final Pattern finalizerMethodPattern) {
		super(traceFile);
		setFinalizerMethodPattern(finalizerMethodPattern);
		this.maxHeapPathLength = maxHeapPathLength;
		this.threadIdToFieldsReadMap = new HashMap<Integer, Stack<HashMap<ObjectField, Value>>>();
		this.threadIdToFieldsWrittenMap = new HashMap<Integer, Stack<HashMap<ObjectField, Value>>>();
		this.threadIdToOldValuesMap = new HashMap<Integer, Stack<HashMap<ObjectField, Value>>>();
		this.threadIdToFinalizerMethodStackMap = new HashMap<Integer, Stack<MethodIdentifier>>();
		this.threadIdToCreatedObjectStackMap = new HashMap<Integer, Stack<IntHashSet>>();
		this.objectIdToModelMap = new HashMap<Integer, TransitiveObjectModel>();
		this.objectIdToTransitiveStateMap = new HashMap<Integer, TransitiveObjectState>();
	}

	/**
	 * We save the field read in the fieldsReadMap.
	 * 
	 * @see de.pritelix.cs.st.adabu2.eval.models.StateKeepingTraceFileReader#processArrayRead(java.lang.Integer, int,
	 *      java.lang.Integer, org.softevo.util.asm.FieldIdentifier,
	 *      de.pritelix.cs.st.adabu2.eval.models.Value)
	 */
	@Override
	protected void processArrayRead(final Integer threadId, final int index, final Integer arrayId,
			final FieldIdentifier identifier, final Value value) {
		super.processArrayRead(threadId, index, arrayId, identifier, value);
		final HashMap<ObjectField, Value> fieldsRead = getOrCreateStack(threadId,
				threadIdToFieldsReadMap).peek();
		addToMap(fieldsRead, arrayId, identifier, value, false);
	}

	/**
	 * We save the value for the fieldsWritten map and the old values for this
	 * field and the object.
	 * 
	 * @see de.pritelix.cs.st.adabu2.eval.models.StateKeepingTraceFileReader#processArrayWrite(java.lang.Integer, int,
	 *      java.lang.Integer, org.softevo.util.asm.FieldIdentifier,
	 *      de.pritelix.cs.st.adabu2.eval.models.Value)
	 */
	@Override
	protected void processArrayWrite(final Integer threadId, final int index, final Integer arrayId,
			final FieldIdentifier identifier, final Value value) {
		// The old value must be rescued before the superclass applies the write; after that call
		// the object state already holds the new value, and the recorded old value would equal the
		// new one.
		rescueOldValue(threadId, identifier, arrayId);
		super.processArrayWrite(threadId, index, arrayId, identifier, value);
		final HashMap<ObjectField, Value> fieldsWritten = getOrCreateStack(threadId,
				threadIdToFieldsWrittenMap).peek();
		addToMap(fieldsWritten, arrayId, identifier, value, true);
	}

	/**
	 * We save the field read in the fieldsReadMap.
	 * 
	 * @see de.pritelix.cs.st.adabu2.eval.models.StateKeepingTraceFileReader#processFieldRead(java.lang.Integer,
	 *      org.softevo.util.asm.FieldIdentifier, java.lang.Integer,
	 *      de.pritelix.cs.st.adabu2.eval.models.Value)
	 */
	@Override
	protected void processFieldRead(final Integer threadId, final FieldIdentifier identifier,
			final Integer objectId, final Value value) {
		super.processFieldRead(threadId, identifier, objectId, value);
		final HashMap<ObjectField, Value> fieldsRead = getOrCreateStack(threadId,
				threadIdToFieldsReadMap).peek();
		addToMap(fieldsRead, objectId, identifier, value, false);
	}

	@Override
	protected void handleFieldWriteObjectEvent(final Integer threadId, final Integer targetObjectId,
			final FieldIdentifier identifier, final int value, final String className) {

		// Same ordering rule as for array writes: rescue first, then let the superclass store the
		// new reference.
		rescueOldValue(threadId, identifier, targetObjectId);
		super.handleFieldWriteObjectEvent(threadId, targetObjectId, identifier, value, className);
	}

	/**
	 * We save the value for the fieldsWritten map and the old values for this
	 * field and the object.
	 * 
	 * @see de.pritelix.cs.st.adabu2.eval.models.StateKeepingTraceFileReader#processFieldWrite(java.lang.Integer,
	 *      org.softevo.util.asm.FieldIdentifier, java.lang.Integer,
	 *      de.pritelix.cs.st.adabu2.eval.models.Value)
	 */
	@Override
	protected void processFieldWrite(final Integer threadId, final FieldIdentifier identifier,
			final Integer objectId, final Value value) {
		// Only fields that are not complex-typed get their old value rescued on this path;
		// handleFieldWriteObjectEvent rescues before its own superclass call.
		if (!identifier.isComplexType()) {
			rescueOldValue(threadId, identifier, objectId);
		}
		super.processFieldWrite(threadId, identifier, objectId, value);
		final HashMap<ObjectField, Value> fieldsWritten = getOrCreateStack(threadId,
				threadIdToFieldsWrittenMap).peek();
		addToMap(fieldsWritten, objectId, identifier, value, true);
	}

	/**
	 * @param threadId
	 *            The thread where the change happend.
	 * @param identifier
	 *            The field identifier of the field that was changed.
	 * @param objectId
	 *            The objectId of the object that was changed.
	 */
	private void rescueOldValue(final Integer threadId, final FieldIdentifier identifier,
			final Integer objectId) {
		// Objects without a state get no old value, so a later write to them always counts as a
		// change in calculateChangedObjects.
		final ObjectState state = getObjectState(objectId);

		if (state != null) {
			final Value oldValue = state.getValue(identifier);
			final ObjectField field = new ObjectField(objectId, identifier);

			// Assumes handleMethodStartEvent already pushed an old-value map for this thread; a
			// write with no open frame fails here.
			final HashMap<ObjectField, Value> oldValueMap = threadIdToOldValuesMap.get(threadId).peek();
			// Only the first old value per object field in the current method frame is kept, so it
			// is the value before the method's first write. Example: x is 3, the method writes 5
			// and then 3; the old value stays 3 and the field counts as unchanged.
			if (!oldValueMap.containsKey(field)) {
				oldValueMap.put(field, oldValue);
			}
		}

	}

	/**
	 * @param map
	 *            The map to which the field write or field read is recorded.
	 * @param objectId
	 *            The object's id.
	 * @param identifier
	 *            The field identifier.
	 * @param value
	 *            The value of the field.
	 */
	private void addToMap(final HashMap<ObjectField, Value> map, final Integer objectId,
			final FieldIdentifier identifier, final Value value, final boolean overwrite) {
		final ObjectField objectField = new ObjectField(objectId, identifier);
		// Reads keep the first value seen in the frame (overwrite false); writes keep the last
		// value (overwrite true).
		if (overwrite || !map.containsKey(objectField)) {
			map.put(objectField, value);
		}
	}

	/**
	 * Only objects for which this returns true get models and transitions.
	 */
	protected abstract boolean isInterestingObject(Integer objectId);

	/**
	 * @param type
	 *            A complex type.
	 * @return The class name (without the L and ; around).
	 */
	protected String getClassNameFromType(final MyType type) {
		assert type.isComplexType();
		// Strips the first and last character of the descriptor. Example: "Ljava/lang/String;"
		// becomes "java/lang/String".
		return type.getTypeString().substring(1, type.getTypeString().length() - 1);
	}

	private MethodInvocation getInvocation(final MethodIdentifier identifier,
			final CallStack callStack) {
		return new MethodInvocation(identifier, new HashSet<HeapPath>(), new HashSet<HeapPath>(),
				callStack);
	}

	/**
	 * Updates the {@link TransitiveObjectModel}s and the
	 * {@link TransitiveObjectState}s for the interesting objects in the
	 * changedObjects set.
	 * 
	 * @param activeMethod
	 *            The method whose invocation updates the object.
	 * @param changedObjects
	 *            The set of changed objects.
	 * @param identifier
	 *            The method identifier of the active method.
	 * @param callStack
	 *            The call stack of the active method.
	 */
	protected void updateModelsForObjects(final InvokedMethod activeMethod,
			final IntHashSet changedObjects, final MethodIdentifier identifier,
			final CallStack callStack) {
		// First iterate over the changed objects
		final MyIntIterator iterator = getCachedOrNewIterator();
		// Pooled iterators are rebound to a set through iterator(iterator) before each use and
		// must be returned when done. Nested loops each take their own iterator from the pool.
		changedObjects.iterator(iterator);
		while (iterator.hasNext()) {
			final Integer objectId = iterator.nextInt();
			if (isInterestingObject(objectId)) {
				final ObjectState state = getObjectState(objectId);
				if (state != null) {
					// We can not create a model for an array.
					if (state.isArray()) {
						logger.debug("Ignoring changes for object " + objectId
								+ " because it's an array.");
						continue;
					}
					final String className = getClassNameFromType(state.getType());
					TransitiveObjectModel model = objectIdToModelMap.get(objectId);
					// Now we do not yet have a model for this object and this
					// is not a constructor.
					if (model == null && !identifier.isConstructor()) {
						continue;
					}
					// Now we create a new model
					if (model == null) {
						model = new TransitiveObjectModel(className, objectId);
						objectIdToModelMap.put(objectId, model);
					}
					// Now we create the new object state
					final TransitiveObjectState newState = getDeepStateForObject(objectId);
					// We get the old state
					TransitiveObjectState oldState = objectIdToTransitiveStateMap.get(objectId);
					// The first transition of a new model starts from an empty state that serves
					// as both starting and current state.
					if (oldState == null) {
						oldState = new TransitiveObjectState(objectId);
						model.setStartingState(oldState);
						model.setCurrentState(oldState);
					}
					// The clone keeps the push of activeMethod out of the thread's own call stack.
					final CallStack clonedStack = callStack.clone();
					clonedStack.push(activeMethod);
					final MethodInvocation invocation = getInvocation(identifier, clonedStack);
					// If this object was not the active object, we record a
					// path.
					if (!objectId.equals(activeMethod.getThisObjectId())) {
						final HeapPath path = getHeapPathForChangedObject(changedObjects, objectId,
								activeMethod.getThisObjectId());
						if (path != null) {
							invocation.setAccessedObjectPath(path);
						}
					}
					model.addTransition(oldState, newState, invocation);
					// Set the new object state as the current object state.
					objectIdToTransitiveStateMap.put(objectId, newState);
				}
			}
		}
		returnIteratorToPool(iterator);
		// First check whether there is a model for the active object
		// but the active object was not in the changedObjectsSet
		final int thisObjectId = activeMethod.getThisObjectId();
		if (isInterestingObject(thisObjectId)
				&& !changedObjects.contains(thisObjectId)) {
			final ObjectState objectState = getObjectState(thisObjectId);
			if (objectState != null) {
				final CallStack clonedStack = callStack.clone();
				clonedStack.push(activeMethod);
				final MethodInvocation invocation = getInvocation(identifier, clonedStack);
				TransitiveObjectModel model = objectIdToModelMap.get(thisObjectId);
				// As in the first pass, a missing model is only created when the ending method is
				// a constructor.
				if (model == null && activeMethod.getIdentifier().isConstructor()) {
					final String className = getClassNameFromType(objectState.getType());
					model = new TransitiveObjectModel(className,
							thisObjectId);
					final TransitiveObjectState startingState = new TransitiveObjectState(
							thisObjectId);
					model.setStartingState(startingState);
					model.setCurrentState(startingState);
					objectIdToModelMap.put(thisObjectId, model);
				}
				if (model != null) {
					model.addTransition(model.getCurrentState(), model
							.getCurrentState(), invocation);
				}
			}
		}
	}

	/**
	 * This method adds HeapPaths from the fromObject to the toObject, if
	 * possible within the remaining heapLength.
	 * 
	 * @param fromObjectId
	 *            The objectId of the from object.
	 * @param pathStart
	 *            This is the path leading up to the fromObject.
	 * @param changedObjects
	 *            This is the list of objects that were changed and also
	 *            contained in the paths generated by this method.
	 * @param maxHeapLength
	 *            The remaining lenght for this heapPath.
	 * @param paths
	 *            This is a list of paths where the current paths should be
	 *            stored.
	 */
	protected void addPathsRecursively(final Integer fromObjectId, final HeapPath pathStart,
			final IntHashSet changedObjects, final Integer toObjectId, final int maxHeapLength,
			final List<HeapPath> paths) {
		final ObjectState objectState = getObjectState(fromObjectId);
		if (objectState != null) {
			final Set<FieldIdentifier> complexFields = objectState.getComplexFields();
			// The target check comes before the depth check, so reaching the target with zero
			// remaining length still yields a path.
			if (fromObjectId.equals(toObjectId)) {
				paths.add(pathStart);
			} else if (maxHeapLength > 0) {
				for (FieldIdentifier fieldIdentifier : complexFields) {
					final Value value = objectState.getValue(fieldIdentifier);
					// Only references into changed objects are followed, which limits the search
					// to the part of the graph that changed.
					if (!value.isNullReference()
							&& changedObjects.contains(value.getObjectId())) {
						final FieldAccess fieldAccess = new FieldAccess(null, objectState
								.getObjectId(), fieldIdentifier, false);
						// Each branch clones the path so that sibling branches do not share
						// appended elements.
						final HeapPath path = (HeapPath) pathStart.clone();
						path.appendElement(fieldAccess);
						addPathsRecursively(value.getObjectId(), path, changedObjects,
								toObjectId, maxHeapLength - 1, paths);
					}
				}
			}
		}
	}

	/**
	 * @param changedObjects
	 *            The set of changed objects.
	 * @param fromObjectId
	 *            The objectId of the object where to start.
	 * @param toObjectId
	 *            The objectId of the object where to stop.
	 * @return The best path leading from the startObject to the endObject. Best
	 *         means the smallest numbers of references the followed.
	 */
	protected HeapPath getHeapPathForChangedObject(final IntHashSet changedObjects,
			final Integer fromObjectId, final Integer toObjectId) {
		final List<HeapPath> paths = new Vector<HeapPath>();
		final ObjectState startObjectState = getObjectState(fromObjectId);
		// The start object must have a state; there is no null check here.
		final Set<FieldIdentifier> complexFields = startObjectState.getComplexFields();
		for (FieldIdentifier fieldIdentifier : complexFields) {
			final Value value = startObjectState.getValue(fieldIdentifier);
			if (!value.isNullReference()
					&& changedObjects.contains(value.getObjectId())) {
				final FieldAccess fieldAccess = new FieldAccess(null, startObjectState
						.getObjectId(), fieldIdentifier, false);
				final HeapPath path = new HeapPath(fieldAccess);
				// The first field access uses up one step of the limit. Example: with
				// maxHeapPathLength 3, paths contain at most 3 field accesses.
				addPathsRecursively(value.getObjectId(), path, changedObjects, toObjectId,
						maxHeapPathLength - 1, paths);
			}
		}
		// Sort the paths so that the shortest are first.
		Collections.sort(paths, new Comparator<HeapPath>() {
			public int compare(final HeapPath o1, final HeapPath o2) {
				// Shorter paths come first. Collections.sort is stable, so paths of equal length
				// keep their discovery order.
				return o1.size() - o2.size();
			}
		});
		if (!paths.isEmpty()) {
			return paths.get(0);
		}
		return null;
	}

	/**
	 * Returns the deep object state for an object.
	 * 
	 * @param objectId
	 *            The id of the object for which we want to get the state.
	 * @return The deep state of the object.
	 */
	protected TransitiveObjectState getDeepStateForObject(final Integer objectId) {

		final TransitiveObjectState newState = new TransitiveObjectState(objectId);
		final ObjectState state = getObjectState(objectId);
		// Root fields are added at full depth, and nested calls add fields until the depth reaches
		// 0. Example: with maxHeapPathLength 2, paths are at most 3 field accesses long.
		int heapDepth = maxHeapPathLength;
		if (state != null) {
			for (FieldIdentifier identifier : state.getFieldValues().keySet()) {
				final FieldAccess fieldAccess = new FieldAccess(null, objectId, identifier,
						false);
				final HeapPath path = new HeapPath(fieldAccess);
				final Value value = state.getValue(identifier);
				newState.setFieldValue(path, value);
				final MyType type = value.getType();
				if (heapDepth > 0 && (type.isComplexType() || type.isArrayType())) {
					final Integer recursiveObjectId = value.getObjectId();
					addStateRecursively(newState, recursiveObjectId, path, heapDepth - 1);
				}
			}
			return newState;
		}
		return newState;
	}

	/**
	 * Add all objects within heapDepth to the newState.
	 * 
	 * @param newState
	 *            This is the state, to which we add our objects.
	 * @param objectId
	 *            The id of the first to add.
	 * @param pathStart
	 *            The beginning of the paths to this object.
	 * @param heapDepth
	 *            The depth of the heap up to where we go.
	 */
	protected void addStateRecursively(final TransitiveObjectState newState,
			final Integer objectId, final HeapPath pathStart, final int heapDepth) {
		final ObjectState state = getObjectState(objectId);
		if (state != null) {
			for (final FieldIdentifier identifier : state.getFieldValues().keySet()) {
				final FieldAccess fieldAccess = new FieldAccess(null, objectId, identifier,
						false);
				// Cloned for each field so that paths for sibling fields stay independent.
				final HeapPath path = (HeapPath) pathStart.clone();
				path.appendElement(fieldAccess);
				final Value value = state.getValue(identifier);
				newState.setFieldValue(path, value);
				final MyType type = value.getType();
				if (heapDepth > 0 && (type.isComplexType() || type.isArrayType())) {
					final Integer recursiveObjectId = value.getObjectId();
					addStateRecursively(newState, recursiveObjectId, path, heapDepth - 1);
				}
			}
		}

	}

	@Override
	protected void handleMethodEndEvent(final Integer threadId,
			final MethodIdentifier identifier) {
		if (identifier.getMethodName().equals("close")
				&& identifier.getClassName().indexOf("EmbedResultSet") != -1) {
			getOrCreateMethodStackForThread(threadId);
		}
		final InvokedMethod activeMethod = getActiveMethod(threadId);
		final CallStack callStack = getOrCreateMethodStackForThread(threadId);
		// Pairs with the push in handleMethodStartEvent; every end event on a thread must match an
		// earlier start, or the pops throw EmptyStackException.
		final HashMap<Integer, Value> parameters = threadIdToParameterSetStackMap.get(threadId)
				.peek();
		// Removing the returned value means it cannot be reported again at a later method end on
		// this thread.
		final Value returnedValue = threadIdToReturnedValueMap.remove(threadId);
		final IntHashSet visibleObjects = getVisibleObjects(parameters, returnedValue);
		final IntHashSet createdObjects = threadIdToCreatedObjectStackMap.get(threadId).pop();
		super.handleMethodEndEvent(threadId, identifier);
		final HashMap<ObjectField, Value> fieldsRead = threadIdToFieldsReadMap.get(threadId).pop();
		final HashMap<ObjectField, Value> fieldsWritten = threadIdToFieldsWrittenMap.get(threadId)
				.pop();
		final HashMap<ObjectField, Value> oldValues = threadIdToOldValuesMap.get(threadId).pop();
		// Here we calculate the changed objects
		final IntHashSet changedObjects = calculateChangedObjects(fieldsWritten, oldValues);
		// We do now know whether to update the model. If we are in a finalizer
		// method, we
		// can not do anything.
		if (!isFinalizerMethodActive(threadId)) {
			updateModelsForObjects(activeMethod, changedObjects, identifier, callStack);
		} else {
			logger.debug("Ignoring the call to " + identifier
					+ " because a finalizer is active.");
		}
		// We clean up.
		cleanUp(visibleObjects, createdObjects);
		// We return the data structures to the pool of cached objects.
		returnMapToPool(fieldsRead);
		returnMapToPool(fieldsWritten);
		returnMapToPool(oldValues);
		returnSetToPool(createdObjects);
		returnSetToPool(visibleObjects);
		returnSetToPool(changedObjects);
		if (isFinalizerMethod(identifier)) {
			getOrCreateFinalizerStackForThread(threadId).pop();
		}
	}

	/**
	 * This method checks whether any finalizer method is currently active on
	 * the given thread.
	 * 
	 * @param threadId
	 *            The thread for which to check whether a finalizer is active.
	 * @return True if a finalizer is active, false otherwise.
	 */
	protected boolean isFinalizerMethodActive(final Integer threadId) {
		if (getOrCreateFinalizerStackForThread(threadId).size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @param identifier
	 *            The method identifier to check.
	 * @return True, if the method identifier belongs to a method that is a
	 *         finalizer. False, if the method is no finalizer or if the pattern
	 *         for indentifying a finalizer is not set.
	 */
	protected boolean isFinalizerMethod(final MethodIdentifier identifier) {
		if (finalizerMethodPattern == null) {
			return false;
		} else {
			// matches() needs the whole identifier string to match the pattern, not just a part of
			// it.
			final Matcher matcher = finalizerMethodPattern.matcher(identifier.toString());
			return matcher.matches();
		}
	}

	/**
	 * The changed object set contains all objects whose state was changed
	 * directly by the method call or indirectly through a local field or a (for
	 * example) through modification of an object connected by a local field.
	 * 
	 * @param fieldsWritten
	 *            All fields written.
	 * @param oldValues
	 *            All old values.
	 * @return Those objects whose state was changed.
	 */
	protected IntHashSet calculateChangedObjects(final HashMap<ObjectField, Value> fieldsWritten,
			final HashMap<ObjectField, Value> oldValues) {
		final IntHashSet changedObjects = getCachedOrNewSet();
		for (ObjectField field : fieldsWritten.keySet()) {
			final Value newValue = fieldsWritten.get(field);
			final Value oldValue = oldValues.get(field);
			// A missing old value counts as a change; otherwise new and old data are compared, so
			// writing back the original value is not a change.
			if (oldValue == null || !newValue.getData().equals(oldValue.getData())) {
				changedObjects.add(field.getObjectId());
			}
		}
		// The result holds the directly changed objects plus every object that references one of
		// them within maxHeapPathLength levels.
		final IntHashSet result = getCachedOrNewSet();
		addAll(changedObjects, result);
		final MyIntIterator iterator = getCachedOrNewIterator();
		changedObjects.iterator(iterator);
		while (iterator.hasNext()) {
			final int objectId = iterator.nextInt();
			final IntHashSet referencingObjects = getReferencingObjects(objectId, maxHeapPathLength);
			addAll(referencingObjects, result);
			returnSetToPool(referencingObjects);
		}
		returnIteratorToPool(iterator);
		returnSetToPool(changedObjects);
		return result;
	}

	/**
	 * @param from
	 *            The set from which to get all integers.
	 * @param to
	 *            The set to which to add all integers.
	 */
	protected void addAll(final IntHashSet from, final IntHashSet to) {
		final MyIntIterator iterator = getCachedOrNewIterator();
		from.iterator(iterator);
		while (iterator.hasNext()) {
			to.add(iterator.nextInt());
		}
		returnIteratorToPool(iterator);
	}

	/**
	 * @param objectId
	 *            The objectId for which to get references.
	 * @param heapDepth
	 *            The number of reference levels to follow.
	 * @return All objects referencing the given object, directly or indirectly
	 *         within heapDepth levels.
	 */
	protected IntHashSet getReferencingObjects(final Integer objectId, final int heapDepth) {
		final IntHashSet changedObjects = getCachedOrNewSet();

		final IntHashSet referencingObjects = objectIdToReferencedByMap.get(objectId);
		if (referencingObjects != null) {
			final MyIntIterator iterator = getCachedOrNewIterator();
			referencingObjects.iterator(iterator);
			while (iterator.hasNext()) {
				final int referencingObjectId = iterator.nextInt();
				changedObjects.add(referencingObjectId);
				// Depth 1 collects only direct referrers. With depth 2, referrers of referrers are
				// also added. Only the depth bounds the recursion on reference cycles.
				if (heapDepth > 1) {
					final IntHashSet recursiveReferencingObjects = getReferencingObjects(referencingObjectId,
							heapDepth - 1);
					addAll(recursiveReferencingObjects, changedObjects);
					returnSetToPool(recursiveReferencingObjects);
				}
			}
			returnIteratorToPool(iterator);
			return changedObjects;
		} else {
			return changedObjects;
		}
	}

	/**
	 * This method removes objects which were created in the current method from
	 * the object map, if they are not visible to the caller.
	 * 
	 * @param visibleObjects
	 *            These are the objects that are also visible to the caller of
	 *            the method. They will not be removed.
	 */
	protected void cleanUp(final IntHashSet visibleObjects, final IntHashSet createdObjects) {
		final IntIterator iterator = createdObjects.iterator();
		while (iterator.hasNext()) {
			final int createdObjectId = iterator.nextInt();
			// Only objects created in this frame and not visible to the caller are removed.
			if (!visibleObjects.contains(createdObjectId)) {
				removeObject(createdObjectId);
			}
		}
	}

	/**
	 * This method returns the set of visible objects. Visible objects are all
	 * array and complex parameter objects and their recursive fields and array
	 * entries.
	 * 
	 * All static fields and their recursive fields and array entries must also
	 * be returned.
	 * 
	 * @param parameters
	 *            The parameter values (the ones that are not primitive).
	 * @param returnedValue
	 *            The returned value of the method (or null if there is no
	 *            value).
	 * @return The set of the visible objects in this method.
	 */
	protected IntHashSet getVisibleObjects(final HashMap<Integer, Value> parameters,
			final Value returnedValue) {
		final IntHashSet result = getCachedOrNewSet();
		for (Integer index : parameters.keySet()) {
			final Value parameterValue = parameters.get(index);
			if (parameterValue.getType().isArrayType() || parameterValue.getType().isComplexType()) {
				result.add(parameterValue.getObjectId());
				addReferencedObjectsToSet(parameterValue.getObjectId(), result);
			}
		}
		if (returnedValue != null) {
			final MyType valueType = returnedValue.getType();
			if (valueType.isComplexType() || valueType.isArrayType()) {
				final int returnedObjectId = returnedValue.getObjectId();
				// A returned object already reached through a parameter is not walked again.
				if (!result.contains(returnedObjectId)) {
					result.add(returnedObjectId);
					addReferencedObjectsToSet(returnedObjectId, result);
				}
			}
		}
		// For the static objects.
		result.add(ID_STATIC);
		addReferencedObjectsToSet(ID_STATIC, result);
		return result;
	}

	@Override
	protected void handleMethodStartEvent(final Integer threadId,
			final MethodIdentifier identifier, final int thisObjectId) {
		super.handleMethodStartEvent(threadId, identifier, thisObjectId);
		// The finalizer is pushed at method start, so every event nested inside it is ignored
		// until its matching end.
		if (isFinalizerMethod(identifier)) {
			getOrCreateFinalizerStackForThread(threadId).push(identifier);
		}
		getOrCreateStack(threadId, this.threadIdToFieldsReadMap).push(
				getCachedOrNewMap());
		getOrCreateStack(threadId, this.threadIdToFieldsWrittenMap)
				.push(getCachedOrNewMap());
		getOrCreateStack(threadId, this.threadIdToOldValuesMap).push(
				getCachedOrNewMap());
		// handleObjectCreatedEvent and handleArrayCreatedEvent peek this stack, so a creation
		// event before any method start on the thread fails.
		getOrCreateObjectStackMapForThread(threadId).push(getCachedOrNewSet());
	}

	/**
	 * @param threadId
	 *            The threadId for which to get the required stack.
	 * @param map
	 *            The map in which to look for the stack.
	 * @return The stack of the given thread in the given map. If there is no
	 *         such stack, we make one and add it to the map.
	 */
	private Stack<HashMap<ObjectField, Value>> getOrCreateStack(final Integer threadId,
			final HashMap<Integer, Stack<HashMap<ObjectField, Value>>> map) {
		Stack<HashMap<ObjectField, Value>> stack = map.get(threadId);
		if (stack == null) {
			stack = new Stack<HashMap<ObjectField, Value>>();
			map.put(threadId, stack);
		}
		return stack;
	}

	@Override
	protected void handleArrayCreatedEvent(final Integer threadId, final int newArrayId,
			final String typeDesc) {
		super.handleArrayCreatedEvent(threadId, newArrayId, typeDesc);
		threadIdToCreatedObjectStackMap.get(threadId).peek().add(newArrayId);
	}

	@Override
	protected void handleObjectCreatedEvent(final Integer threadId, final Integer newObjectId,
			final String className, final int newSiteId) {
		super.handleObjectCreatedEvent(threadId, newObjectId, className, newSiteId);
		threadIdToCreatedObjectStackMap.get(threadId).peek().add(newObjectId);
	}

	/**
	 * @param threadId
	 *            The threadId for which to get the required map.
	 * @return The stack of created objects for the required thread. If we do
	 *         not yet have a stack for the current thread, we create one.
	 */
	protected Stack<IntHashSet> getOrCreateObjectStackMapForThread(final Integer threadId) {
		Stack<IntHashSet> result = threadIdToCreatedObjectStackMap.get(threadId);
		if (result == null) {
			result = new Stack<IntHashSet>();
			threadIdToCreatedObjectStackMap.put(threadId, result);
		}
		return result;
	}

	/**
	 * This method returns the map to the pool for reuse, so that we do not have
	 * to create new maps all over again.
	 * 
	 * @param map
	 *            The map to empty and return to the pool for reuse.
	 */
	private void returnMapToPool(final HashMap<ObjectField, Value> map) {
		// Maps are cleared before pooling, so a reused map starts empty.
		map.clear();
		fieldMapPool.addObject(map);
	}

	/**
	 * @return A map that has either been used earlier and reused or has been
	 *         newly created.
	 */
	private HashMap<ObjectField, Value> getCachedOrNewMap() {
		if (fieldMapPool.size() > 0) {
			return fieldMapPool.getObject();
		} else {
			return new HashMap<ObjectField, Value>(20);
		}
	}

	/**
	 * This method returns the set to the pool for reuse, so that we do not have
	 * to create new set all over again.
	 * 
	 * @param set
	 *            The set to empty and return to the pool for reuse.
	 */
	private void returnSetToPool(final IntHashSet set) {
		set.clear();
		intHashSetPool.addObject(set);
	}

	/**
	 * @return A set that has either been used earlier and reused or has been
	 *         newly created.
	 */
	private IntHashSet getCachedOrNewSet() {
		if (intHashSetPool.size() > 0) {
			return intHashSetPool.getObject();
		} else {
			return new IntHashSet(20);
		}
	}

	/**
	 * This method returns the iterator to the pool for reuse, so that we do not
	 * have to create new iterators all over again.
	 * 
	 * @param iterator
	 *            The iterator to return to the pool for reuse.
	 */
	private void returnIteratorToPool(final MyIntIterator iterator) {
		// The iterator is not reset here; callers rebind it with set.iterator(iterator) after
		// taking it from the pool.
		iteratorPool.addObject(iterator);
	}

	/**
	 * @return A iterator that has either been used earlier and reused or has
	 *         been newly created.
	 */
	private MyIntIterator getCachedOrNewIterator() {
		if (iteratorPool.size() > 0) {
			return iteratorPool.getObject();
		} else {
			// An empty set only supplies an iterator instance. The cast relies on
			// IntHashSet.iterator() returning a MyIntIterator.
			return (MyIntIterator) new IntHashSet().iterator();
		}
	}

	public List<TransitiveObjectModel> getModels() {
		// Returns a copy, so callers cannot change the model map through the list.
		return new Vector<TransitiveObjectModel>(objectIdToModelMap.values());
	}

	public void setFinalizerMethodPattern(final Pattern finalizerMethodPattern) {
		this.finalizerMethodPattern = finalizerMethodPattern;
	}

	public Pattern getFinalizerMethodPattern() {
		return finalizerMethodPattern;
	}

	public Stack<MethodIdentifier> getOrCreateFinalizerStackForThread(final Integer threadId) {
		Stack<MethodIdentifier> stack = threadIdToFinalizerMethodStackMap.get(threadId);
		if (stack == null) {
			stack = new Stack<MethodIdentifier>();
			threadIdToFinalizerMethodStackMap.put(threadId, stack);
		}
		return stack;
	}

}
