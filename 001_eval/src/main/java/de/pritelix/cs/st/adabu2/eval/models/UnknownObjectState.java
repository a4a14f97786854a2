package de.pritelix.cs.st.adabu2.eval.models;

/**
 * State of an object whose creation was not traced.
 */
public class UnknownObjectState extends State {

    private static final long serialVersionUID = 1L;

    public UnknownObjectState(Integer objectId) {
        super(objectId);
    }

    @Override
    public String toString() {
        return "unknown object " + objectId;
    }
}
