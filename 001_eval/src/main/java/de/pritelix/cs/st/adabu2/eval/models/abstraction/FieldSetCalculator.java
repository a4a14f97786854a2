/*
 * Collects the field identifiers that occur in the states of object models, either for one model
 * or grouped by class name across many models. Each public entry walks every graph node of each
 * model and passes the node's ObjectState to the protected per-state helper, which unions that
 * state's field keys into a target set. When ignoreArrays is true, array states contribute no
 * fields.
 */
package de.pritelix.cs.st.adabu2.eval.models.abstraction;

import de.pritelix.cs.st.adabu2.eval.models.MethodIdentifierSet;
import de.pritelix.cs.st.adabu2.eval.models.ObjectModel;
import de.pritelix.cs.st.adabu2.eval.models.ObjectState;
import de.pritelix.cs.st.adabu2.eval.models.RuntimeAccessType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import org.softevo.util.asm.FieldIdentifier;
import org.softevo.util.datastructures.GraphNode;

public class FieldSetCalculator {

    /**
     * Unions the fields over all states of one model, so a field seen in any single state appears
     * once in the result; an empty graph gives an empty set.
     */
    public static HashSet<FieldIdentifier> getAllFields(ObjectModel model,
            boolean ignoreArrays) {
        HashSet<FieldIdentifier> result = new HashSet<FieldIdentifier>();
        for (GraphNode<ObjectState, MethodIdentifierSet> node : model.getModel().getNodes()) {
            addAllFields(result, node.getData(), ignoreArrays);
        }
        return result;
    }

    public static HashMap<String, HashSet<FieldIdentifier>> getAllFields(
            HashMap<RuntimeAccessType, Vector<ObjectModel>> models,
            boolean ignoreArrays) {
        HashMap<String, HashSet<FieldIdentifier>> result = new HashMap<String, HashSet<FieldIdentifier>>();
        addAllFields(result, models, ignoreArrays);
        return result;
    }

    /**
     * Adds to the caller's map, so a second call with more models extends the existing per-class
     * sets instead of replacing them; the RuntimeAccessType keys are not used.
     */
    public static void addAllFields(HashMap<String, HashSet<FieldIdentifier>> fields,
            HashMap<RuntimeAccessType, Vector<ObjectModel>> models,
            boolean ignoreArrays) {
        for (Vector<ObjectModel> typeModels : models.values()) {
            for (ObjectModel objectModel : typeModels) {
                addAllFields(fields, objectModel, ignoreArrays);
            }
        }
    }

    private static void addAllFields(
            HashMap<String, HashSet<FieldIdentifier>> fields,
            ObjectModel objectModel, boolean ignoreArrays) {
        String className = objectModel.getClassName();
        // Models of the same class share one set, even under different access types; the set is
        // created the first time that class name is seen.
        HashSet<FieldIdentifier> classFields = fields.get(className);
        if (classFields == null) {
            classFields = new HashSet<FieldIdentifier>();
            fields.put(className, classFields);
        }
        for (GraphNode<ObjectState, MethodIdentifierSet> node : objectModel.getModel().getNodes()) {
            addAllFields(classFields, node.getData(), ignoreArrays);
        }
    }

    protected static void addAllFields(HashSet<FieldIdentifier> fieldsForClass,
            ObjectState state, boolean ignoreArrays) {
        if (!ignoreArrays || !state.isArray()) {
            for (FieldIdentifier identifier : state.getFieldValues().keySet()) {
                fieldsForClass.add(identifier);
            }
        }

    }
}
