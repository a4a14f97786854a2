/*
 * Reads a trace and records, for each invocation of the methods that match a regular expression,
 * the values it used by heap path. The resulting map is written to a file with ObjectReaderWriter.
 * An option picks the simple or the full miner, and heap paths default to length 2. A parse error
 * is logged and help printed.
 */
package de.pritelix.cs.st.adabu2.pachika.cli;

import de.pritelix.cs.st.adabu2.eval.models.Value;
import de.pritelix.cs.st.adabu2.eval.models.heappath.HeapPath;
import de.pritelix.cs.st.adabu2.pachika.miner.SimpleUsedObjectSetMiner;
import de.pritelix.cs.st.adabu2.pachika.miner.UsedObjectSetMiner;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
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
 * Writes the objects used by each invocation of the matching methods, by heap path: the voFile
 * that HeapPathModelMiner and HeapPathDeepModelMiner read.
 */
public class UsedObjectsMiner {

    private static final Logger logger = Logger
	    .getLogger(UsedObjectsMiner.class);

    /**
     * @param args
     *            Command line arguments
     * @throws IOException
     *             If reading the trace or writing the output fails
     */
    public static void main(final String[] args) throws IOException {
	Options options = createOptions();
	CommandLineParser parser = new PosixParser();

	try {
	    CommandLine cmdLine = parser.parse(options, args);
	    File traceFile = new File(cmdLine.getOptionValue("traceFile"));
	    // A missing trace stops the run before any output file is written.
	    if (!traceFile.exists()) {
		System.out.println("Trace file " + traceFile + " does not exist.");
		return;
	    }
	    // An invalid regular expression throws PatternSyntaxException, which is not caught here.
	    Pattern methodPattern = Pattern.compile(cmdLine
		    .getOptionValue("methodPattern"));
	    int heapPathLength = 2;
	    if (cmdLine.hasOption("heapPathLength")) {
		// A non-numeric value throws NumberFormatException, which is not caught here.
		heapPathLength = Integer.parseInt(cmdLine
			.getOptionValue("heapPathLength"));
	    }
	    logger.info("Using maximum heap path length of " + heapPathLength);

	    // Per method, one map per invocation, from heap path to the value used there.
	    HashMap<MethodIdentifier, Vector<HashMap<HeapPath, Value>>> invocationData;
	    // Both miners take the same arguments; readTrace must run before getInvocationData has
	    // anything to return.
	    if (cmdLine.hasOption("simple")) {
		SimpleUsedObjectSetMiner miner = new SimpleUsedObjectSetMiner(
			traceFile, methodPattern, heapPathLength,
			SimpleUsedObjectSetMiner.INCLUDE_ALL);
		miner.readTrace();
		invocationData = miner.getInvocationData();
	    } else {
		UsedObjectSetMiner miner = new UsedObjectSetMiner(traceFile,
			methodPattern, heapPathLength,
			UsedObjectSetMiner.INCLUDE_ALL);
		miner.readTrace();
		invocationData = miner.getInvocationData();
	    }
	    // Written even when no invocation matched, giving an empty map.
	    new ObjectReaderWriter<HashMap<MethodIdentifier, Vector<HashMap<HeapPath, Value>>>>()
		    .write(invocationData, new File(cmdLine
			    .getOptionValue("outputFile")));
	} catch (ParseException parseException) {
	    logger.fatal(parseException);
	    HelpFormatter formatter = new HelpFormatter();
	    formatter.printHelp(UsedObjectsMiner.class.getSimpleName(), options);
	}
    }

    /**
     * @return The options for the command line
     */
    @SuppressWarnings("static-access")
    private static Options createOptions() {
	Options options = new Options();

	// OptionBuilder keeps settings in static state until create uses and resets them, so each
	// option's calls must come directly before its create.
	OptionBuilder.isRequired();
	OptionBuilder.withArgName("file");
	OptionBuilder.hasArg();
	OptionBuilder.withDescription("File with trace information");
	options.addOption(OptionBuilder.create("traceFile"));

	OptionBuilder.isRequired();
	OptionBuilder.withArgName("regexp");
	OptionBuilder.hasArg();
	OptionBuilder.withDescription("Regular expression for methods, e.g. a/b/C.m\\(.*");
	options.addOption(OptionBuilder.create("methodPattern"));

	// Optional; when it is absent the length stays 2.
	OptionBuilder.withArgName("int");
	OptionBuilder.hasArg();
	OptionBuilder.withDescription("Maximum length of heap paths");
	options.addOption(OptionBuilder.create("heapPathLength"));

	// A flag without an argument: only its presence is checked.
	OptionBuilder.withDescription("Use the simple miner (parameters, astores and their fields)");
	options.addOption(OptionBuilder.create("simple"));

	OptionBuilder.isRequired();
	OptionBuilder.withArgName("file");
	OptionBuilder.hasArg();
	OptionBuilder.withDescription("File invocation data is written to");
	options.addOption(OptionBuilder.create("outputFile"));
	return options;
    }

}
