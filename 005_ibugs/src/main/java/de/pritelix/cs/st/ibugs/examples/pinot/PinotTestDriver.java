/*
 * Reads a bug repository through a Commons Digester and, for each bug id, makes sure a checkout
 * folder exists under the version directory. If the folder is missing, it runs the Ant
 * "checkoutversion" target from the repository file's folder to create it. For each checked-out
 * bug, processVersion runs the external tool named by the ibugs.pinot property once per module
 * source folder, first in the pre-fix tree and then in the post-fix tree. It writes the collected
 * output to one result file per bug and tree. watchProcess drains a child's streams on two threads
 * before the caller waits for exit, and the Ant ProcessBuilder built in the constructor is shared
 * by every checkout.
 */
package de.pritelix.cs.st.ibugs.examples.pinot;

import de.pritelix.cs.st.ibugs.util.xml.Bug;
import de.pritelix.cs.st.ibugs.util.xml.BugRepository;
import de.pritelix.cs.st.ibugs.util.xml.DigesterCreator;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.digester.Digester;
import org.apache.commons.io.FileUtils;
import org.softevo.util.io.ContinuousStreamMonitor;
import org.xml.sax.SAXException;

/**
 * Checks out the pre-fix and post-fix versions of every bug in a repository
 * and runs pinot on their module sources.
 */
public class PinotTestDriver {

    /**
     * The root directory of all versions.
     */
    private File versionDirectory;

    /**
     * The bug repository.
     */
    private File repositoryFile;

    /**
     * Store the results in this directory.
     */
    private File resultDirectory;

    /**
     * Reuse this for all ant invocations.
     */
    private ProcessBuilder antProcessBuilder = null;

    /**
     * The shared Ant builder is created here, so createAntProcess relies on the constructor having
     * run.
     */
    public PinotTestDriver(final File repositoryFile,
	    final File versionDirectory, final File resultDirectory) {
	this.repositoryFile = repositoryFile;
	this.versionDirectory = versionDirectory;
	this.resultDirectory = resultDirectory;
	antProcessBuilder = createAntProcessBuilder();
    }

    @SuppressWarnings("unchecked")
    public void processVersions(final PrintStream out) throws IOException,
	    SAXException, InterruptedException {

	Digester bugRepositoryDigester = DigesterCreator
		.getRepositoryDigester();

	// The Digester rules supplied by DigesterCreator decide which object parse returns; the cast
	// assumes the root is a BugRepository.
	BugRepository repository = (BugRepository) bugRepositoryDigester.parse(repositoryFile);

	HashMap<String, Bug> bugs = repository.getBugs();

	// HashMap key order is unspecified, so bugs are processed and reported in no fixed order.
	for (String bugId : bugs.keySet()) {
	    out.println("Processing bug " + bugId);
	    Bug bug = bugs.get(bugId);

	    // An existing folder named after the bug id counts as already checked out; its contents
	    // are not inspected.
	    File checkoutDirectory = new File(versionDirectory
		    .getAbsolutePath()
		    + File.separator
		    + bugId);

	    boolean isCheckedOut = false;

	    if (checkoutDirectory.exists()) {

		isCheckedOut = true;
	    }

	    // This stays null when the folder already exists; the failure branch that prints it is
	    // only reachable after a checkout attempt has assigned it.
	    StringBuffer outputBuffer = null;

	    if (!isCheckedOut) {

		// For bug id 42 the command is the Ant executable followed by "-DfixId=42
		// checkoutversion", run in the folder holding the repository file.
		Process checkoutProcess = createAntProcess(repositoryFile.getParentFile(),
			new String[] { "-DfixId=" + bugId, "checkoutversion"});

		outputBuffer = new StringBuffer();
		StringBuffer errorBuffer = new StringBuffer();

		// The streams are drained before waitFor so the child cannot stall on a full pipe; the
		// builder merges stderr into stdout, so errorBuffer stays empty.
		watchProcess(checkoutProcess, false, outputBuffer,
			errorBuffer);

		int result = checkoutProcess.waitFor();

		// Only exit code 0 counts as a successful checkout; any other code falls through to the
		// failure message.
		if (result == 0) {

		    isCheckedOut = true;
		}
	    }

	    if (isCheckedOut) {

		out.println("Checkout successful for bug " + bugId);

		/*
		 * Checkout processed fine. Determine the directories where the
		 * "modules" subdirectory is located and pass them on to the
		 * compilation process.
		 */
		File bugDirectory = new File(versionDirectory
			.getAbsolutePath()
			+ File.separator
			+ bugId);

		File prefixModuleDirectory = new File(bugDirectory
			.getAbsolutePath()
			+ File.separator
			+ "pre-fix" + File.separator + "org.aspectj" + File.separator + "modules");

		File postfixModuleDirectory = new File(bugDirectory
			.getAbsolutePath()
			+ File.separator
			+ "post-fix" + File.separator + "org.aspectj" + File.separator + "modules");

		// Each call writes its own result file, named with "pre-fix" or "post-fix", so the two
		// runs do not overwrite each other.
		processVersion(prefixModuleDirectory, out, "pre-fix", bugId, resultDirectory);
		processVersion(postfixModuleDirectory, out, "post-fix", bugId, resultDirectory);
	    } else {

		out.println("Unable to checkout bug \t" + bugId);
		out.println(outputBuffer.toString());
	    }
	}
    }

    /**
     * Each direct subfolder of moduleDirectory that has a src folder gets one tool run. The output
     * of all runs accumulates in a single buffer, which is written once at the end.
     */
    protected void processVersion(File moduleDirectory, PrintStream out, String suffix, String bugId, File resultDirectory) throws IOException, InterruptedException {

	/*
	 * For each module check if it has a src directory below.
	 */
	ProcessBuilder pinotProcessBuilder = new ProcessBuilder(System.getProperty("ibugs.pinot", "/scratch2/builder/pinot/pinot/bin/pinot"));
	// Merging stderr into stdout makes the tool's error messages end up in the result file
	// together with its normal output.
	pinotProcessBuilder.redirectErrorStream(true);

	File[] moduleDirectories = moduleDirectory.listFiles();

	StringBuffer outputBuffer = new StringBuffer();
	StringBuffer errorBuffer = new StringBuffer();

	for (File module : moduleDirectories) {

	    if (module.isDirectory()) {

		File srcDirectory = new File(module.getAbsolutePath()
			+ File.separator + "src");

		if (srcDirectory.exists()) {

		    // The vector holds the whole command line: tool path, "-bootclasspath", its value, and
		    // then the absolute path of every .java file under src.
		    Vector<String> javaFiles = new Vector<String>();
		    javaFiles.add(System.getProperty("ibugs.pinot", "/scratch2/builder/pinot/pinot/bin/pinot"));
		    javaFiles.add("-bootclasspath");
		    javaFiles.add(System.getProperty("ibugs.pinotbootclasspath", "/scratch2/builder/pinot/pinot/lib/rt.jar"));
		    addAllJavaFiles(srcDirectory, javaFiles);

		    pinotProcessBuilder.command(javaFiles);
		    Process pinotProcess = pinotProcessBuilder.start();

		    watchProcess(pinotProcess, false, outputBuffer, errorBuffer);
		    // The exit code is ignored, so a failing run still contributes its output and the loop
		    // moves on to the next module.
		    pinotProcess.waitFor();
		}
	    }
	}

	// For bug 42 with suffix "post-fix", the file is named 42_post-fix. It is written even when no
	// module had a src folder, in which case it is empty.
	File resultFile = new File(resultDirectory.getAbsolutePath() +
		File.separator + bugId + "_" + suffix);
	System.out.println("Writing results to file " + resultFile);
	FileUtils.writeStringToFile(resultFile, outputBuffer.toString(), "ISO-8859-1");

    }

    /**
     * Starts one reader thread per stream and waits until both have read their stream to the end,
     * so the buffers hold all of the process's output. Callers must call this before waiting on the
     * process.
     */
    protected void watchProcess(final Process process,
	    final boolean echoOutput, StringBuffer outputBuffer, StringBuffer errorBuffer) throws InterruptedException {
	ContinuousStreamMonitor outputStreamMonitor = new ContinuousStreamMonitor(
		process.getInputStream(), outputBuffer, echoOutput);

	ContinuousStreamMonitor errorStreamMonitor = new ContinuousStreamMonitor(
		process.getErrorStream(), errorBuffer, echoOutput);

	Thread outputThread = new Thread(outputStreamMonitor);
	Thread errorThread = new Thread(errorStreamMonitor);
	outputThread.start();
	errorThread.start();
	outputThread.join();
	errorThread.join();
    }

    protected void watchProcess(final Process process,
	    final boolean echoOutput) throws InterruptedException {
	StringBuffer outputBuffer = new StringBuffer();
	StringBuffer errorBuffer = new StringBuffer();
	watchProcess(process, echoOutput, outputBuffer, errorBuffer);
    }

    /**
     * Walks depth first and descends into every subfolder. Only the absolute paths of files whose
     * names end in ".java" are appended to the caller's vector. Order follows listFiles, which
     * does not guarantee any order.
     */
    public void addAllJavaFiles(final File directory, final Vector<String> files) {

	File[] children = directory.listFiles();

	for (File file : children) {

	    if (!file.isDirectory()) {

		if (file.getName().endsWith(".java")) {

		    files.add(file.getAbsolutePath());
		}
	    } else {

		addAllJavaFiles(file, files);
	    }
	}
    }

    public static void main(final String[] args) throws IOException, SAXException, InterruptedException {

	// Anything other than exactly three arguments prints the usage line and does nothing else.
	if (args.length != 3) {
	    System.out
		    .println("Usage: <repositoryfile> <versiondirectory> <resultdirectory>");
	} else {
	    File repositoryFile = new File(args[0]);
	    File versionDirectory = new File(args[1]);
	    File resultDirectory = new File(args[2]);
	    PinotTestDriver evaluator = new PinotTestDriver(repositoryFile,
		    versionDirectory, resultDirectory);
	    evaluator.processVersions(System.out);
	}

    }

    /**
     * Each call overwrites the shared builder's command and working folder; a process already
     * started keeps the settings it was started with.
     */
    protected Process createAntProcess(File baseDirectory, String[] arguments)
    throws IOException {
	Vector<String> commandLine = new Vector<String>();
	commandLine.add(System.getProperty("ibugs.ant", "/usr/bin/ant"));

	for (String argument : arguments) {

	    commandLine.add(argument);
	}

	antProcessBuilder.command(commandLine);
	antProcessBuilder.directory(baseDirectory);

	return antProcessBuilder.start();
    }

    /**
     * The child environment gets ANT_HOME and JAVA_HOME from system properties with built-in
     * defaults. The initial command is only a placeholder, because createAntProcess replaces it on
     * every call.
     */
    public static ProcessBuilder createAntProcessBuilder() {
	ProcessBuilder result = new ProcessBuilder(System.getProperty("ibugs.ant", "/usr/bin/ant"));
	Map<String, String> environment = result.environment();
	environment.put("ANT_HOME", System.getProperty("ibugs.anthome", "/usr/share/ant"));
	environment.put("JAVA_HOME", System.getProperty("ibugs.javahome", "/home/builder/bin/jdk1.5.0_04_exp"));
	result.redirectErrorStream(true);

	return result;
    }

}
