/*
 * Marks a path that begins at a method's return value; its key is always return, so paths through
 * the return values of different methods compare equal.
 */
package de.pritelix.cs.st.adabu2.eval.models.heappath;

import org.softevo.util.asm.MethodIdentifier;

/**
 * Start of a path at the value a method returned.
 */
public class ReturnValueAccess extends AbstractHeapPathElement {

    private static final long serialVersionUID = 1L;

    private final int objectId;

    private final MethodIdentifier method;

    public ReturnValueAccess(AbstractHeapPathElement next, int objectId, MethodIdentifier method) {
        super(next);
        this.objectId = objectId;
        this.method = method;
    }

    public int getObjectId() {
        return objectId;
    }

    public MethodIdentifier getMethod() {
        return method;
    }

    @Override
    public String toString() {
        return "return";
    }
}
