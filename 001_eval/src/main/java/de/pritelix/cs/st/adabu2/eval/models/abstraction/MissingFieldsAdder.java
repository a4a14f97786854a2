/*
 * Fills in absent fields so that states of a model carry the whole given set of field identifiers.
 * createAbstractModel in the base class calls getAbstractState for each state, which clones the
 * state and adds every missing field with a default for its type. Fields already present keep
 * their recorded values. The defaults follow Java's defaults for uninitialised fields: null for
 * references and arrays, zero or false for primitives.
 */
package de.pritelix.cs.st.adabu2.eval.models.abstraction;

import de.pritelix.cs.st.adabu2.eval.models.ObjectModel;
import de.pritelix.cs.st.adabu2.eval.models.ObjectState;
import de.pritelix.cs.st.adabu2.eval.models.Value;

import java.util.HashSet;

import org.softevo.util.asm.FieldIdentifier;

public class MissingFieldsAdder extends StateAbstracter {

    private HashSet<FieldIdentifier> fieldIdentifiers;

    public MissingFieldsAdder(ObjectModel model,
            HashSet<FieldIdentifier> fieldIdentifiers) {
        super(model);
        this.fieldIdentifiers = fieldIdentifiers;
    }

    @Override
    protected ObjectState getAbstractState(ObjectState oldState) {
        return addAllFieldsToState(oldState, fieldIdentifiers);
    }

    /**
     * Works on a clone, so the passed state is left unchanged; for example, with identifiers {a,
     * b} and a state holding only a, the result holds a as before plus b with its default.
     */
    public static ObjectState addAllFieldsToState(ObjectState state,
            HashSet<FieldIdentifier> fieldIdentifiers) {
        ObjectState newState = state.clone();
        for (FieldIdentifier fieldIdentifier : fieldIdentifiers) {
            if (!newState.getFieldValues().containsKey(fieldIdentifier)) {
                newState.setValue(fieldIdentifier, getDefaultValueForField(fieldIdentifier));
            }
        }
        return newState;
    }

    /**
     * Reference and array types are tested first, so a field of either kind gets a Value with null
     * data; a type that matches none of the tests raises a RuntimeException.
     */
    public static Value getDefaultValueForField(FieldIdentifier fieldIdentifier) {
        if (fieldIdentifier.isArrayType() || fieldIdentifier.isComplexType()) {
            return new Value(null, fieldIdentifier.getType());
        } else if (fieldIdentifier.isDoubleType()) {
            return new Value(new Double(0), fieldIdentifier.getType());
        } else if (fieldIdentifier.isFloatType()) {
            return new Value(new Float(0), fieldIdentifier.getType());
        } else if (fieldIdentifier.isBooleanType()) {
            return new Value(new Boolean(false), fieldIdentifier.getType());
        } else if (fieldIdentifier.isByteType()) {
            return new Value(new Byte((byte) 0), fieldIdentifier.getType());
        } else if (fieldIdentifier.isCharType()) {
            return new Value(new Character((char) 0), fieldIdentifier.getType());
        } else if (fieldIdentifier.isIntegerType()) {
            return new Value(new Integer(0), fieldIdentifier.getType());
        } else if (fieldIdentifier.isLongType()) {
            return new Value(new Long(0), fieldIdentifier.getType());
        } else if (fieldIdentifier.isShortType()) {
            return new Value(new Short((short) 0), fieldIdentifier.getType());
        } else {
            throw new RuntimeException("Illegal type for field " + fieldIdentifier);
        }
    }

    @Override
    protected void prepare() {
        // nothing to do.

    }

}
