/*
 * Compiles and runs candidate modifier classes to find those that let a test command succeed.
 * processFixes walks the fixes in order. compile writes each class's source into package folders
 * under tmpDirectory and runs javac there. runTest starts the test command with tmpDirectory added
 * to the boot class path, a Java agent and a property naming the modifier. Both go through
 * runProcess, which treats only the expected exit value within 60 seconds as success.
 */
package de.pritelix.cs.st.adabu2.pachika.instrument;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class FixRunner {
    protected final static Logger logger = Logger.getLogger(FixRunner.class);

    protected List<JavaClass> fixes;

    /**
     * Directory the test command runs in; compilation runs in tmpDirectory instead.
     */
    protected File workingDirectory;

    /**
     * Class path given to javac and appended to the boot class path, in both places joined with
     * ":".
     */
    protected String compileClassPath;

    protected File tmpDirectory;

    /**
     * Parsed with CommandLine.parse; the agent, boot class path and modifier options are appended
     * after its own arguments.
     */
    protected String testCommand;

    public FixRunner(String testCommand, File workingDirectory,
            File tmpDirectory, List<JavaClass> fixes, String compileClassPath) {
        super();
        this.testCommand = testCommand;
        this.workingDirectory = workingDirectory;
        this.tmpDirectory = tmpDirectory;
        this.fixes = fixes;
        this.compileClassPath = compileClassPath;
    }

    /**
     * Each fix is compiled and then tested, one at a time. Only fixes that compile and whose test
     * command exits with 0 are returned, in their original order.
     */
    public List<JavaClass> processFixes() throws IOException {
        List<JavaClass> successfullFixes = new Vector<JavaClass>();
        // Starts at 1 and increases for every fix, compiled or not, and is passed to runTest as
        // fixNumber.
        int fixCounter = 1;
        for (JavaClass javaClass : fixes) {
            logger.debug("Checking fix: " + javaClass.getContent());
            // Short-circuit: runTest is skipped when compilation fails.
            boolean hasPassed = compile(javaClass) && runTest(javaClass, fixCounter);
            if (hasPassed) {
                logger.info("Found a fix for the test: ");
                logger.info(javaClass.getContent());
                successfullFixes.add(javaClass);
            }
            fixCounter++;
        }
        return successfullFixes;
    }

    protected boolean runTest(JavaClass javaClass, int fixNumber)
            throws IOException {
        String modifierClass = javaClass.getPackageName() + "."
                + javaClass.getClassName();
        CommandLine commandLine = CommandLine.parse(testCommand);
        // Appending tmpDirectory lets the boot class path reach the freshly compiled modifier
        // class next to compileClassPath.
        commandLine.addArgument("-Xbootclasspath/a:"
                + tmpDirectory.getAbsolutePath() + ":" + compileClassPath);
        commandLine
                .addArgument("-javaagent:" + System.getProperty("adabu2.agentjar", "/scratch2/builder/bin/projects/adabu2/adabu2-pachika/target/adabu2-pachika-0.4-SNAPSHOT.jar"));
        // The fully qualified name of the modifier to load, e.g.
        // "de.pritelix.cs.st.adabu2.pachika.instrument.MethodCallInjector".
        commandLine.addArgument("-Dadabu2.modifier=" + modifierClass);
        return runProcess(commandLine, 0, workingDirectory);
    }

    protected boolean compile(JavaClass javaClass) throws IOException {
        File packageDirectory = new File(tmpDirectory.getAbsolutePath()
                + File.separator
                + javaClass.getPackageName().replace('.', '/'));
        // mkdirs creates missing parent folders and does nothing when the folder already exists.
        packageDirectory.mkdirs();
        File classFile = new File(packageDirectory.getAbsolutePath()
                + File.separator + javaClass.getClassName() + ".java");
        // No charset is passed, so the platform default encoding is used.
        FileUtils.writeStringToFile(classFile, javaClass.getContent());
        CommandLine commandLine = null;
        // On every system the adabu2.javac property takes precedence; only the fallback path
        // differs between Linux and other systems.
        if (System.getProperty("os.name").equalsIgnoreCase("linux")) {
            commandLine = CommandLine.parse(System.getProperty("adabu2.javac", "/usr/lib/jvm/jdk1.6.0/bin/javac"));

        } else {
            commandLine = CommandLine
                    .parse(System.getProperty("adabu2.javac", "/scratch2/builder/soylatte/bin/javac"));
        }
        commandLine.addArguments("-cp");
        // "." is tmpDirectory, the compile's working directory, so classes compiled there earlier
        // are on the class path.
        commandLine.addArgument(compileClassPath + ":.");
        // Source path relative to tmpDirectory; e.g. package a.b and class C give a/b/C.java.
        commandLine.addArgument(javaClass.getPackageName().replace('.', '/')
                + "/" + javaClass.getClassName() + ".java");
        return runProcess(commandLine, 0, tmpDirectory);
    }

    protected boolean runProcess(CommandLine commandLine, int expectedExitValue,
            File workingDirectory) throws IOException {
        logger.debug("Executing command line " + commandLine.toString());
        // The watchdog kills the process after 60,000 ms.
        ExecuteWatchdog watchdog = new ExecuteWatchdog(60 * 1000);
        DefaultExecutor executor = new DefaultExecutor();
        logger.debug("Setting working directory " + workingDirectory + ".");

        executor.setWorkingDirectory(workingDirectory);
        executor.setWatchdog(watchdog);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // With the expected value set, DefaultExecutor throws ExecuteException on any other exit
        // value, so those runs reach the catch block and return false.
        executor.setExitValue(expectedExitValue);
        // A single stream given to PumpStreamHandler collects both standard output and standard
        // error.
        executor.setStreamHandler(new PumpStreamHandler(out));
        try {
            int exitValue = executor.execute(commandLine);
            String output = out.toString();
            try {
                // Pauses half a second after the process ends before logging.
                Thread.sleep(500);
            } catch (InterruptedException exception) {
            }
            if (output != null) {
                logger.debug("Process exit value " + exitValue);
                logger.trace("Output " + output);
            }
            return true;
        } catch (ExecuteException exception) {
            // The exit value and captured output are logged at error level. Other IOExceptions
            // from execute propagate to the caller.
            int exitValue = exception.getExitValue();
            String output = out.toString();
            logger.error("Process threw an exception and ended with "
                    + exitValue, exception);
            logger.error("Output " + output);
        }
        return false;
    }

}
