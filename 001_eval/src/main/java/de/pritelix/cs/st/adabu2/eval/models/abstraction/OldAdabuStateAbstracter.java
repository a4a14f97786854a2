/*
 * Reduces each field value of a state to a coarse class. References and arrays become either null
 * or non-null, numbers and chars become their sign as -1, 0 or 1, and booleans are kept.
 * abstractState builds a fresh ObjectState that keeps the old identity data and holds the
 * abstracted values. When the base class builds an abstract model, states whose fields differ only
 * in magnitude therefore produce the same abstract field values. The static methods can be used
 * without a model instance.
 */
package de.pritelix.cs.st.adabu2.eval.models.abstraction;

import de.pritelix.cs.st.adabu2.eval.AbstractTraceFileReader;
import de.pritelix.cs.st.adabu2.eval.models.ObjectModel;
import de.pritelix.cs.st.adabu2.eval.models.ObjectState;
import de.pritelix.cs.st.adabu2.eval.models.Value;

import org.softevo.util.asm.FieldIdentifier;

public class OldAdabuStateAbstracter extends StateAbstracter implements IStateAbstracter {

    public OldAdabuStateAbstracter(ObjectModel model) {
        super(model);
    }

    /**
     * Public, so callers holding an IStateAbstracter can use it directly, outside
     * createAbstractModel.
     */
    public ObjectState getAbstractState(ObjectState oldState) {

        return abstractState(oldState);
    }

    public static ObjectState abstractState(ObjectState oldState) {
        // Copies the id, creation site, type, creating method and array flag unchanged; only the
        // field values are abstracted.
        ObjectState result = new ObjectState(oldState.getObjectId(),
                oldState.getNewSiteId(), oldState.getType(),
                oldState.getMethodThatCreatedThisObject(),
                oldState.isArray());
        for (FieldIdentifier identifier : oldState.getFieldValues().keySet()) {
            result.setValue(identifier, getAbstractValue(oldState.getFieldValues()
                    .get(identifier)));
        }
        return result;

    }

    /**
     * For example, int 42 gives Integer 1, long -7 gives Long -1 and double 0.0 gives Double 0,
     * each keeping the original field type.
     */
    public static Value getAbstractValue(Value value) {
        if (value.getType().isComplexType() || value.getType().isArrayType()) {
            // Either kind of null leads to a Value holding AbstractTraceFileReader.ID_NULL, while
            // any other reference becomes 1 whatever object it names, so object identity is
            // dropped.
            if (value.isNull() || value.isNullReference()) {
                return new Value(Integer.valueOf(AbstractTraceFileReader.ID_NULL), value.getType());
            }

            return new Value(new Integer(1), value.getType());
        }
        // Booleans are returned as the same Value object, not as a copy.
        if (value.getType().isBooleanType()) {
            return value;
        } else if (value.getType().isByteType()) {
            Byte byteValue = value.getDataAsByte();
            if (byteValue > 0) {
                return new Value(new Byte((byte) 1), value.getType());
            } else if (byteValue < 0) {
                return new Value(new Byte((byte) -1), value.getType());
            } else {
                return new Value(new Byte((byte) 0), value.getType());
            }
        } else if (value.getType().isCharType()) {
            char charValue = value.getDataAsChar();
            if (charValue > 0) {
                return new Value(new Character((char) 1), value.getType());
            } else if (charValue < 0) {
                return new Value(new Character((char) -1),
                        value.getType());
            } else {
                return new Value(new Character((char) 0), value.getType());
            }
        } else if (value.getType().isDoubleType()) {
            Double doubleValue = value.getDataAsDouble();
            // NaN compares false in both tests and so falls through to 0.
            if (doubleValue > 0) {
                return new Value(new Double(1), value.getType());
            } else if (doubleValue < 0) {
                return new Value(new Double(-1), value.getType());
            } else {
                return new Value(new Double(0), value.getType());
            }
        } else if (value.getType().isFloatType()) {
            Float floatValue = value.getDataAsFloat();
            if (floatValue > 0) {
                return new Value(new Float(1), value.getType());
            } else if (floatValue < 0) {
                return new Value(new Float(-1), value.getType());
            } else {
                return new Value(new Float(0), value.getType());
            }
        } else if (value.getType().isIntegerType()) {
            Integer intValue = value.getDataAsInt();
            if (intValue > 0) {
                return new Value(new Integer(1), value.getType());
            } else if (intValue < 0) {
                return new Value(new Integer(-1), value.getType());
            } else {
                return new Value(new Integer(0), value.getType());
            }
        } else if (value.getType().isLongType()) {
            Long longValue = value.getDataAsLong();
            if (longValue > 0) {
                return new Value(new Long(1), value.getType());
            } else if (longValue < 0) {
                return new Value(new Long(-1), value.getType());
            } else {
                return new Value(new Long(0), value.getType());
            }
        } else if (value.getType().isShortType()) {
            Short shortValue = value.getDataAsShort();
            if (shortValue > 0) {
                return new Value(new Short((short) 1), value.getType());
            } else if (shortValue < 0) {
                return new Value(new Short((short) -1), value.getType());
            } else {
                return new Value(new Short((short) 0), value.getType());
            }
        } else {
            // With assertions disabled, an unmatched type reaches the return below and yields
            // null.
            assert false : "Illegal field type " + value.getType();
        }

        return null;
    }

    @Override
    protected void prepare() {
        // nothing to do.

    }

}
