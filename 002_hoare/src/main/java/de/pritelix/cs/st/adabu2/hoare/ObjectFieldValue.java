package de.pritelix.cs.st.adabu2.hoare;

import de.pritelix.cs.st.adabu2.eval.models.Value;

/**
 * The value of a field of one object. Equality and hash code depend on the
 * field alone, so a set holds at most one value per field: the reader
 * removes and adds an instance to keep the latest write.
 */
public class ObjectFieldValue {

    private ObjectField field;

    private Value value;

    public ObjectFieldValue(final ObjectField field, final Value value) {
        this.field = field;
        this.value = value;
    }

    public ObjectField getField() {
        return field;
    }

    public Value getValue() {
        return value;
    }

    @Override
    public boolean equals(final Object object) {
        return object instanceof ObjectFieldValue
                && field.equals(((ObjectFieldValue) object).field);
    }

    @Override
    public int hashCode() {
        return field.hashCode();
    }

    @Override
    public String toString() {
        return field + "=" + value;
    }
}
