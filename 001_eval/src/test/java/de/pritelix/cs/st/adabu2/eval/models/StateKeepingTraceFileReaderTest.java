/*
 * Builds one trace in which main wires four objects of one class into a small reference graph,
 * reads it with StateKeepingTraceFileReader, and checks both the field values it keeps and the
 * objects reachable from object 1.
 */
package de.pritelix.cs.st.adabu2.eval.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.softevo.util.asm.FieldIdentifier;
import org.softevo.util.collections.IntHashSet;

import de.pritelix.cs.st.adabu2.eval.TraceWriter;

public class StateKeepingTraceFileReaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * main creates the objects 1 to 4 of class a/b/C, then sets 1.count twice, 1.left = 2,
     * 1.right = 2, 1.right = 4, 2.left = 3, 3.left = null and 3.ratio.
     */
    private StateKeepingTraceFileReader readTrace() throws Exception {
        File trace = folder.newFile("trace");
        // Name ids: method 1; fields count 1, left 2, right 3, ratio 4; class 1. The class is
        // written with dots, yet the type asserted later is La/b/C;.
        TraceWriter writer = new TraceWriter(trace, 1).event(2, 1, "a/b/Main.main()V#9")
                .event(3, 1, "a/b/C.count:I").event(3, 2, "a/b/C.left:La/b/C;")
                .event(3, 3, "a/b/C.right:La/b/C;").event(3, 4, "a/b/C.ratio:D").event(4, 1, "a.b.C")
                .event(5, 1, -2);
        for (int id = 1; id <= 4; id++) {
            // Each creation record gives object id, class id 1 and new site 7.
            writer.event(18, id, 1, 7);
        }
        // Field writes read as object id, field id, value: 12 is an int write, 16 an object write
        // with a trailing 1, and 15 writes the double; -3 is the null id.
        writer.event(12, 1, 1, 5).event(12, 1, 1, 6).event(16, 1, 2, 2, 1).event(16, 1, 3, 2, 1)
                .event(16, 1, 3, 4, 1).event(16, 2, 2, 3, 1).event(16, 3, 2, -3, 1).event(15, 3, 4, 0.5)
                .event(6, 1).close();
        StateKeepingTraceFileReader reader = new StateKeepingTraceFileReader(trace);
        reader.readTrace();
        return reader;
    }

    @Test
    public void keepsTheLastValueOfEachField() throws Exception {
        StateKeepingTraceFileReader reader = readTrace();
        ObjectState first = (ObjectState) reader.getStateForObject(1);
        // count was written 5 then 6, and right 2 then 4, so only the later writes may remain.
        assertEquals(6, first.getValue(new FieldIdentifier("a/b/C", "count", "I", false)).getData());
        assertEquals(Integer.valueOf(2), first.getValue(new FieldIdentifier("a/b/C", "left", "La/b/C;", false))
                .getObjectId());
        assertEquals(Integer.valueOf(4), first.getValue(new FieldIdentifier("a/b/C", "right", "La/b/C;", false))
                .getObjectId());
        ObjectState third = (ObjectState) reader.getStateForObject(3);
        assertEquals(0.5, third.getValue(new FieldIdentifier("a/b/C", "ratio", "D", false)).getData());
        assertEquals("La/b/C;", third.getType().getTypeString());
        // An id that was never created gives an UnknownObjectState, while -3 must give the shared
        // NullState instance itself.
        assertTrue(reader.getStateForObject(99) instanceof UnknownObjectState);
        assertSame(NullState.NULL, reader.getStateForObject(-3));
    }

    @Test
    public void reachesEveryObjectBehindEachBranch() throws Exception {
        // Object 1 reaches 2 and 4 directly and 3 through 2.left; 3.left is null, so neither -3
        // nor object 1 itself may be reported.
        IntHashSet reachable = readTrace().getObjectIdsReferencedByObject(1);
        assertTrue(reachable.contains(2));
        assertTrue(reachable.contains(3));
        assertTrue(reachable.contains(4));
        assertFalse(reachable.contains(1));
        assertFalse(reachable.contains(-3));
    }
}
