package de.pritelix.cs.st.adabu2.transmodels.abstraction;

import de.pritelix.cs.st.adabu2.eval.models.Value;
import de.pritelix.cs.st.adabu2.eval.models.heappath.FieldAccess;
import de.pritelix.cs.st.adabu2.eval.models.heappath.HeapPath;
import de.pritelix.cs.st.adabu2.transmodels.MethodInvocationSet;
import de.pritelix.cs.st.adabu2.transmodels.TransitiveObjectModel;
import de.pritelix.cs.st.adabu2.transmodels.TransitiveObjectState;

import java.util.HashSet;

import org.softevo.util.asm.FieldIdentifier;
import org.softevo.util.datastructures.GraphNode;

/**
 * This state abstracter adds values for fields to object states, if there is
 * no value contained for a field. A default value corresponding to the
 * declaration type of the field is set. The starting state is left unchanged.
 * 
 */
public class MissingFieldsAdder extends StateAbstracter {

	/**
	 * These are the heap paths that can be found directly in object states.
	 */
	private HashSet<HeapPath> objectFieldPaths;

	public MissingFieldsAdder(final TransitiveObjectModel model) {
		super(model);

	}

	/**
	 * The starting state is returned unchanged. Every other state is cloned, and each direct field
	 * it lacks is added with the default value for its declared type. Values already present are
	 * never overwritten.
	 */
	@Override
	protected TransitiveObjectState getAbstractState(
			final TransitiveObjectState oldState) {
		if (oldState.equals(this.model.getStartingState())) {
			return oldState;
		} else {
			TransitiveObjectState newState = (TransitiveObjectState) oldState.clone();
			for (HeapPath path : this.objectFieldPaths) {
				// This relies on prepare() keeping only one-element paths, so the start is the field
				// access.
				FieldAccess fieldAccess = (FieldAccess) path.getStart();
				FieldIdentifier fieldIdentifier = fieldAccess
						.getFieldIdentifier();
				if (!newState.containsValueForPath(path)) {
					Value defaultValue = de.pritelix.cs.st.adabu2.eval.models.abstraction.MissingFieldsAdder
							.getDefaultValueForField(fieldIdentifier);
					newState.setFieldValue(path, defaultValue);
				}
			}
			return newState;
		}
	}

	@Override
	protected void prepare() {
		// Collects direct-field paths from every node of the model. This must run before
		// getAbstractState, and createAbstractModel ensures that order.
		this.objectFieldPaths = new HashSet<HeapPath>();
		for (GraphNode<TransitiveObjectState, MethodInvocationSet> node : this.model
				.getModel().getNodes()) {
			TransitiveObjectState objectState = node.getData();
			for (HeapPath path : objectState.getFieldValues().keySet()) {
				if (path.size() == 1) {
					this.objectFieldPaths.add(path);
				}
			}
		}

	}

}
