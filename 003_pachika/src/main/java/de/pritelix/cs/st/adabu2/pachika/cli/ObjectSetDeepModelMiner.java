/*
 * Mines models from a trace for object ids given on the command line, using a deep transitive
 * miner with a configurable maximum heap path length and an optional regular expression for
 * finalizer methods. Each model can then be abstracted in three steps, and in verbose mode it is
 * printed. Nothing is written to a file; results only reach the console and the log. createOptions
 * defines the flags, verifyCommandLine checks that the trace file exists, and printHelp runs when
 * parsing fails.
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

/**
 * Main class for the Pachika tool chain.
 */
public class ObjectSetDeepModelMiner {

    private static final Logger logger = Logger
	    .getLogger(ObjectSetDeepModelMiner.class);

    /**
     * @param args
     *            Command line arguments
     * @throws IOException
     *             If reading the trace fails
     */
    public static void main(final String[] args) throws IOException {
	Options options = createOptions();
	CommandLineParser parser = new PosixParser();

	try {
	    // A missing traceFile or objectIds option, or an unknown option, raises ParseException,
	    // which leads to the log entry and help text below.
	    CommandLine cmdLine = parser.parse(options, args);
	    if (verifyCommandLine(cmdLine)) {
		File traceFile = new File(cmdLine.getOptionValue("traceFile"));

		// Defaults to 2 when the option is absent; a non-numeric value makes parseInt throw
		// NumberFormatException, which the ParseException handler does not catch.
		int heapPathLength = 2;
		if (cmdLine.hasOption("heapPathLength")) {
		    heapPathLength = Integer.parseInt(cmdLine
			    .getOptionValue("heapPathLength"));
		}
		logger.info("Using maximum heap path length of "
			+ heapPathLength);

		// Stays null when no pattern is given, and is passed to the miner as null.
		Pattern finalizerMethodPattern = null;
		if (cmdLine.hasOption("finalizerMethodPattern")) {
		    finalizerMethodPattern = Pattern.compile(cmdLine
			    .getOptionValue("finalizerMethodPattern"));
		}

		HashSet<Integer> objectIds = new HashSet<Integer>();
		// For example, "3,17,42" gives {3, 17, 42}, and repeated ids collapse into one entry. A
		// space after a comma makes parseInt throw, since the parts are not trimmed.
		for (String id : cmdLine.getOptionValue("objectIds").split(",")) {
		    objectIds.add(Integer.parseInt(id));
		}
		logger.debug("Mining models for objects " + objectIds);

		ObjectSetDeepTransitiveModelMiner miner = new ObjectSetDeepTransitiveModelMiner(
			traceFile, heapPathLength, objectIds);
		// The pattern is handed to the miner before the trace is read.
		miner.setFinalizerMethodPattern(finalizerMethodPattern);
		miner.readTrace();
		List<TransitiveObjectModel> models = miner.getModels();

		// Same three-step abstraction as in the other tools; each step works on the previous
		// step's result, and the list is updated in place.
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

			models.set(i, objectModel);
		    }
		}

		// Verbose output is the only place the mined models are shown.
		if (cmdLine.hasOption("verbose")) {
		    for (TransitiveObjectModel model : models) {
			System.out.println("Model for type " + model.getClassName());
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
	// Only the trace file is checked; the object ids are validated only by parsing them in main.
	File traceFile = new File(commandLine.getOptionValue("traceFile"));
	if (!traceFile.exists()) {
	    System.out.println("Trace file " + traceFile + " does not exist.");
	    return false;
	}
	return true;
    }

    /**
     * Print the help.
     *
     * @param options Options to print
     */
    private static void printHelp(final Options options) {
	HelpFormatter formatter = new HelpFormatter();
	formatter.printHelp(ObjectSetDeepModelMiner.class.getSimpleName(), options);
    }

    /**
     * @return The options for the command line
     */
    @SuppressWarnings("static-access")
    private static Options createOptions() {
	Options options = new Options();

	// OptionBuilder settings are static and reset by each create, so every group of calls belongs
	// to the option created at its end.
	OptionBuilder.isRequired();
	OptionBuilder.withArgName("file");
	OptionBuilder.hasArg();
	OptionBuilder.withDescription("File with trace information");
	options.addOption(OptionBuilder.create("traceFile"));

	OptionBuilder.isRequired();
	OptionBuilder.withArgName("file");
	OptionBuilder.hasArg();
	OptionBuilder.withDescription("Comma-separated list of object ids");
	options.addOption(OptionBuilder.create("objectIds"));

	// Optional, with one argument, read by main as an int.
	OptionBuilder.withArgName("int");
	OptionBuilder.hasArg();
	OptionBuilder.withDescription("Maximum length of heap paths");
	options.addOption(OptionBuilder.create("heapPathLength"));

	// Optional; compiled with Pattern.compile, so an invalid expression throws there.
	OptionBuilder.withArgName("regexp");
	OptionBuilder.hasArg();
	OptionBuilder.withDescription("Regular expression for finalizer methods");
	options.addOption(OptionBuilder.create("finalizerMethodPattern"));

	OptionBuilder.withDescription("Verbose output");
	options.addOption(OptionBuilder.create("verbose"));

	OptionBuilder.withDescription("Abstract model");
	options.addOption(OptionBuilder.create("abstract"));
	return options;
    }

}
