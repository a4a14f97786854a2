/*
 * Keeps, for one traced object, the latest value of each field in a map that setValue overwrites
 * and removeField drops. Array slots use synthetic field identifiers built by
 * getIdentifierForIndex, and getComplexFields picks the reference-typed entries a caller can
 * follow to other objects. Because equals and hashCode rest on that mutable map alone, id, type
 * and creation site play no part, and clone is the way to keep one snapshot while the original
 * goes on changing.
 */
package de.pritelix.cs.st.adabu2.eval.models;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.softevo.util.asm.FieldIdentifier;
import org.softevo.util.asm.MethodIdentifier;
import org.softevo.util.asm.MyType;

/**
 * State of a traced object or array: the last value seen in each of its fields. Array elements
 * are fields named after their index. Two states are equal when their field values are.
 */
public class ObjectState extends State implements Cloneable {

    private static final long serialVersionUID = 1L;

    private final int newSiteId;

    private final MyType type;

    private final MethodIdentifier methodThatCreatedThisObject;

    private final boolean isArray;

    /**
     * Not final so that clone can replace it with a copy; getFieldValues returns this live map, so
     * writes through it change equality and hash.
     */
    private HashMap<FieldIdentifier, Value> fieldValues = new HashMap<FieldIdentifier, Value>();

    public ObjectState(int objectId, int newSiteId, MyType type, MethodIdentifier methodThatCreatedThisObject,
            boolean isArray) {
        super(objectId);
        this.newSiteId = newSiteId;
        this.type = type;
        this.methodThatCreatedThisObject = methodThatCreatedThisObject;
        this.isArray = isArray;
    }

    /**
     * The identifier of an array element, e.g. index 3 of an int array gives [I.[3] : I.
     */
    public static FieldIdentifier getIdentifierForIndex(int index, String elementType) {
        return new FieldIdentifier("[" + elementType, "[" + index + "]", elementType, false);
    }

    public FieldIdentifier getIdentifierForIndex(int index) {
        // Drops the leading bracket of the array's own descriptor: for type [La/b/C; index 3 gives
        // owner [La/b/C;, name [3] and type La/b/C;. Meant for array states only.
        return getIdentifierForIndex(index, type.getTypeString().substring(1));
    }

    public void setValue(FieldIdentifier identifier, Value value) {
        fieldValues.put(identifier, value);
    }

    public Value getValue(FieldIdentifier identifier) {
        return fieldValues.get(identifier);
    }

    public Map<FieldIdentifier, Value> getFieldValues() {
        return fieldValues;
    }

    public void removeField(FieldIdentifier identifier) {
        fieldValues.remove(identifier);
    }

    /**
     * @return the fields that hold references to objects or arrays
     */
    public Set<FieldIdentifier> getComplexFields() {
        Set<FieldIdentifier> result = new HashSet<FieldIdentifier>();
        for (FieldIdentifier identifier : fieldValues.keySet()) {
            // Array-typed fields count as well, since an array reference leads on to further
            // values just as an object reference does.
            if (identifier.isComplexType() || identifier.isArrayType()) {
                result.add(identifier);
            }
        }
        return result;
    }

    public boolean isArray() {
        return isArray;
    }

    public MyType getType() {
        return type;
    }

    public int getNewSiteId() {
        return newSiteId;
    }

    public MethodIdentifier getMethodThatCreatedThisObject() {
        return methodThatCreatedThisObject;
    }

    @SuppressWarnings("unchecked")
    @Override
    public ObjectState clone() {
        try {
            ObjectState clone = (ObjectState) super.clone();
            // super.clone shares the map, so it is copied here; the Value entries themselves stay
            // shared between both states.
            clone.fieldValues = (HashMap<FieldIdentifier, Value>) fieldValues.clone();
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof ObjectState && ((ObjectState) object).fieldValues.equals(fieldValues);
    }

    @Override
    public int hashCode() {
        return fieldValues.hashCode();
    }

    @Override
    public String toString() {
        return objectId + " " + fieldValues;
    }
}
