/*
 * Marks a path that begins at one parameter of a method and records the method and the object id
 * seen there. Its key is only param plus the index, so HeapPath equality ignores which method or
 * object it came from.
 */
package de.pritelix.cs.st.adabu2.eval.models.heappath;

import org.softevo.util.asm.MethodIdentifier;

/**
 * Start of a path at a parameter of a method; index 0 is the receiver of instance methods.
 */
public class ParameterAccess extends AbstractHeapPathElement {

    private static final long serialVersionUID = 1L;

    private final MethodIdentifier method;

    private final int parameterIndex;

    private final int objectId;

    public ParameterAccess(AbstractHeapPathElement next, MethodIdentifier method, int parameterIndex, int objectId) {
        super(next);
        this.method = method;
        this.parameterIndex = parameterIndex;
        this.objectId = objectId;
    }

    public int getParameterIndex() {
        return parameterIndex;
    }

    public MethodIdentifier getMethod() {
        return method;
    }

    public int getObjectId() {
        return objectId;
    }

    @Override
    public String toString() {
        return "param" + parameterIndex;
    }
}
