/*
 * Writes a small trace with TraceWriter, runs DisplayTraceFileReader over it while Printed
 * captures standard output, and checks the printed lines one by one.
 */
package de.pritelix.cs.st.adabu2.eval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DisplayTraceFileReaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void printsOneLinePerEvent() throws Throwable {
        File trace = folder.newFile("trace");
        // The five name records (events 2, 3 and 4) print nothing, so the thirteen records give
        // eight lines plus the closing line; PURGE (48) carries no thread id.
        new TraceWriter(trace, 1).event(2, 1, "a/b/C.<init>(I)V#1").event(3, 1, "a/b/C.count:I")
                .event(3, 2, "a/b/C.ratio:D").event(3, 3, "a/b/C.flag:Z").event(4, 1, "a.b.C")
                .event(5, 1, -2).event(18, 10, 1, 4).event(12, 10, 1, 42).event(15, 10, 2, 0.5)
                .event(8, 10, 3, true).event(19, 10).event(6, 1).event(48, 10).close();
        String printed = Printed.by(() -> new DisplayTraceFileReader(trace).readTrace());
        String[] lines = printed.split("\n");
        // Passing the whole output as the message shows it when the count is off.
        assertEquals(printed, 9, lines.length);
        assertTrue(lines[0].startsWith("1: METHODSTART:"));
        assertTrue(lines[0].contains("a/b/C.<init>(I)V"));
        // Event 18 carries object 10, class name id 1 and new site 4; the reader prints the class
        // name behind that id.
        assertTrue(lines[1].contains("OBJCREATE:\tObjectId:10\tNewSiteId:4\tClassName:a/b/C"));
        assertTrue(lines[2].contains("FWINT:") && lines[2].contains("a/b/C.count : I") && lines[2].endsWith("42"));
        assertTrue(lines[3].contains("0.5"));
        assertTrue(lines[4].endsWith("true"));
        assertTrue(lines[5].contains("OBJRETURN:\tObjectId:10"));
        assertTrue(lines[6].startsWith("1: METHODEND:"));
        assertTrue(lines[7].startsWith("PURGE:") && lines[7].endsWith("ObjectId:10"));
        assertEquals("Trace End.", lines[8]);
    }
}
