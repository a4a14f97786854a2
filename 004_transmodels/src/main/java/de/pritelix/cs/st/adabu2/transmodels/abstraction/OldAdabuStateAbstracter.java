/*
 * Replaces each field value of a state with the abstract value given by getAbstractValue of the
 * eval models OldAdabuStateAbstracter. Nodes whose results are equal are then joined by
 * StateAbstracter. prepare does nothing because each value is abstracted on its own.
 */
package de.pritelix.cs.st.adabu2.transmodels.abstraction;

import de.pritelix.cs.st.adabu2.eval.models.heappath.HeapPath;
import de.pritelix.cs.st.adabu2.transmodels.TransitiveObjectModel;
import de.pritelix.cs.st.adabu2.transmodels.TransitiveObjectState;

/**
 * This abstracter replaces each field value by the abstract value computed by
 * the old Adabu state abstraction.
 * 
 */
public class OldAdabuStateAbstracter extends StateAbstracter {

	public OldAdabuStateAbstracter(final TransitiveObjectModel model) {
		super(model);

	}

	@Override
	protected TransitiveObjectState getAbstractState(
			final TransitiveObjectState oldState) {
		return abstractState(oldState);
	}

	/**
	 * Builds a new state from the object id and temporal order number instead of cloning, then
	 * sets one abstracted value per heap path of the old state.
	 */
	public static TransitiveObjectState abstractState(
			final TransitiveObjectState oldState) {
		TransitiveObjectState result = new TransitiveObjectState(oldState
				.getObjectId(), oldState.getTemporalOrderNumber());
		for (HeapPath path : oldState.getFieldValues().keySet()) {
			result
					.setFieldValue(
							path,
							de.pritelix.cs.st.adabu2.eval.models.abstraction.OldAdabuStateAbstracter
									.getAbstractValue(oldState.getFieldValues()
											.get(path)));
		}
		return result;
	}

	@Override
	protected void prepare() {
	}
}
