package de.pritelix.cs.st.ibugs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import org.apache.commons.io.FileUtils;

/**
 * The bug repository file the tests of its readers share, and the capture of a job's output.
 */
public class RepositoryFiles {

    /** A job's start. */
    public interface Job {
        void run() throws Exception;
    }

    /**
     * Writes repository.xml into the directory: bug 10001 changes World and WorldTest and adds a
     * test, bug 10002 changes only tests, bug 10003 changes Ajde and Shadow.
     */
    public static File writeRepository(File directory) throws IOException {
        File file = new File(directory, "repository.xml");
        write(file, "<bugrepository>\n"
                + "<bug id=\"10001\"><testsforfix type=\"new\"><test file=\"/org.aspectj/modules/tests/bugs/Pr10001.java\"/></testsforfix>\n"
                + "<fixedFiles><file name=\"/org.aspectj/modules/weaver/src/org/aspectj/weaver/World.java\" revision=\"1.7\" state=\"changed\">diff</file>\n"
                + "<file name=\"/org.aspectj/modules/weaver/testsrc/org/aspectj/weaver/WorldTest.java\" revision=\"1.3\" state=\"changed\">diff</file>\n"
                + "<file name=\"/org.aspectj/modules/tests/bugs/Pr10001.java\" revision=\"1.1\" state=\"new\">class Pr10001 {}</file></fixedFiles></bug>\n"
                + "<bug id=\"10002\"><fixedFiles><file name=\"/org.aspectj/modules/tests/ajcTests.xml\" revision=\"1.90\" state=\"changed\"/></fixedFiles></bug>\n"
                + "<bug id=\"10003\"><fixedFiles><file name=\"/org.aspectj/modules/ajde/src/org/aspectj/ajde/Ajde.java\" revision=\"1.2\" state=\"changed\"/>\n"
                + "<file name=\"/org.aspectj/modules/weaver5/java5-src/org/aspectj/weaver/Shadow.java\" revision=\"1.4\" state=\"changed\"/></fixedFiles></bug>\n"
                + "</bugrepository>\n");
        return file;
    }

    /** Writes the text to the file, making its folders. */
    public static void write(File file, String text) throws IOException {
        FileUtils.writeStringToFile(file, text, "ISO-8859-1");
    }

    /** Runs the job and returns what it printed to System.out. */
    public static String output(Job job) throws Exception {
        PrintStream standardOutput = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            job.run();
        } finally {
            System.setOut(standardOutput);
        }
        return bytes.toString();
    }
}
