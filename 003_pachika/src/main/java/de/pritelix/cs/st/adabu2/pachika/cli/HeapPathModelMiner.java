/*
 * Reads, for each method, one map per invocation from each heap path to the value found there, and
 * gathers every object id in those maps. It then mines models for those ids from the trace with a
 * heap path length of 2, and optionally abstracts each model in three steps. It rebuilds the same
 * per-method, per-invocation layout with each path mapped to its object's model, and serializes
 * that to the output file. main drives the whole run: createOptions defines the flags,
 * verifyCommandLine checks both input files before anything is read, and printHelp runs only when
 * parsing fails.
 */
package de.pritelix.cs.st.adabu2.pachika.cli;

import de.pritelix.cs.st.adabu2.eval.models.Value;
import de.pritelix.cs.st.adabu2.eval.models.heappath.HeapPath;
import de.pritelix.cs.st.adabu2.transmodels.ObjectSetTransitiveModelMiner;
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
 * Main class for the Pachika tool chain.
 */
public class HeapPathModelMiner {

    private static final Logger logger = Logger
	    .getLogger(HeapPathModelMiner.class);

    /**
     * @param args
     *            Command line arguments
     * @throws IOException
     *             If reading the input or writing the output fails
     */
    public static void main(final String[] args) throws IOException {
	// The options are built outside the try so that the catch block can still print usage from
	// them.
	Options options = createOptions();
	CommandLineParser parser = new PosixParser();

	try {
	    // Parsing throws ParseException when a required file option is missing or an unknown
	    // option appears; main then logs it, prints help and ends without writing anything.
	    CommandLine cmdLine = parser.parse(options, args);
	    // On false, verifyCommandLine has already printed which file is missing, and main exits
	    // without reading or writing.
	    if (verifyCommandLine(cmdLine)) {
		File traceFile = new File(cmdLine.getOptionValue("traceFile"));
		File outputFile = new File(cmdLine.getOptionValue("outputFile"));
		File voFile = new File(cmdLine.getOptionValue("voFile"));

		ObjectReaderWriter<HashMap<MethodIdentifier, Vector<HashMap<HeapPath, Value>>>> reader = new ObjectReaderWriter<HashMap<MethodIdentifier, Vector<HashMap<HeapPath, Value>>>>();
		// Keys are methods; each vector element is one invocation, mapping heap paths to the
		// values at those paths.
		HashMap<MethodIdentifier, Vector<HashMap<HeapPath, Value>>> usedObjects = reader.read(voFile);

		// A set, so an object reached from several paths or invocations is passed to the miner
		// only once.
		HashSet<Integer> objectIds = new HashSet<Integer>();
		for (MethodIdentifier methodIdentifier : usedObjects.keySet()) {
		    Vector<HashMap<HeapPath, Value>> allInvocationsData = usedObjects.get(methodIdentifier);
		    for (HashMap<HeapPath, Value> invocationData : allInvocationsData) {
			for (HeapPath path : invocationData.keySet()) {
			    Value value = invocationData.get(path);
			    objectIds.add(value.getObjectId());
			}
		    }
		}

		// The heap path length is fixed at 2 here; no option changes it.
		ObjectSetTransitiveModelMiner miner = new ObjectSetTransitiveModelMiner(
			traceFile, 2, objectIds);
		// The trace is read before the models are fetched.
		miner.readTrace();
		List<TransitiveObjectModel> models = miner.getModels();

		// Each model is replaced by the output of three abstractions run in sequence, each taking
		// the previous result, so their order decides what each step sees.
		if (cmdLine.hasOption("abstract")) {
		    for (int i = 0; i < models.size(); i++) {
			TransitiveObjectModel objectModel = models.get(i);

			MissingFieldsAdder adder = new MissingFieldsAdder(
				objectModel);
			objectModel = adder.createAbstractModel();

			NeverChangingFieldsRemover remover = new NeverChangingFieldsRemover(
				objectModel);
			objectModel = remover.createAbstractModel();

			OldAdabuStateAbstracter abstracter = new OldAdabuStateAbstracter(
				objectModel);
			objectModel = abstracter.createAbstractModel();

			// Writing back into the list means the lookup below and the verbose output both use
			// the abstracted models.
			models.set(i, objectModel);
		    }
		}

		// Same shape as usedObjects, but each heap path maps to the mined model of the object
		// found there.
		HashMap<MethodIdentifier, Vector<HashMap<HeapPath, TransitiveObjectModel>>> finalModels = new HashMap<MethodIdentifier, Vector<HashMap<HeapPath, TransitiveObjectModel>>>();

		for (MethodIdentifier methodIdentifier : usedObjects.keySet()) {
		    Vector<HashMap<HeapPath, Value>> allInvocationsData = usedObjects.get(methodIdentifier);

		    Vector<HashMap<HeapPath, TransitiveObjectModel>> allModels = new Vector<HashMap<HeapPath, TransitiveObjectModel>>();
		    // The empty vector is stored first and filled through the same reference, so every
		    // method key appears even if it has no invocations.
		    finalModels.put(methodIdentifier, allModels);

		    for (HashMap<HeapPath, Value> invocationData : allInvocationsData) {
			HashMap<HeapPath, TransitiveObjectModel> methodModels = new HashMap<HeapPath, TransitiveObjectModel>();
			// One map is added per invocation even if it stays empty, so vector positions keep
			// matching the invocations in usedObjects.
			allModels.add(methodModels);

			for (HeapPath path : invocationData.keySet()) {
			    Value value = invocationData.get(path);
			    // Null references have no object and so no model; their paths are simply absent
			    // from the invocation's map.
			    if (value.isNullReference()) {
				continue;
			    }
			    Integer objectId = value.getObjectId();
			    // Linear search that takes the first model with the same id, e.g. a path holding
			    // object 7 with models for 3 and 7 gets the model for 7. A path whose object has
			    // no model is left out.
			    for (TransitiveObjectModel model : models) {
				if (model.getObjectId().equals(objectId)) {
				    methodModels.put(path, model);
				    break;
				}
			    }
			}
		    }
		}

		ObjectReaderWriter<HashMap<MethodIdentifier, Vector<HashMap<HeapPath, TransitiveObjectModel>>>> writer = new ObjectReaderWriter<HashMap<MethodIdentifier, Vector<HashMap<HeapPath, TransitiveObjectModel>>>>();
		// The output file is written before any verbose printing.
		writer.write(finalModels, outputFile);

		if (cmdLine.hasOption("verbose")) {
		    for (TransitiveObjectModel model : models) {
			// The path may be null and is then printed as "null".
			HeapPath path = getPathForObject(usedObjects, model
				.getObjectId());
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
     * @param objects
     *            Objects to work with
     * @param objectId
     *            object ID to search for
     * @return Path for the object, null if not found
     */
    private static HeapPath getPathForObject(
	    final HashMap<MethodIdentifier, Vector<HashMap<HeapPath, Value>>> objects,
	    final Integer objectId) {
	// Walks methods, then invocations, then paths, and returns the first path whose value has the
	// given id. When several paths hold the same object, which one wins depends on HashMap
	// iteration order.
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
     * Verify that the command line contains at least the needed information.
     * 
     * @param commandLine
     *            Command line to check
     * @return True if command line is valid
     */
    private static boolean verifyCommandLine(final CommandLine commandLine) {
	// The option values are present here because parsing already enforced the required options.
	File traceFile = new File(commandLine.getOptionValue("traceFile"));
	if (!traceFile.exists()) {
	    System.out.println("Trace file " + traceFile + " does not exist.");
	    return false;
	}
	File voFile = new File(commandLine.getOptionValue("voFile"));
	if (!voFile.exists()) {
	    System.out.println("Invocation data file " + voFile
		    + " does not exist.");
	    return false;
	}
	return true;
    }

    /**
     * Print the help.
     * 
     * @param options
     *            Options to print
     */
    private static void printHelp(final Options options) {
	HelpFormatter formatter = new HelpFormatter();
	formatter.printHelp(HeapPathModelMiner.class.getSimpleName(), options);
    }

    /**
     * @return The options for the command line
     */
    @SuppressWarnings("static-access")
    private static Options createOptions() {
	Options options = new Options();

	// OptionBuilder keeps static settings that create consumes and resets, so each option's calls
	// must come directly before its own create.
	OptionBuilder.isRequired();
	OptionBuilder.withArgName("file");
	OptionBuilder.hasArg();
	OptionBuilder.withDescription("File with trace information");
	options.addOption(OptionBuilder.create("traceFile"));

	OptionBuilder.isRequired();
	OptionBuilder.withArgName("file");
	OptionBuilder.hasArg();
	OptionBuilder.withDescription("File with invocation data");
	options.addOption(OptionBuilder.create("voFile"));

	OptionBuilder.isRequired();
	OptionBuilder.withArgName("file");
	OptionBuilder.hasArg();
	OptionBuilder.withDescription("File invocation data is written to");
	options.addOption(OptionBuilder.create("outputFile"));

	// Options without hasArg are plain presence switches checked with hasOption.
	OptionBuilder.withDescription("Verbose output");
	options.addOption(OptionBuilder.create("verbose"));

	OptionBuilder.withDescription("Abstract model");
	options.addOption(OptionBuilder.create("abstract"));
	return options;
    }

}
