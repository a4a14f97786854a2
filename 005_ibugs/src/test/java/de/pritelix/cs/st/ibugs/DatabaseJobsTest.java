/*
 * Runs the AspectJ database jobs on a test database and a cached repository copy under a temporary
 * root, then checks their files and output. Before each test, fill loads the database through
 * IbugsFixture, fills root/cache and creates root/out. Most jobs run through IbugsFixture.run with
 * the root; two tests first call FixDataExtractor.main directly to create the fixdata folder that
 * the next job reads.
 */
package de.pritelix.cs.st.ibugs;

import static de.pritelix.cs.st.ibugs.IbugsFixture.A;
import static de.pritelix.cs.st.ibugs.IbugsFixture.BUG_TEST;
import static de.pritelix.cs.st.ibugs.IbugsFixture.read;
import static de.pritelix.cs.st.ibugs.IbugsFixture.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Timestamp;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.softevo.util.io.ObjectReaderWriter;

/**
 * The AspectJ database jobs, each started from its main: FixDataExtractor, Main, FixDataProcessor
 * and FixInfoXMLCreator.
 */
public class DatabaseJobsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File root;

    /**
     * Every test needs the database, the cache and an existing out folder before it starts.
     */
    @Before
    public void fill() throws Exception {
        IbugsFixture.fillDatabase();
        root = folder.getRoot();
        IbugsFixture.fillAspectJCache(new File(root, "cache"));
        new File(root, "out").mkdir();
    }

    @Test
    public void extractorWritesOnlyFixesThatChangeAJavaFile() throws Exception {
        // The extractor is given an output folder name and the database URL; only fix 100 changes
        // a Java file, so it is the only file written.
        String output = run(root, FixDataExtractor.class.getName(), "fixdata", TestDatabase.URL);
        assertArrayEquals(new String[] { "100" }, new File(root, "fixdata").list());
        assertTrue(output, output.contains("Bugs that don't change java file: 1"));
        // the time of day is kept, so the repository builders order fixes of one day rightly
        FixData fix = new ObjectReaderWriter<FixData>().read(new File(root, "fixdata/100"));
        // Comparing milliseconds checks the time of day as well as the date.
        assertEquals(Timestamp.valueOf("2006-03-01 10:00:00").getTime(), fix.getTransaction().getBeginTime().getTime());
    }

    /**
     * Main needs no arguments; it writes the pre-fix and post-fix trees and the info files for
     * both fixes, 12345 and 23456.
     */
    @Test
    public void mainBuildsTreesAndInfoOfEveryFix() throws Exception {
        run(root, Main.class.getName());
        assertEquals("class A {\n  int f() { return 1; }\n}\n", read(root, "out/12345/pre-fix" + A));
        assertEquals("class A {\n  int f() { return 2; }\n}\n", read(root, "out/12345/post-fix" + A));
        // The test file of bug 12345 appears only in the post-fix tree.
        assertFalse(new File(root, "out/12345/pre-fix" + BUG_TEST).exists());
        assertTrue(new File(root, "out/12345/post-fix/org.aspectj/modules/weaver/src/B.java").exists());
        // B.java is dead before the second fix.
        assertFalse(new File(root, "out/23456/pre-fix/org.aspectj/modules/weaver/src/B.java").exists());
        // Each list file holds one path per line, ending with a newline.
        assertEquals(A + "\n", read(root, "out/12345/info/changedfiles.list"));
        assertEquals(BUG_TEST + "\n", read(root, "out/12345/info/testfiles.list"));
        assertEquals("readme\n", read(root, "out/23456/info/pre" + IbugsFixture.README));
        String fixInfo = read(root, "out/12345/info/fixinfo.xml");
        // A changed file is stored as its diff, while a new file is stored as its full text.
        assertTrue(fixInfo, fixInfo.contains("state=\"changed\">2c2"));
        assertTrue(fixInfo, fixInfo.contains("state=\"new\">class Bug12345 {}"));
    }

    @Test
    public void processorBuildsTheNamedFix() throws Exception {
        FixDataExtractor.main(new String[] { new File(root, "fixdata").getPath(), TestDatabase.URL });
        // The argument has a different parent folder than fixdata, yet out must end up holding
        // only fix 12345.
        run(root, FixDataProcessor.class.getName(), "somewhere/12345");
        assertArrayEquals(new String[] { "12345" }, new File(root, "out").list());
        assertEquals("class A {\n  int f() { return 2; }\n}\n", read(root, "out/12345/info/post" + A));
        assertTrue(new File(root, "out/12345/post-fix" + BUG_TEST).exists());
    }

    @Test
    public void fixInfoXMLCreatorPrintsTheDiffAndTheNewFile() throws Exception {
        FixDataExtractor.main(new String[] { new File(root, "fixdata").getPath(), TestDatabase.URL });
        // The creator prints the XML instead of writing a file, so the test checks the captured
        // output.
        String xml = run(root, FixInfoXMLCreator.class.getName(), "fixdata/100", "cache");
        assertTrue(xml, xml.startsWith("<?xml version=\"1.0\" encoding=\"ISO-8859-1\""));
        // The diff's angle brackets are escaped as &lt; and &gt; in the element text.
        assertTrue(xml, xml.contains("name=\"" + A + "\" revision=\"1.2\" state=\"changed\">2c2\n"
                + "&lt;   int f() { return 1; }\n---\n&gt;   int f() { return 2; }\n</file>"));
        assertTrue(xml, xml.contains("revision=\"1.1\" state=\"new\">class Bug12345 {}"));
    }
}
