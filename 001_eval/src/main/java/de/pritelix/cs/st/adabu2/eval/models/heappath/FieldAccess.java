package de.pritelix.cs.st.adabu2.eval.models.heappath;

import org.softevo.util.asm.FieldIdentifier;

/**
 * Access to a field of the object reached so far (or to a static field).
 */
public class FieldAccess extends AbstractHeapPathElement {

    private static final long serialVersionUID = 1L;

    private final int objectId;

    private final FieldIdentifier fieldIdentifier;

    private final boolean ownerIsArray;

    public FieldAccess(AbstractHeapPathElement next, int objectId, FieldIdentifier fieldIdentifier,
            boolean ownerIsArray) {
        super(next);
        this.objectId = objectId;
        this.fieldIdentifier = fieldIdentifier;
        this.ownerIsArray = ownerIsArray;
    }

    public FieldIdentifier getFieldIdentifier() {
        return fieldIdentifier;
    }

    /**
     * @return the id of the object that owns the field
     */
    public int getObjectId() {
        return objectId;
    }

    @Override
    String getKey() {
        return fieldIdentifier.toString();
    }

    @Override
    public String toString() {
        return fieldIdentifier.getFieldName();
    }
}
