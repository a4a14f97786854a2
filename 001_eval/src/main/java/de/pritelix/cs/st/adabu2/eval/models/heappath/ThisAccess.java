package de.pritelix.cs.st.adabu2.eval.models.heappath;

import org.softevo.util.asm.MethodIdentifier;

/**
 * Start of a path at the receiver of a method: parameter 0.
 */
public class ThisAccess extends ParameterAccess {

    private static final long serialVersionUID = 1L;

    public ThisAccess(AbstractHeapPathElement next, MethodIdentifier method, int objectId) {
        super(next, method, 0, objectId);
    }

    @Override
    public String toString() {
        return "this";
    }
}
