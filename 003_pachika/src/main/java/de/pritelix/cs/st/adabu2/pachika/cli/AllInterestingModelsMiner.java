/*
 * Reads a trace once to group object ids by class name, keeps the classes whose names fully match
 * a regular expression, and mines transitive object models for them in batches. createModels walks
 * the class map and adds each accepted class, with a random sample of up to 500 of its object ids,
 * to the current batch. Once the batch's running count reaches maxNumberOfModelsPerRun,
 * mineModelsForTypes reads the trace again for just those ids, saveModels writes the resulting
 * models, and the batch is cleared. Any partial batch left after the loop is mined and saved the
 * same way. saveModels merges each class's models into a per-class file in the result directory,
 * so later batches and later runs add to what is already there.
 */
package de.pritelix.cs.st.adabu2.pachika.cli;

import de.pritelix.cs.st.adabu2.pachika.miner.TypeSetMiner;
import de.pritelix.cs.st.adabu2.transmodels.ObjectSetTransitiveModelMiner;
import de.pritelix.cs.st.adabu2.transmodels.TransitiveObjectModel;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.Logger;
import org.softevo.util.io.ObjectReaderWriter;

/**
 * Mines transitive object models for all objects from interesting types. Mining
 * is split into runs that each cover a limited number of objects; each type
 * contributes a random sample of at most 500 objects.
 *
 *
 */
public class AllInterestingModelsMiner {
    private static final Logger logger =
        Logger.getLogger(AllInterestingModelsMiner.class);
    /**
     * Maximum heap path length handed to every ObjectSetTransitiveModelMiner this class creates;
     * it comes from the command line with no range check.
     */
    private int heapPathLength;
    private Pattern typePattern;
    private File resultDirectory;
    private File traceFile;
    /**
     * Threshold on a batch's running object count. The check runs after a class is added, so a
     * batch can pass it by up to one class's count.
     */
    private int maxNumberOfModelsPerRun = 3000;

    public AllInterestingModelsMiner(File traceFile, File resultDirectory,
            Pattern typePattern, int heapPathLength) {
        this.traceFile = traceFile;
        this.resultDirectory = resultDirectory;
        this.typePattern = typePattern;
        this.heapPathLength = heapPathLength;
    }

    /**
     * Missing required options or unparsable arguments raise ParseException and print the usage
     * text. Any other failure, such as a non-numeric heapPathLength reaching parseInt or an
     * IOException while mining, is only logged. Nothing is mined when verifyCommandLine rejects
     * the arguments.
     */
    public static void main(String[] args) {
        Options options = createOptions();

        CommandLineParser parser = new PosixParser();

        try {
            CommandLine cmdLine = parser.parse(options, args);

            if (verifyCommandLine(cmdLine)) {
                File traceFile =
                    new File(cmdLine.getOptionValue("traceFile"));
                File resultDirectory =
                    new File(cmdLine.getOptionValue("resultDirectory"));
                Pattern typePattern =
                    Pattern.compile(cmdLine.getOptionValue("typePattern"));
                int heapPathLength =
                    Integer.parseInt(cmdLine.getOptionValue("heapPathLength"));

                AllInterestingModelsMiner miner =
                    new AllInterestingModelsMiner(traceFile, resultDirectory,
                            typePattern, heapPathLength);
                miner.createModels();
            }

        } catch (ParseException parseException) {
            logger.fatal(parseException);
            printHelp(options);

        } catch (Exception exception) {
            logger.fatal("An exception occured.", exception);
        }
    }

    /**
     * matches() needs the whole class name to fit the pattern, so a pattern "Foo" accepts only the
     * exact name "Foo" and not names that merely contain it. The null name of objects created
     * with the null class id is matched as "null".
     */
    private boolean isAcceptedType(String className) {
        Matcher matcher = this.typePattern.matcher(String.valueOf(className));
        return matcher.matches();
    }

    /**
     * Flattens the ids of all classes in the batch into one set, where duplicates collapse, and
     * starts a fresh trace pass restricted to them. Each batch therefore costs one complete read
     * of the trace file.
     */
    private List<TransitiveObjectModel> mineModelsForTypes(Map<String,
            Set<Integer>> types) throws IOException {
        HashSet<Integer> objectIds = new HashSet<Integer>();

        for (String className : types.keySet()) {
            objectIds.addAll(types.get(className));
        }
        ObjectSetTransitiveModelMiner miner =
            new ObjectSetTransitiveModelMiner(this.traceFile,
                    this.heapPathLength, objectIds);
        miner.readTrace();
        return miner.getModels();
    }

    private void createModels() throws IOException {
        logger.info("Mining type set map.");
        TypeSetMiner miner = new TypeSetMiner(this.traceFile);
        miner.readTrace();
        Map<String, Set<Integer>> typeMap = miner.getTypeSet();

        Map<String, Set<Integer>> typesForCurrentRun =
            new HashMap<String, Set<Integer>>();
        int numberOfModelsInCurrentRun = 0;

        // The classes that end up together in a batch follow the iteration order of the map
        // returned by getTypeSet.
        for (String className : typeMap.keySet()) {
            if (isAcceptedType(className)) {
                Set<Integer> objectIds = typeMap.get(className);
                List<Integer> shuffledObjectIds = new Vector<Integer>(
                    objectIds);
                // A new Random with the same fixed seed for each class makes the sample repeatable
                // for the same input order of ids. For example, a class with 1200 ids keeps the
                // first 500 after shuffling, while one with 40 ids keeps all 40.
                Collections.shuffle(shuffledObjectIds, new Random(12348));
                if (shuffledObjectIds.size() > 500) {
                    shuffledObjectIds = shuffledObjectIds.subList(0, 500);
                }
                // Copying into a new HashSet detaches the sample from the subList view before it
                // is stored in the batch.
                typesForCurrentRun.put(className, new HashSet<Integer>(
                    shuffledObjectIds));
                numberOfModelsInCurrentRun += objectIds.size();

                // For example, classes counted at 2000 and then 1500 trigger one run at 3500 that
                // holds both classes.
                if (numberOfModelsInCurrentRun
                        >= this.maxNumberOfModelsPerRun) {
                    logger.info("Trying to mine models for "
                            + numberOfModelsInCurrentRun + " objects and "
                            + typesForCurrentRun.size() + " types.");
                    List<TransitiveObjectModel> models =
                        mineModelsForTypes(typesForCurrentRun);
                    logger.info("Mined " + models.size() + " models.");
                    saveModels(models, typesForCurrentRun);
                    // Both the count and the reused map are reset only after saveModels has
                    // finished with the map, so the next batch starts empty.
                    numberOfModelsInCurrentRun = 0;
                    typesForCurrentRun.clear();
                }
            }
        }

        // Flushes the last batch, which stayed below the threshold. Nothing is mined when no
        // accepted class added ids since the previous run.
        if (numberOfModelsInCurrentRun > 0) {
            logger.info("Trying to mine models for "
                    + numberOfModelsInCurrentRun + " models and "
                    + typesForCurrentRun.size() + " types.");
            List<TransitiveObjectModel> models =
                mineModelsForTypes(typesForCurrentRun);
            logger.info("Mined " + models.size() + " models.");
            logger.info("Saving models to directory " + this.resultDirectory);

            saveModels(models, typesForCurrentRun);
        }
    }

    /**
     * Assigns each model to every class of the batch whose sampled id set contains the model's
     * object id. For each class it then writes one set to a .ser file named after the class.
     * Models already stored in that file from earlier batches or runs are read back and merged in,
     * and duplicates collapse according to TransitiveObjectModel equality. Classes with no mined
     * model get no write.
     */
    private void saveModels(List<TransitiveObjectModel> models,
            Map<String, Set<Integer>> types) throws IOException {
        Map<String, List<TransitiveObjectModel>> typeToModelMap =
            new HashMap<String, List<TransitiveObjectModel>>();
        for (TransitiveObjectModel model : models) {
            for (String className : types.keySet()) {
                Set<Integer> objectIds = types.get(className);
                if (objectIds.contains(model.getObjectId())) {
                    List<TransitiveObjectModel> typeModels =
                        typeToModelMap.get(className);
                    if (typeModels == null) {
                        typeModels = new Vector<TransitiveObjectModel>();
                        typeToModelMap.put(className, typeModels);
                    }
                    typeModels.add(model);
                }
            }
        }

        ObjectReaderWriter<Set<TransitiveObjectModel>>
            writer = new ObjectReaderWriter<Set<TransitiveObjectModel>>();

        for (String className : typeToModelMap.keySet()) {
            List<TransitiveObjectModel> typeModels =
                typeToModelMap.get(className);
            Set<TransitiveObjectModel> modelSet =
                new HashSet<TransitiveObjectModel>();
            modelSet.addAll(typeModels);

            // Slashes become dots, so for example java/util/List is written as java.util.List.ser
            // in the result directory rather than into subdirectories.
            File resultFile =
                new File(this.resultDirectory + "/"
                        + className.replace('/', '.') + ".ser");
            if (resultFile.exists()) {
                Set<TransitiveObjectModel> modelsRead =
                    writer.read(resultFile);
                modelSet.addAll(modelsRead);
            }
            writer.write(modelSet, resultFile);
        }
    }

    /**
     * Checks that the trace file and result directory exist and that the pattern compiles.
     * heapPathLength is not checked here, so a bad number fails later in main.
     */
    private static boolean verifyCommandLine(CommandLine commandLine) {
        File file = new File(commandLine.getOptionValue("traceFile"));
        if (!file.exists()) {
            logger.error("Trace file " + file + " does not exist.");
            return false;
        }
        file = new File(commandLine.getOptionValue("resultDirectory"));
        if (!file.exists()) {
            System.out.println("Result directory " + file + " does not exist.");
            return false;
        }

        String patternString = commandLine.getOptionValue("typePattern");
        try {
            Pattern.compile(patternString);
        } catch (Exception compilationException) {
            logger.error("Unable to compile pattern " + patternString);
            return false;
        }

        return true;
    }

    private static void printHelp(Options options) {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp(AllInterestingModelsMiner.class.getSimpleName(),
                options);
    }

    /**
     * OptionBuilder keeps its settings in static state until create() consumes them, so each
     * option's calls must come directly before its create call. All four options are required,
     * which makes the parser reject a command line that lacks any of them.
     */
    @SuppressWarnings("static-access")
    private static Options createOptions() {
        Options options = new Options();
        OptionBuilder.isRequired();
        OptionBuilder.withArgName("regexp");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Regular expression for interesting types");
        options.addOption(OptionBuilder.create("typePattern"));

        OptionBuilder.isRequired();
        OptionBuilder.withArgName("file");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("trace file");
        options.addOption(OptionBuilder.create("traceFile"));

        OptionBuilder.isRequired();
        OptionBuilder.withArgName("directory");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Directory where model files are stored");
        options.addOption(OptionBuilder.create("resultDirectory"));

        OptionBuilder.isRequired();
        OptionBuilder.withArgName("int");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Maximum length of heap paths");
        options.addOption(OptionBuilder.create("heapPathLength"));
        return options;
    }

}
