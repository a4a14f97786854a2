package de.pritelix.cs.st.adabu2.eval.models.abstraction;

import de.pritelix.cs.st.adabu2.eval.models.ObjectState;

/**
 * Standalone form of the per-state abstraction step, for callers that need only the state mapping.
 */
public interface IStateAbstracter {

    /**
     * Abstract the given object state.
     *
     * @param oldState
     *            The object state to abstract. The state must not be changed by
     *            this method.
     * @return An abstraction of the given object state, the original state must
     *         not be changed.
     */
    ObjectState getAbstractState(ObjectState oldState);

}
