package de.pritelix.cs.st.adabu2.eval.models;

import de.pritelix.cs.st.adabu2.eval.AbstractTraceFileReader;

import java.io.Serializable;

import org.softevo.util.asm.MyType;

/**
 * A typed value: a boxed primitive, or for references the object id (-3 for null). Values are
 * equal when type and data are.
 */
public class Value implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Object data;

    private final MyType type;

    public Value(Object data, String typeDescriptor) {
        this(data, new MyType(typeDescriptor));
    }

    public Value(Object data, MyType type) {
        this.data = data;
        this.type = type;
    }

    public MyType getType() {
        return type;
    }

    public Object getData() {
        return data;
    }

    public Integer getObjectId() {
        return (Integer) data;
    }

    /**
     * @return true if no data is known, as for a field filled in with its default
     */
    public boolean isNull() {
        return data == null;
    }

    /**
     * @return true if this is a reference to null as the trace gives it (id -3)
     */
    public boolean isNullReference() {
        return (type.isComplexType() || type.isArrayType()) && Integer.valueOf(AbstractTraceFileReader.ID_NULL).equals(data);
    }

    public Byte getDataAsByte() {
        return (Byte) data;
    }

    public Character getDataAsChar() {
        return (Character) data;
    }

    public Double getDataAsDouble() {
        return (Double) data;
    }

    public Float getDataAsFloat() {
        return (Float) data;
    }

    public Integer getDataAsInt() {
        return (Integer) data;
    }

    public Long getDataAsLong() {
        return (Long) data;
    }

    public Short getDataAsShort() {
        return (Short) data;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Value)) {
            return false;
        }
        Value other = (Value) object;
        return type.equals(other.type) && (data == null ? other.data == null : data.equals(other.data));
    }

    @Override
    public int hashCode() {
        return type.hashCode() * 31 + (data == null ? 0 : data.hashCode());
    }

    @Override
    public String toString() {
        return String.valueOf(data);
    }
}
