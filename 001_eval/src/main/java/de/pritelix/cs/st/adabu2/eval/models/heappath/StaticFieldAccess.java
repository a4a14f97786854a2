package de.pritelix.cs.st.adabu2.eval.models.heappath;

/**
 * Start of a path at a static field, which the next element names.
 */
public class StaticFieldAccess extends AbstractHeapPathElement {

    private static final long serialVersionUID = 1L;

    public StaticFieldAccess(AbstractHeapPathElement next) {
        super(next);
    }

    @Override
    public String toString() {
        return "static";
    }
}
