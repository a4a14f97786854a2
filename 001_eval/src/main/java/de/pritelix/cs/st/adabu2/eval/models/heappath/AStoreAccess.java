package de.pritelix.cs.st.adabu2.eval.models.heappath;

import org.softevo.util.asm.MethodIdentifier;

/**
 * Start of a path at an object a method stored in a local variable, told apart by its store site.
 */
public class AStoreAccess extends AbstractHeapPathElement {

    private static final long serialVersionUID = 1L;

    private final int thisObjectId;

    private final MethodIdentifier method;

    private final int storeSiteId;

    public AStoreAccess(AbstractHeapPathElement next, int thisObjectId, MethodIdentifier method, int storeSiteId) {
        super(next);
        this.thisObjectId = thisObjectId;
        this.method = method;
        this.storeSiteId = storeSiteId;
    }

    public int getThisObjectId() {
        return thisObjectId;
    }

    public MethodIdentifier getMethod() {
        return method;
    }

    @Override
    public String toString() {
        return "astore" + storeSiteId;
    }
}
