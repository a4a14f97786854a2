/*
 * Drops from each state the fields whose value never differs between the model's nodes. prepare
 * scans every node's state and records in changingPaths each heap path seen with two different
 * values. getAbstractState clones a state and removes every path that was not recorded. A graph
 * with exactly two nodes is handled differently: the paths of the node at index 1 are all kept.
 * StateAbstracter runs prepare before any getAbstractState call.
 */
package de.pritelix.cs.st.adabu2.transmodels.abstraction;

import de.pritelix.cs.st.adabu2.eval.models.Value;
import de.pritelix.cs.st.adabu2.eval.models.heappath.HeapPath;
import de.pritelix.cs.st.adabu2.transmodels.MethodInvocationSet;
import de.pritelix.cs.st.adabu2.transmodels.TransitiveObjectModel;
import de.pritelix.cs.st.adabu2.transmodels.TransitiveObjectState;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.softevo.util.datastructures.Graph;
import org.softevo.util.datastructures.GraphNode;

public class NeverChangingFieldsRemover extends StateAbstracter {

	/**
	 * Heap paths that getAbstractState keeps; rebuilt by each prepare call.
	 */
	private HashSet<HeapPath> changingPaths;

	public NeverChangingFieldsRemover(final TransitiveObjectModel model) {
		super(model);
	}

	@Override
	protected TransitiveObjectState getAbstractState(
			final TransitiveObjectState oldState) {
		TransitiveObjectState newState = (TransitiveObjectState) oldState.clone();
		Map<HeapPath, Value> fieldValues = newState.getFieldValues();

		// Removal runs in a second loop, after the scan of fieldValues' key set has finished.
		HashSet<HeapPath> fieldsToDelete = new HashSet<HeapPath>();
		for (HeapPath path : fieldValues.keySet()) {
			if (!this.changingPaths.contains(path)) {
				fieldsToDelete.add(path);
			}
		}

		for (HeapPath pathToDelete : fieldsToDelete) {
			newState.removeField(pathToDelete);
		}
		return newState;
	}

	@Override
	protected void prepare() {
		this.changingPaths = new HashSet<HeapPath>();
		Graph<TransitiveObjectState, MethodInvocationSet> theModel = this.model
				.getModel();
		// Example: states A{x=1,y=2}, B{x=1,y=3}, C{x=1}; values stores the first seen value per
		// path, y then differs (2 vs 3) and is recorded, while x stays 1 and is removed; a path
		// found in only one state also counts as never changing.
		if (theModel.getNodes().size() != 2) {
			HashMap<HeapPath, Value> values = new HashMap<HeapPath, Value>();
			for (GraphNode<TransitiveObjectState, MethodInvocationSet> node : theModel
					.getNodes()) {
				TransitiveObjectState state = node.getData();
				Map<HeapPath, Value> stateValues = state.getFieldValues();
				for (HeapPath path : stateValues.keySet()) {
					// A path already recorded as changing needs no further comparison.
					if (!this.changingPaths.contains(path)) {
						if (values.containsKey(path)) {
							Value oldValue = values.get(path);
							Value newValue = stateValues.get(path);
							if (!oldValue.equals(newValue)) {
								this.changingPaths.add(path);
							}
						} else {
							values.put(path, stateValues.get(path));
						}
					}
				}
			}
		} else {
			// With two nodes, every path of the node at index 1 is kept whatever its value; a path
			// present only in the node at index 0 is removed.
			GraphNode<TransitiveObjectState, MethodInvocationSet> endNode = theModel
					.getNodes().get(1);
			Map<HeapPath, Value> values = endNode.getData().getFieldValues();
			this.changingPaths.addAll(values.keySet());
		}
	}

}
