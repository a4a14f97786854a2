/*
 * Checks PinotTestDriver, run with repository.xml, a versions folder and an output folder. Bug
 * 10001 exists in versions and 10003 only in archive, which build.xml's checkoutversion target
 * copies into versions/<fixId>. 10002 is in neither, so it must be reported as not checked out and
 * get no output file. The test is skipped when /usr/bin/ant is missing, and ibugs.pinot and
 * ibugs.javahome are cleared after it.
 */
package de.pritelix.cs.st.ibugs.examples.pinot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import de.pritelix.cs.st.ibugs.RepositoryFiles;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the driver with the Pinot stand-in of stubs/pinot and Debian's ant, which .ci/run installs.
 */
public class PinotTestDriverTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void clearSettings() {
        System.clearProperty("ibugs.pinot");
        System.clearProperty("ibugs.javahome");
    }

    private void writeSource(String path, String className) throws Exception {
        // Writes an empty class; e.g. path versions/10001/post-fix/org.aspectj/modules/weaver and
        // World give .../weaver/src/World.java.
        RepositoryFiles.write(new File(folder.getRoot(), path + "/src/" + className + ".java"), "class " + className + " {}");
    }

    @Test
    public void runsPinotOnBothVersionsCheckingOutMissingOnes() throws Exception {
        assumeTrue(new File("/usr/bin/ant").canExecute());
        // Resolved against the directory the tests run in.
        System.setProperty("ibugs.pinot", new File("stubs/pinot/pinot").getAbsolutePath());
        System.setProperty("ibugs.javahome", System.getProperty("java.home"));
        final File repository = RepositoryFiles.writeRepository(folder.getRoot());
        RepositoryFiles.write(new File(folder.getRoot(), "build.xml"), "<project><target name=\"checkoutversion\">"
                + "<copy todir=\"versions/${fixId}\"><fileset dir=\"archive/${fixId}\"/></copy></target></project>");
        writeSource("versions/10001/pre-fix/org.aspectj/modules/weaver", "World");
        writeSource("versions/10001/post-fix/org.aspectj/modules/weaver", "World");
        writeSource("archive/10003/pre-fix/org.aspectj/modules/ajde", "Ajde");
        writeSource("archive/10003/post-fix/org.aspectj/modules/ajde", "Ajde");
        final String root = folder.getRoot().getPath();
        String output = RepositoryFiles.output(() -> PinotTestDriver.main(new String[] { repository.getPath(), root + "/versions", root }));
        assertTrue(output, output.contains("Unable to checkout bug \t10002"));
        assertFalse(new File(root, "10002_pre-fix").exists());
        // The post-fix output of 10001 must list exactly its one Java file and the count 1.
        assertEquals("Processing " + root + "/versions/10001/post-fix/org.aspectj/modules/weaver/src/World.java\n1 Java files processed\n",
                FileUtils.readFileToString(new File(root, "10001_post-fix"), "ISO-8859-1"));
        // The pre-fix output of 10003 names the Ajde file under versions, which only the ant
        // checkout can have put there.
        assertTrue(FileUtils.readFileToString(new File(root, "10003_pre-fix"), "ISO-8859-1").contains("/versions/10003/pre-fix/org.aspectj/modules/ajde/src/Ajde.java"));
    }
}
