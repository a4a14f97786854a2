/*
 * Drops from each state the fields whose value never differs across a model, keeping only fields
 * seen with at least two distinct values. prepare scans all nodes to build changingIdentifiers,
 * and getAbstractState then removes every other field from a clone of each state. getAbstractState
 * therefore relies on prepare having run first, which createAbstractModel ensures.
 */
package de.pritelix.cs.st.adabu2.eval.models.abstraction;

import de.pritelix.cs.st.adabu2.eval.models.MethodIdentifierSet;
import de.pritelix.cs.st.adabu2.eval.models.ObjectModel;
import de.pritelix.cs.st.adabu2.eval.models.ObjectState;
import de.pritelix.cs.st.adabu2.eval.models.Value;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.softevo.util.asm.FieldIdentifier;
import org.softevo.util.datastructures.Graph;
import org.softevo.util.datastructures.GraphNode;

public class NeverChangingFieldsRemover extends StateAbstracter {

    /**
     * Filled by prepare and null until then.
     */
    private HashSet<FieldIdentifier> changingIdentifiers;

    public NeverChangingFieldsRemover(ObjectModel model) {
        super(model);

    }

    @Override
    protected ObjectState getAbstractState(ObjectState oldState) {
        ObjectState newState = oldState.clone();
        Map<FieldIdentifier, Value> fieldValues = newState.getFieldValues();
        HashSet<FieldIdentifier> fieldsToDelete = new HashSet<FieldIdentifier>();
        for (FieldIdentifier identifier : fieldValues.keySet()) {
            if (!changingIdentifiers.contains(identifier)) {
                fieldsToDelete.add(identifier);
            }
        }
        for (FieldIdentifier identifierToDelete : fieldsToDelete) {
            newState.removeField(identifierToDelete);
        }
        return newState;
    }

    @Override
    protected void prepare() {
        this.changingIdentifiers = new HashSet<FieldIdentifier>();
        Graph<ObjectState, MethodIdentifierSet> theModel = model.getModel();
        // A single-state model has nothing to compare against, so all of its fields are kept
        // rather than all removed.
        if (theModel.getNodes().size() == 1) {
            Map<FieldIdentifier, Value> values = theModel.getNodes().get(0).getData().getFieldValues();
            this.changingIdentifiers.addAll(values.keySet());
        } else {
            // Holds the first value seen for each field, which later states are compared against.
            HashMap<FieldIdentifier, Value> values = new HashMap<FieldIdentifier, Value>();
            for (GraphNode<ObjectState, MethodIdentifierSet> node : theModel.getNodes()) {
                ObjectState state = node.getData();
                Map<FieldIdentifier, Value> stateValues = state.getFieldValues();
                for (FieldIdentifier identifier : stateValues.keySet()) {
                    if (!changingIdentifiers.contains(identifier)) {
                        // For example, a field x with values 3, 3 and 4 in three states joins the
                        // set at the third state; a field present in only one state, or equal
                        // wherever present, stays out and is removed from every state.
                        if (values.containsKey(identifier)) {
                            Value oldValue = values.get(identifier);
                            Value newValue = stateValues.get(identifier);
                            if (!oldValue.equals(newValue)) {
                                changingIdentifiers.add(identifier);
                            }
                        } else {
                            values.put(identifier, stateValues.get(identifier));
                        }
                    }
                }
            }
        }
    }

}
