/*
 * Parses the required options and loads from each model file the model that methodToFix reached at
 * the given heap path. It then picks a fix strategy by name and has it generate fixes from the two
 * models and the program's class files. FixRunner compiles the fixes and runs the test with each,
 * and the fixes that pass are printed. A missing model or unknown strategy prints help and stops;
 * a parse error is logged and help printed.
 */
package de.pritelix.cs.st.adabu2.pachika.cli;

import de.pritelix.cs.st.adabu2.eval.models.heappath.HeapPath;
import de.pritelix.cs.st.adabu2.pachika.instrument.FixRunner;
import de.pritelix.cs.st.adabu2.pachika.instrument.JavaClass;
import de.pritelix.cs.st.adabu2.pachika.instrument.ViolatedPreconditionFixStrategy;
import de.pritelix.cs.st.adabu2.pachika.instrument.ViolatedPreconditionJungMethodInsertionStrategy;
import de.pritelix.cs.st.adabu2.pachika.instrument.ViolatedPreconditionMethodInsertionStrategy;
import de.pritelix.cs.st.adabu2.pachika.instrument.ViolatedPreconditionReturnDefaultValueStrategy;
import de.pritelix.cs.st.adabu2.transmodels.TransitiveObjectModel;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import org.softevo.util.source.ClassPathClassFileSource;

/**
 * Generates fixes for a method from the models of a failing and a passing run (HeapPathModelMiner
 * output), runs the test with each fix and prints the fixes whose test passes.
 */
public class FixGenerator {

    private static final Logger logger = Logger.getLogger(FixGenerator.class);

    /**
     * @param args
     *            Command line arguments
     * @throws IOException
     *             If reading the models, the class files or running a test fails
     */
    public static void main(final String[] args) throws IOException {
	// Every option is required, so leaving one out surfaces as a ParseException.
	Options options = createOptions();
	CommandLineParser parser = new PosixParser();

	try {
	    CommandLine cmdLine = parser.parse(options, args);
	    MethodIdentifier methodToFix = new MethodIdentifier(cmdLine.getOptionValue("methodToFix"));
	    String heapPath = cmdLine.getOptionValue("heapPath");
	    Map.Entry<HeapPath, TransitiveObjectModel> failing = getModel(new File(cmdLine
		    .getOptionValue("failingModels")), methodToFix, heapPath);
	    Map.Entry<HeapPath, TransitiveObjectModel> passing = getModel(new File(cmdLine
		    .getOptionValue("passingModels")), methodToFix, heapPath);
	    ViolatedPreconditionFixStrategy strategy = createStrategy(cmdLine.getOptionValue("strategy"));
	    // All three lookups run first, so each missing piece prints its own message before the
	    // help.
	    if (failing == null || passing == null || strategy == null) {
		printHelp(options);
		return;
	    }

	    // The heap path passed on is the failing model's key as getModel found it.
	    List<JavaClass> fixes = strategy.getFixes(methodToFix, failing.getValue(), passing.getValue(),
		    failing.getKey(), new ClassPathClassFileSource(cmdLine.getOptionValue("classPath")));
	    FixRunner runner = new FixRunner(cmdLine.getOptionValue("testCommand"), new File(cmdLine
		    .getOptionValue("workingDirectory")), new File(cmdLine.getOptionValue("tmpDirectory")), fixes,
		    cmdLine.getOptionValue("compileClassPath"));
	    List<JavaClass> successfulFixes = runner.processFixes();
	    // For example, "4 fixes generated, 1 passed the test.", followed by the source of each
	    // passing fix.
	    System.out.println(fixes.size() + " fixes generated, " + successfulFixes.size() + " passed the test.");
	    for (JavaClass fix : successfulFixes) {
		System.out.println(fix.getContent());
	    }
	} catch (ParseException parseException) {
	    logger.fatal(parseException);
	    printHelp(options);
	}
    }

    /**
     * @return the first model in the file that an invocation of the method reached at the heap
     *         path written as given (e.g. param0.cart), with that path; null if there is none
     */
    private static Map.Entry<HeapPath, TransitiveObjectModel> getModel(final File file,
	    final MethodIdentifier method, final String heapPath) throws IOException {
	// The file holds, per method, one map per invocation from heap path to model; each call reads
	// the whole file again.
	HashMap<MethodIdentifier, Vector<HashMap<HeapPath, TransitiveObjectModel>>> models = new ObjectReaderWriter<HashMap<MethodIdentifier, Vector<HashMap<HeapPath, TransitiveObjectModel>>>>()
		.read(file);
	// Invocations are searched in stored order and the first match is returned, so later
	// invocations with the same path are ignored.
	if (models.containsKey(method)) {
	    for (HashMap<HeapPath, TransitiveObjectModel> invocationModels : models.get(method)) {
		for (Map.Entry<HeapPath, TransitiveObjectModel> entry : invocationModels.entrySet()) {
		    // Matching is by printed form, so the argument must be written exactly as HeapPath
		    // prints it, for example param0.cart.
		    if (entry.getKey().toString().equals(heapPath)) {
			return entry;
		    }
		}
	    }
	}
	System.out.println("No model for " + method + " at " + heapPath + " in " + file + ".");
	return null;
    }

    /**
     * The name never is null because the option is required; the comparison is exact and
     * case-sensitive.
     */
    private static ViolatedPreconditionFixStrategy createStrategy(final String name) {
	if (name.equals("methodInsertion")) {
	    return new ViolatedPreconditionMethodInsertionStrategy();
	} else if (name.equals("jungMethodInsertion")) {
	    return new ViolatedPreconditionJungMethodInsertionStrategy();
	} else if (name.equals("returnDefaultValue")) {
	    return new ViolatedPreconditionReturnDefaultValueStrategy();
	}
	System.out.println("Unknown strategy " + name + ".");
	return null;
    }

    private static void printHelp(final Options options) {
	HelpFormatter formatter = new HelpFormatter();
	formatter.printHelp(FixGenerator.class.getSimpleName(), options);
    }

    /**
     * @return The options for the command line, all required
     */
    @SuppressWarnings("static-access")
    private static Options createOptions() {
	Options options = new Options();
	// Each row holds the option name, its argument name and its description.
	String[][] arguments = {
		{ "failingModels", "file", "HeapPathModelMiner output of the failing run" },
		{ "passingModels", "file", "HeapPathModelMiner output of the passing run" },
		{ "methodToFix", "method", "Method to insert the fix into, e.g. a/B.m()V#1" },
		{ "heapPath", "path", "Path from the method to the modelled object, e.g. param0.cart" },
		{ "strategy", "name", "methodInsertion, jungMethodInsertion or returnDefaultValue" },
		{ "classPath", "path", "Class path of the program's class files" },
		{ "testCommand", "command", "Test command; the JVM options of a fix are appended to it" },
		{ "workingDirectory", "dir", "Directory the test runs in" },
		{ "tmpDirectory", "dir", "Directory the fixes are compiled in" },
		{ "compileClassPath", "path", "Class path to compile and load the fixes with" } };
	for (String[] argument : arguments) {
	    // OptionBuilder keeps these settings in static state until create uses and resets them, so
	    // all four calls must come before each create.
	    OptionBuilder.isRequired();
	    OptionBuilder.withArgName(argument[1]);
	    OptionBuilder.hasArg();
	    OptionBuilder.withDescription(argument[2]);
	    options.addOption(OptionBuilder.create(argument[0]));
	}
	return options;
    }
}
