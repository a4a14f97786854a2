package de.pritelix.cs.st.adabu2.eval.models;

import java.io.Serializable;

/**
 * What the reader knows about an object id: a traced object, an untraced one, or null.
 */
public abstract class State implements Serializable {

    private static final long serialVersionUID = 1L;

    protected final int objectId;

    protected State(int objectId) {
        this.objectId = objectId;
    }

    public int getObjectId() {
        return objectId;
    }
}
