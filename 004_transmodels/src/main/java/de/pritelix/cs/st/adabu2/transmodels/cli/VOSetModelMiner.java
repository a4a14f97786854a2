/*
 * Mines object models only for the objects listed in a visible-object file and stores them grouped
 * by the access type under which each object was seen. getObjectIdentifiers turns the file's list
 * of visible-object sets into a map from access type to observed states. getObjectIds flattens
 * that map into the id set handed to the miner, and getIdToAccessTypeMap inverts it so each mined
 * model can be filed under an access type. The output is a serialized HashMap from
 * RuntimeAccessType to a Vector of models, the layout DotFileExporter and ModelFileDisplayer read.
 */
package de.pritelix.cs.st.adabu2.transmodels.cli;

import de.pritelix.cs.st.adabu2.eval.models.RuntimeAccessType;
import de.pritelix.cs.st.adabu2.eval.models.State;
import de.pritelix.cs.st.adabu2.eval.models.VisibleObjectSet;
import de.pritelix.cs.st.adabu2.transmodels.ObjectSetTransitiveModelMiner;
import de.pritelix.cs.st.adabu2.transmodels.TransitiveObjectModel;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import org.softevo.util.io.ObjectReaderWriter;

public class VOSetModelMiner {

    /**
     * States are appended in file order, so an access type's vector holds one state for each set
     * in which it appears, repeats included.
     */
    private static HashMap<RuntimeAccessType, Vector<State>> getObjectIdentifiers(
            File visibleObjectFile) throws IOException {
        HashMap<RuntimeAccessType, Vector<State>> result = new HashMap<RuntimeAccessType, Vector<State>>();
        ObjectReaderWriter<Vector<VisibleObjectSet>> reader = new ObjectReaderWriter<Vector<VisibleObjectSet>>();
        Vector<VisibleObjectSet> visibleObjectSets = reader.read(visibleObjectFile);
        for (VisibleObjectSet visibleObjectSet : visibleObjectSets) {
            HashMap<RuntimeAccessType, State> visibleObjects = visibleObjectSet
                    .getVisibleObjects();
            for (RuntimeAccessType accessType : visibleObjects.keySet()) {
                // Checked only when assertions are enabled with -ea.
                assert accessType != null : "Access type is null.";
                Vector<State> states = result.get(accessType);
                if (states == null) {
                    states = new Vector<State>();
                    result.put(accessType, states);
                }
                states.add(visibleObjects.get(accessType));
            }
        }

        return result;
    }

    /**
     * An object seen in several sets or under several access types contributes its id once.
     */
    private static HashSet<Integer> getObjectIds(
            HashMap<RuntimeAccessType, Vector<State>> objectIdentifiers) {
        HashSet<Integer> result = new HashSet<Integer>();
        for (Vector<State> states : objectIdentifiers.values()) {
            for (State state : states) {
                result.add(state.getObjectId());
            }
        }
        return result;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.out
                    .println("Usage: <traceFileName> <visibleObjectsFile> <modelsfile> [<maxHeapPathLength>]");
        } else {
            File traceFile = new File(args[0]);
            File visibleObjectFile = new File(args[1]);
            File modelsFile = new File(args[2]);
            // Default depth of 2 when no fourth argument is given; a non-integer there throws
            // NumberFormatException.
            int maxHeapLength = 2;
            if (args.length > 3) {
                maxHeapLength = Integer.parseInt(args[3]);
                System.out.println("Using maximum heap length of " + maxHeapLength);
            }

            // Only the two inputs are checked; the models file is not checked before writing.
            if (!traceFile.exists() || !traceFile.isFile() || !visibleObjectFile.exists()
                    || !visibleObjectFile.isFile()) {
                System.out.println("Either " + args[0] + " or " + args[1]
                        + " is no existing file.");
            } else {
                HashMap<RuntimeAccessType, Vector<State>> objectIdentifiers = getObjectIdentifiers(visibleObjectFile);
                HashSet<Integer> objectIds = getObjectIds(objectIdentifiers);
                ObjectSetTransitiveModelMiner modelMiner = new ObjectSetTransitiveModelMiner(
                        traceFile, maxHeapLength, objectIds);
                modelMiner.readTrace();
                Collection<TransitiveObjectModel> models = modelMiner.getModels();
                HashMap<Integer, RuntimeAccessType> idToAccessTypeMap = getIdToAccessTypeMap(objectIdentifiers);
                HashMap<RuntimeAccessType, Vector<TransitiveObjectModel>> result = new HashMap<RuntimeAccessType, Vector<TransitiveObjectModel>>();

                for (TransitiveObjectModel transitiveObjectModel : models) {
                    // If one id was stored under several access types, the lookup yields the
                    // single type getIdToAccessTypeMap kept, so each model lands in exactly one
                    // vector.
                    RuntimeAccessType accessType = idToAccessTypeMap
                            .get(transitiveObjectModel.getObjectId());
                    Vector<TransitiveObjectModel> modelsForType = result.get(accessType);
                    if (modelsForType == null) {
                        modelsForType = new Vector<TransitiveObjectModel>();
                        result.put(accessType, modelsForType);
                    }
                    modelsForType.add(transitiveObjectModel);
                }
                ObjectReaderWriter<HashMap<RuntimeAccessType, Vector<TransitiveObjectModel>>> writer = new ObjectReaderWriter<HashMap<RuntimeAccessType, Vector<TransitiveObjectModel>>>();
                writer.write(result, modelsFile);
                System.out.println("Models saved to " + modelsFile);
            }
        }
    }

    /**
     * For an id seen under several access types, the type iterated last in the HashMap overwrites
     * the earlier ones, and that iteration order is not fixed.
     */
    private static HashMap<Integer, RuntimeAccessType> getIdToAccessTypeMap(
            HashMap<RuntimeAccessType, Vector<State>> objectIdentifiers) {
        HashMap<Integer, RuntimeAccessType> result = new HashMap<Integer, RuntimeAccessType>();
        for (RuntimeAccessType accessType : objectIdentifiers.keySet()) {
            Vector<State> states = objectIdentifiers.get(accessType);
            for (State state : states) {
                result.put(state.getObjectId(), accessType);
            }
        }
        return result;
    }
}
