/*
 * One shared state stands for every null reference; the private constructor keeps NULL the only
 * instance, so callers may test for it with ==.
 */
package de.pritelix.cs.st.adabu2.eval.models;

import de.pritelix.cs.st.adabu2.eval.AbstractTraceFileReader;

/**
 * State of the null reference (id -3).
 */
public class NullState extends State {

    private static final long serialVersionUID = 1L;

    public static final NullState NULL = new NullState();

    private NullState() {
        super(AbstractTraceFileReader.ID_NULL);
    }

    @Override
    public String toString() {
        return "null";
    }
}
