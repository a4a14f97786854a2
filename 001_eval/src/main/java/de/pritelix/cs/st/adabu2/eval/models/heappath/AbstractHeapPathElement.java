package de.pritelix.cs.st.adabu2.eval.models.heappath;

import java.io.Serializable;

/**
 * One step of a HeapPath. Each element knows the next step of its path. Elements compare by their
 * kind and what they access, not by the object ids or methods they were recorded with.
 */
public abstract class AbstractHeapPathElement implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    AbstractHeapPathElement next;

    protected AbstractHeapPathElement(AbstractHeapPathElement next) {
        this.next = next;
    }

    public AbstractHeapPathElement next() {
        return next;
    }

    /**
     * @return a copy of this element alone, without its successors
     */
    AbstractHeapPathElement copyAlone() {
        try {
            AbstractHeapPathElement copy = (AbstractHeapPathElement) super.clone();
            copy.next = null;
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * @return the text that tells this element apart from others, used for equality and order
     */
    String getKey() {
        return toString();
    }
}
