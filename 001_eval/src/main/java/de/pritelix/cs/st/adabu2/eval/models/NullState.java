package de.pritelix.cs.st.adabu2.eval.models;

/**
 * State of the null reference (id -3).
 */
public class NullState extends State {

    private static final long serialVersionUID = 1L;

    public static final NullState NULL = new NullState();

    private NullState() {
        super(-3);
    }

    @Override
    public String toString() {
        return "null";
    }
}
