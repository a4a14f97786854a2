/*
 * Runs the rhino jobs FixDataExtractor, TestCaseFinder and TestRepositoryXMLCreator against the
 * fixture database, which fill rebuilds before each test. IbugsFixture.run starts a job in a
 * separate JVM with the temporary folder as its working directory, so relative arguments such as
 * fixdata or out resolve inside it. Where a later job needs the fixdata folder, FixDataExtractor
 * is called in this JVM with an absolute path. The cvs test is skipped unless cvs is on the PATH.
 */
package de.pritelix.cs.st.ibugs.rhino;

import static de.pritelix.cs.st.ibugs.IbugsFixture.PARSER;
import static de.pritelix.cs.st.ibugs.IbugsFixture.REGRESS;
import static de.pritelix.cs.st.ibugs.IbugsFixture.execute;
import static de.pritelix.cs.st.ibugs.IbugsFixture.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Timestamp;
import java.util.Vector;

import org.apache.commons.io.FileUtils;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.pritelix.cs.st.ibugs.FixData;
import de.pritelix.cs.st.ibugs.IbugsFixture;
import de.pritelix.cs.st.ibugs.TestDatabase;

/**
 * The Rhino jobs, each started from its main: FixDataExtractor, TestCaseFinder and
 * TestRepositoryXMLCreator.
 */
public class RhinoJobsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File root;

    @Before
    public void fill() throws Exception {
        IbugsFixture.fillDatabase();
        root = folder.getRoot();
    }

    @Test
    public void extractorKeepsFixesWithinRhino() throws Exception {
        run(root, FixDataExtractor.class.getName(), "fixdata", TestDatabase.URL);
        // Transactions 300 and 400 are both linked to bugs, but only 300 changes a file under
        // rhino, so fixdata must hold exactly one entry, named 300.
        assertArrayEquals(new String[] { "300" }, new File(root, "fixdata").list());
    }

    @Test
    public void getFixDataReadsACandidateWithItsTimeOfDay() throws Exception {
        // With bug 54321 in bugzilla_bugs and linked to 300 in cb_valid_new, getFixData must
        // return exactly one fix.
        TestDatabase.execute("insert into bugzilla_bugs values (54321, 'normal')");
        TestDatabase.execute("insert into cb_valid_new values (54321, 300)");
        Connection database = DriverManager.getConnection(TestDatabase.URL);
        try {
            Vector<FixData> fixes = new FixDataExtractor(database).getFixData();
            assertEquals(1, fixes.size());
            // Compares milliseconds, so the begin time must keep its time of day, not just the
            // date.
            assertEquals(Timestamp.valueOf("2007-05-01 08:00:00").getTime(), fixes.get(0).getTransaction().getBeginTime().getTime());
        } finally {
            database.close();
        }
    }

    @Test
    public void testCaseFinderExportsTheRegressionTest() throws Exception {
        boolean cvsFound = false;
        for (String directory : System.getenv("PATH").split(File.pathSeparator)) {
            cvsFound |= new File(directory, "cvs").canExecute();
        }
        Assume.assumeTrue("cvs is not on the PATH", cvsFound);
        String cvsRoot = new File(root, "cvsroot").getPath();
        execute(root, "cvs", "-d", cvsRoot, "init");
        File imported = new File(root, "import");
        // REGRESS without its leading /mozilla, because the import below puts the folder's
        // contents under module mozilla.
        File test = new File(imported, REGRESS.substring("/mozilla".length()));
        FileUtils.writeStringToFile(test, "// bug 54321\n", "ISO-8859-1");
        // cvs import -d dates the revision by the file's time: the end of transaction 300.
        test.setLastModified(Timestamp.valueOf("2007-05-01 08:02:00").getTime());
        execute(imported, "cvs", "-d", cvsRoot, "import", "-d", "-m", "import", "mozilla", "vendor", "start");
        FixDataExtractor.main(new String[] { new File(root, "fixdata").getPath(), TestDatabase.URL });
        new File(root, "out/54321/post-fix").mkdirs();

        // The regression test must come out under out/54321/post-fix at its full repository path,
        // with the imported text.
        run(root, TestCaseFinder.class.getName(), "54321", "out", TestDatabase.URL);
        assertEquals("// bug 54321\n", IbugsFixture.read(root, "out/54321/post-fix" + REGRESS));
    }

    @Test
    public void repositoryXMLCreatorWritesTheListedBugs() throws Exception {
        FixDataExtractor.main(new String[] { new File(root, "fixdata").getPath(), TestDatabase.URL });
        File cache = new File(root, "output/54321");
        IbugsFixture.cache(cache, PARSER, "1.5", "class Parser {\n  int last = 0;\n}\n");
        IbugsFixture.cache(cache, PARSER, "1.6", "class Parser {\n  int last = 1;\n}\n");

        // 65432 is passed too but must not appear, since its transaction 400 is not in fixdata.
        String xml = run(root, TestRepositoryXMLCreator.class.getName(), TestDatabase.URL, "54321", "65432");
        assertTrue(xml, xml.contains("<bug id=\"54321\" transactionid=\"300\">"));
        assertFalse(xml, xml.contains("65432"));
        assertTrue(xml, xml.contains("<property name=\"files-churned\" value=\"1\"/>"));
        assertTrue(xml, xml.contains("<concisefingerprint>M</concisefingerprint>"));
        assertTrue(xml, xml.contains("<tag>parser</tag>"));
        assertTrue(xml, xml.contains("<bugreport>Parser drops the last token.</bugreport>"));
        // The test file is named without the leading slash of REGRESS.
        assertTrue(xml, xml.contains("<test file=\"mozilla/js/tests/js1_5/Regress/regress-54321.js\"/>"));
        // The diff's < and > appear as &lt; and &gt; in the XML.
        assertTrue(xml, xml.contains("revision=\"1.6\" state=\"changed\">2c2\n&lt;   int last = 0;\n---\n"
                + "&gt;   int last = 1;\n</file>"));
        assertTrue(xml, xml.contains("name=\"" + REGRESS + "\" revision=\"1.1\" state=\"new\"/>"));
    }
}
