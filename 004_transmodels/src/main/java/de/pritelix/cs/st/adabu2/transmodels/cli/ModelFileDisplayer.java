/*
 * Prints a summary of a serialized map from access types to object model lists and, in verbose
 * mode, the full text of every model. It takes three positional arguments: the model file, the
 * abstract flag and the verbose flag. Both flags go through Boolean.parseBoolean, so anything but
 * a case-insensitive true counts as false. The summary pass always runs, and the abstract flag
 * only changes the verbose pass, where the original model is printed before its abstracted form.
 */
package de.pritelix.cs.st.adabu2.transmodels.cli;

import de.pritelix.cs.st.adabu2.eval.models.RuntimeAccessType;
import de.pritelix.cs.st.adabu2.transmodels.TransitiveObjectModel;
import de.pritelix.cs.st.adabu2.transmodels.abstraction.MissingFieldsAdder;
import de.pritelix.cs.st.adabu2.transmodels.abstraction.NeverChangingFieldsRemover;
import de.pritelix.cs.st.adabu2.transmodels.abstraction.OldAdabuStateAbstracter;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.softevo.util.io.ObjectReaderWriter;

public class ModelFileDisplayer {

    public static void main(String[] args) throws IOException {
        // Any argument count other than exactly three prints the usage and does nothing else.
        if (args.length != 3) {
            System.out.println("Usage: <modelFile> <abstract> <verbose>");
        } else {
            File modelFile = new File(args[0]);
            if (!modelFile.exists()) {
                System.out.println("File " + modelFile + " does not exist.");
            } else {
                boolean verbose = Boolean.parseBoolean(args[2]);
                boolean abstractModel = Boolean.parseBoolean(args[1]);
                ObjectReaderWriter<HashMap> reader = new ObjectReaderWriter<HashMap>();
                HashMap<?, ?> map = reader.read(modelFile);
                Iterator<?> iterator = map.keySet().iterator();
                // An empty map prints nothing.
                if (!iterator.hasNext()) {
                    return;
                }
                Object firstElement = iterator.next();
                while (iterator.hasNext()) {
                    iterator.next();
                }
                // Only the first key is checked against RuntimeAccessType, the layout
                // VOSetModelMiner writes; anything else ends the program silently.
                if (!(firstElement instanceof RuntimeAccessType)) {
                    return;
                }
                @SuppressWarnings("unchecked")
                HashMap<RuntimeAccessType, Vector<TransitiveObjectModel>> models = (HashMap<RuntimeAccessType, Vector<TransitiveObjectModel>>) map;

                // Summary pass: a header per access type, then for each model its class name and
                // node and edge counts between separator lines.
                for (RuntimeAccessType accessType : models.keySet()) {
                    System.out.println("Models for access type " + accessType);
                    Vector<TransitiveObjectModel> objectModels = models
                            .get(accessType);
                    for (TransitiveObjectModel model : objectModels) {
                        System.out
                                .println("====================================================================================================");
                        System.out.println("Object of class " + model.getClassName());
                        System.out.println("Nodes: " + model.getModel().getNodes().size()
                                + " Edges: " + model.getModel().getEdges().size());
                        System.out
                                .println("====================================================================================================");
                    }
                }

                if (verbose) {
                    for (RuntimeAccessType accessType : models.keySet()) {
                        System.out.println("Access Type: " + accessType);
                        Vector<TransitiveObjectModel> objectModels = models
                                .get(accessType);
                        for (TransitiveObjectModel model : objectModels) {
                            TransitiveObjectModel modelToDisplay = null;
                            // With abstraction, the header and original model come first, then the
                            // result of the three steps, each taking the previous step's output.
                            // Reassigning the loop variable does not replace the entry in the
                            // vector.
                            if (abstractModel) {
                                System.out.println("Model for class: "
                                        + model.getClassName() + " ObjectID "
                                        + model.getObjectId());
                                System.out.println("Original model:");
                                System.out.println(model.toVerboseString());

                                MissingFieldsAdder adder = new MissingFieldsAdder(model);
                                model = adder.createAbstractModel();
                                NeverChangingFieldsRemover remover = new NeverChangingFieldsRemover(
                                        model);
                                model = remover.createAbstractModel();
                                OldAdabuStateAbstracter abstracter = new OldAdabuStateAbstracter(
                                        model);
                                model = abstracter.createAbstractModel();
                                System.out.println("Abstract model:");
                                modelToDisplay = model;
                            } else {
                                modelToDisplay = model;
                                System.out.println("Model for class: "
                                        + model.getClassName() + " ObjectID "
                                        + model.getObjectId());
                            }
                            System.out.println(modelToDisplay.toVerboseString());
                        }
                    }
                }
            }
        }
    }
}
