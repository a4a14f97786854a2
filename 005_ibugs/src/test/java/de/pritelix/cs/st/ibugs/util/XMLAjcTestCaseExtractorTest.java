/*
 * Tests for XMLAjcTestCaseExtractor, which copies the ajc-test entries named by title from a suite
 * XML file into a new target file. The first test runs it through main and checks the output: the
 * DOCTYPE is kept, DTD entities are expanded, unnamed tests are left out, and there is a single
 * suite root. The second test calls the constructor and extract() directly, and shows that a suite
 * file that cannot be parsed falls back to the main test file.
 */
package de.pritelix.cs.st.ibugs.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.pritelix.cs.st.ibugs.RepositoryFiles;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XMLAjcTestCaseExtractorTest {

    /**
     * JUnit creates a new root folder for each test and deletes it afterwards, so the two tests
     * never see each other's files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writesTheNamedTestCasesWithEntitiesFromTheSuitesDtd() throws Exception {
        File suite = new File(folder.getRoot(), "tests/ajcTests.xml");
        RepositoryFiles.write(new File(folder.getRoot(), "tests/ajcTestSuite.dtd"), "<!ENTITY bugsDir \"bugs\">");
        // The DOCTYPE path "../tests/ajcTestSuite.dtd" resolves from the tests folder back to the
        // DTD written just above. The first ajc-test uses &bugsDir; from that DTD, so that file
        // must exist before the suite is parsed.
        RepositoryFiles.write(suite, "<!DOCTYPE suite SYSTEM \"../tests/ajcTestSuite.dtd\">\n<suite>"
                + "<ajc-test dir=\"&bugsDir;\" title=\"World lookup\"><compile files=\"Pr10001.java\"/></ajc-test>"
                + "<ajc-test dir=\"bugs\" title=\"Shadow munger\"><compile files=\"Pr10003.java\"/></ajc-test></suite>");
        File target = new File(folder.getRoot(), "selected.xml");
        // The title is passed in upper case, yet "World lookup" is selected, so titles are matched
        // without regard to case.
        XMLAjcTestCaseExtractor.main(new String[] { suite.getPath(), target.getPath(), "WORLD LOOKUP" });
        String written = FileUtils.readFileToString(target, "ISO-8859-1");
        assertTrue(written, written.contains("<!DOCTYPE suite SYSTEM \"../tests/ajcTestSuite.dtd\">"));
        // The output has dir="bugs", not the &bugsDir; reference, so the entity was expanded while
        // parsing.
        assertTrue(written, written.contains("<ajc-test dir=\"bugs\" title=\"World lookup\">"));
        assertFalse(written, written.contains("Shadow munger"));
        // Splitting on "<suite>" and subtracting one counts how often it occurs. For example,
        // "x<suite>y" splits into two parts, giving one.
        assertEquals(1, written.split("<suite>").length - 1);
    }

    @Test
    public void aSuiteFileThatFailsToParseFallsBackToTheMainTestFile() throws Exception {
        File mainTestFile = new File(folder.getRoot(), "tests/ajcTests.xml");
        RepositoryFiles.write(mainTestFile, "<suite><ajc-test dir=\"bugs\" title=\"World lookup\"><compile files=\"Pr10001.java\"/></ajc-test></suite>");
        File suite = new File(folder.getRoot(), "tests/pr10001.xml");
        // The ajc-test element here is never closed, so this suite is not well-formed XML and
        // cannot be parsed.
        RepositoryFiles.write(suite, "<suite><ajc-test dir=\"bugs\" title=\"World lookup\"></suite>");
        File target = new File(folder.getRoot(), "selected.xml");
        new XMLAjcTestCaseExtractor(suite, mainTestFile, target, new Vector<String>(Arrays.asList("World lookup")),
                mainTestFile.getParentFile()).extract();
        String written = FileUtils.readFileToString(target, "ISO-8859-1");
        // This compile element exists only in the main test file, so finding it proves the
        // fallback was used.
        assertTrue(written, written.contains("<compile files=\"Pr10001.java\"/>"));
    }
}
