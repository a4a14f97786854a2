/*
 * Names one field of one object by object id and field identifier. Equality and hash code use
 * both, so instances can key sets and maps, and ObjectFieldValue bases its own equality on this.
 */
package de.pritelix.cs.st.adabu2.hoare;

import org.softevo.util.asm.FieldIdentifier;
import org.softevo.util.collections.Util;

/**
 * A field of one object: the object id (-2 for static fields) and the field.
 */
public class ObjectField {

    private Integer objectId;

    private FieldIdentifier identifier;

    public ObjectField(final Integer objectId, final FieldIdentifier identifier) {
        this.objectId = objectId;
        this.identifier = identifier;
    }

    public Integer getObjectId() {
        return objectId;
    }

    public FieldIdentifier getIdentifier() {
        return identifier;
    }

    @Override
    public boolean equals(final Object object) {
        if (!(object instanceof ObjectField)) {
            return false;
        }
        ObjectField other = (ObjectField) object;
        // Integer ids are compared with equals, not ==, so equal ids match even outside the
        // small-value cache; a null id or identifier throws here.
        return objectId.equals(other.objectId) && identifier.equals(other.identifier);
    }

    @Override
    public int hashCode() {
        return Util.updateHash(objectId.hashCode(), identifier.hashCode());
    }

    @Override
    public String toString() {
        return objectId + "." + identifier.getFieldName();
    }
}
