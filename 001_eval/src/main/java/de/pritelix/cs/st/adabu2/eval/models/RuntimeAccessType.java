/*
 * Wraps a description string that alone decides equality and hash, so two instances built from the
 * same text are the same key in the map of a VisibleObjectSet; toString gives the text back.
 */
package de.pritelix.cs.st.adabu2.eval.models;

import java.io.Serializable;

/**
 * How a visible object was reached at run time, e.g. "parameter 1 of a/b/C.m(I)V".
 */
public class RuntimeAccessType implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String description;

    public RuntimeAccessType(String description) {
        this.description = description;
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof RuntimeAccessType && ((RuntimeAccessType) object).description.equals(description);
    }

    @Override
    public int hashCode() {
        return description.hashCode();
    }

    @Override
    public String toString() {
        return description;
    }
}
