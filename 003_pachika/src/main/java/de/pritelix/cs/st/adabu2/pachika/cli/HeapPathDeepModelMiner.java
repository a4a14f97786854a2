/*
 * Builds transitive object models for every object that appears in recorded per-invocation
 * visible-object data, following heap steps up to a given depth, and writes the models back out in
 * the shape of that data. main reads the voFile, a map from method identifier to a list of
 * per-invocation maps from heap path to value. It collects every object id from that map and runs
 * ObjectSetDeepTransitiveModelMiner over the trace for those ids. With -abstract, each model is
 * passed through three abstraction steps. The output replaces each non-null value of the input
 * structure with the model of its object, and -verbose also prints every model with one path where
 * its object was seen.
 */
package de.pritelix.cs.st.adabu2.pachika.cli;

import de.pritelix.cs.st.adabu2.eval.models.Value;
import de.pritelix.cs.st.adabu2.eval.models.heappath.HeapPath;
import de.pritelix.cs.st.adabu2.pachika.miner.ObjectSetDeepTransitiveModelMiner;
import de.pritelix.cs.st.adabu2.transmodels.TransitiveObjectModel;
import de.pritelix.cs.st.adabu2.transmodels.abstraction.MissingFieldsAdder;
import de.pritelix.cs.st.adabu2.transmodels.abstraction.NeverChangingFieldsRemover;
import de.pritelix.cs.st.adabu2.transmodels.abstraction.OldAdabuStateAbstracter;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.Logger;
import org.softevo.util.asm.MethodIdentifier;
import org.softevo.util.io.ObjectReaderWriter;

/**
 *
 * Command line tool to create models that follow a specified
 * number of heap steps (aka depth) away from the object with which the model
 * creation starts.
 *
 */
public class HeapPathDeepModelMiner {
    private static final Logger logger =
        Logger.getLogger(HeapPathDeepModelMiner.class);

    /**
     * Parse errors print the usage text, but IOExceptions from reading or writing and any runtime
     * exception propagate out of main uncaught.
     */
    public static void main(String[] args) throws IOException {
        Options options = createOptions();

        CommandLineParser parser = new PosixParser();

        try {
            CommandLine cmdLine = parser.parse(options, args);

            if (verifyCommandLine(cmdLine)) {
                File traceFile =
                    new File(cmdLine.getOptionValue("traceFile"));
                File outputFile = new File(cmdLine.getOptionValue("outputFile"));
                File voFile = new File(cmdLine.getOptionValue("voFile"));
                ObjectReaderWriter<HashMap<MethodIdentifier, Vector<HashMap<HeapPath, Value>>>> reader =
                new ObjectReaderWriter<HashMap<MethodIdentifier,Vector<HashMap<HeapPath,Value>>>>();
                HashMap<MethodIdentifier, Vector<HashMap<HeapPath, Value>>> usedObjects =
                    reader.read(voFile);
                // Ids are gathered from every invocation of every method into one set, so an
                // object seen in many invocations is mined only once.
                HashSet<Integer> objectIds = new HashSet<Integer>();
                for (MethodIdentifier methodIdentifier : usedObjects.keySet()) {
                    Vector<HashMap<HeapPath, Value>> allInvocationsData =
                        usedObjects.get(methodIdentifier);
                    for (HashMap<HeapPath, Value> invocationData : allInvocationsData) {
                        for (HeapPath path : invocationData.keySet()) {
                            Value value = invocationData.get(path);
                            objectIds.add(value.getObjectId());
                        }
                    }
                }

                // Depth defaults to 2 when the option is absent. A non-numeric value makes
                // parseInt throw NumberFormatException, which main does not catch.
                int heapPathLength = 2;
                if (cmdLine.hasOption("heapPathLength")) {
                    heapPathLength = Integer.parseInt(cmdLine.getOptionValue("heapPathLength"));
                }
                logger.info("Using maximum heap path length of " + heapPathLength);

                // Stays null when the option is absent, and that null is passed to the miner as
                // is.
                Pattern finalizerMethodPattern = null;
                if (cmdLine.hasOption("finalizerMethodPattern")) {
                    finalizerMethodPattern = Pattern.compile(cmdLine.getOptionValue("finalizerMethodPattern"));
                }

                final ObjectSetDeepTransitiveModelMiner miner =
                    new ObjectSetDeepTransitiveModelMiner(traceFile, heapPathLength, objectIds);
                miner.setFinalizerMethodPattern(finalizerMethodPattern);
                miner.readTrace();
                List<TransitiveObjectModel> models =
                    miner.getModels();

                // The steps run in a fixed order: MissingFieldsAdder, then
                // NeverChangingFieldsRemover, then OldAdabuStateAbstracter, with each one's output
                // feeding the next. The list slot is overwritten, so all later code sees only the
                // final model.
                if (cmdLine.hasOption("abstract")) {
                    for (int i = 0; i < models.size(); i++) {
                        TransitiveObjectModel objectModel = models.get(i);
                        MissingFieldsAdder adder = new MissingFieldsAdder(objectModel);
                        objectModel = adder.createAbstractModel();
                        NeverChangingFieldsRemover remover =
                            new NeverChangingFieldsRemover(objectModel);
                        objectModel = remover.createAbstractModel();
                        OldAdabuStateAbstracter abstracter =
                            new OldAdabuStateAbstracter(objectModel);
                        objectModel = abstracter.createAbstractModel();
                        models.set(i, objectModel);
                    }
                }

                // Mirrors usedObjects method by method and invocation by invocation, so the Vector
                // positions of invocations line up with the input. Within an invocation, only
                // paths whose value is not a null reference and whose object has a model get an
                // entry.
                HashMap<MethodIdentifier, Vector<HashMap<HeapPath, TransitiveObjectModel>>> finalModels =
                    new HashMap<MethodIdentifier, Vector<HashMap<HeapPath, TransitiveObjectModel>>>();
                for (MethodIdentifier methodIdentifier : usedObjects.keySet()) {
                    Vector<HashMap<HeapPath, Value>> allInvocationsData =
                        usedObjects.get(methodIdentifier);
                    Vector<HashMap<HeapPath, TransitiveObjectModel>> allModels =
                        new Vector<HashMap<HeapPath, TransitiveObjectModel>>();
                    finalModels.put(methodIdentifier, allModels);
                    for (HashMap<HeapPath, Value> invocationData : allInvocationsData) {
                        HashMap<HeapPath, TransitiveObjectModel> methodModels =
                            new HashMap<HeapPath, TransitiveObjectModel>();
                        allModels.add(methodModels);
                        for (HeapPath path : invocationData.keySet()) {
                            Value value = invocationData.get(path);
                            if (!value.isNullReference()) {
                                Integer objectId = value.getObjectId();
                                // Runs a linear search over all models for each path and takes the
                                // first model with an equal object id, so the cost grows with
                                // paths times models. When -abstract was given, these are the
                                // abstracted models, matched by their own getObjectId.
                                for (TransitiveObjectModel model : models) {
                                    if (model.getObjectId().equals(objectId)) {
                                        methodModels.put(path, model);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                ObjectReaderWriter<HashMap<MethodIdentifier, Vector<HashMap<HeapPath, TransitiveObjectModel>>>> writer =
                    new ObjectReaderWriter<HashMap<MethodIdentifier,Vector<HashMap<HeapPath,TransitiveObjectModel>>>>();
                writer.write(finalModels, outputFile);


                if (cmdLine.hasOption("verbose")) {
                    for (TransitiveObjectModel model : models) {
                        // Only the first path found is printed, even when the object appears at
                        // several paths or in several invocations; null is printed if none is
                        // found.
                        HeapPath path = getPathForObject(usedObjects, model.getObjectId());
                        System.out.println("Model for type "
                                + model.getClassName() + " at path " + path
                                + ":");
                        System.out.println(model.toVerboseString());
                    }
                }
            }
        } catch (ParseException parseException) {
            logger.fatal(parseException);
            printHelp(options);
        }

    }

    /**
     * Scans methods, invocations and paths in map iteration order and returns the first path whose
     * value has an equal object id, or null when none matches. For an object seen more than once,
     * which path wins depends on that order.
     */
    private static HeapPath getPathForObject(HashMap<MethodIdentifier, Vector<HashMap<HeapPath, Value>>> objects,
            Integer objectId) {
        for (MethodIdentifier identifier : objects.keySet()) {
            Vector<HashMap<HeapPath, Value>> allInvocationData = objects.get(identifier);
            for (HashMap<HeapPath, Value> invocationData : allInvocationData) {
                for (HeapPath path : invocationData.keySet()) {
                    Value value = invocationData.get(path);
                    if (value.getObjectId().equals(objectId)) {
                        return path;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Only the two input files are checked. The output file and its directory are not, so a bad
     * output path surfaces as an IOException from the final write.
     */
    private static boolean verifyCommandLine(CommandLine commandLine) {
        File traceFile =
            new File(commandLine.getOptionValue("traceFile"));
        if (!traceFile.exists()) {
            System.out.println("Trace file " + traceFile + " does not exist.");
            return false;
        }
        File voFile =
            new File(commandLine.getOptionValue("voFile"));
        if (!voFile.exists()) {
            System.out.println("Invocation data file " + voFile + " does not exist.");
            return false;
        }

        return true;
    }

    private static void printHelp(Options options) {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp(HeapPathDeepModelMiner.class.getSimpleName(),
                options);
    }

    /**
     * traceFile, voFile and outputFile are required and the rest are optional. verbose and
     * abstract take no argument, so hasOption alone decides them. Each option's OptionBuilder
     * calls must come directly before its create call because the builder holds static state.
     */
    @SuppressWarnings("static-access")
    private static Options createOptions() {
        Options options = new Options();

        OptionBuilder.isRequired();
        OptionBuilder.withArgName("file");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("File that contains the program trace (e.g. trace.ser)");
        options.addOption(OptionBuilder.create("traceFile"));

        OptionBuilder.isRequired();
        OptionBuilder.withArgName("file");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("File with serialized data about visible objects.");
        options.addOption(OptionBuilder.create("voFile"));

        OptionBuilder.isRequired();
        OptionBuilder.withArgName("file");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("File model data is written to.");
        options.addOption(OptionBuilder.create("outputFile"));

        OptionBuilder.withArgName("int");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("The maximum number of steps on the heap the miner follows (aka. depth) ");
        options.addOption(OptionBuilder.create("heapPathLength"));

        OptionBuilder.withArgName("regexp");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Regular expression for finalizer methods (currently not supported)");
        options.addOption(OptionBuilder.create("finalizerMethodPattern"));

        OptionBuilder.withDescription("Output models to System.out");
        options.addOption(OptionBuilder.create("verbose"));

        OptionBuilder.withDescription("Create abstract versions of the models.");
        options.addOption(OptionBuilder.create("abstract"));

        return options;
    }
}
