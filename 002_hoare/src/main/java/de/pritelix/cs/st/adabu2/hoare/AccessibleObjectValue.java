/*
 * Pairs a heap path with a value. Equality and hash code combine both, so a set can hold the same
 * path twice with different values. HoareTripleCalculator turns a set of these read pairs into a
 * path-to-value map.
 */
package de.pritelix.cs.st.adabu2.hoare;

import de.pritelix.cs.st.adabu2.eval.models.Value;
import de.pritelix.cs.st.adabu2.eval.models.heappath.HeapPath;

import org.softevo.util.collections.Util;

/**
 * A value together with the heap path through which a method can reach it.
 */
public class AccessibleObjectValue {

    private HeapPath path;

    private Value value;

    /**
     * Neither argument may be null: equals, hashCode and toString dereference both.
     */
    public AccessibleObjectValue(final HeapPath path, final Value value) {
        this.path = path;
        this.value = value;
    }

    public HeapPath getPath() {
        return path;
    }

    public Value getValue() {
        return value;
    }

    @Override
    public boolean equals(final Object object) {
        if (!(object instanceof AccessibleObjectValue)) {
            return false;
        }
        AccessibleObjectValue other = (AccessibleObjectValue) object;
        return path.equals(other.path) && value.equals(other.value);
    }

    @Override
    public int hashCode() {
        return Util.updateHash(path.hashCode(), value.hashCode());
    }

    @Override
    public String toString() {
        return path + "=" + value;
    }
}
