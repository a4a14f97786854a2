/*
 * Writes a small trace with TraceWriter and reads it with a HoareTripleCalculator whose
 * processTuple appends one line per tuple. The output is then compared with the expected text. In
 * the trace, main (this id -2) creates object 1 and calls m on it, and m reads a as 5 and writes b
 * as 6.
 */
package de.pritelix.cs.st.adabu2.hoare;

import static org.junit.Assert.assertEquals;

import de.pritelix.cs.st.adabu2.eval.TraceWriter;
import de.pritelix.cs.st.adabu2.eval.models.Value;
import de.pritelix.cs.st.adabu2.eval.models.heappath.HeapPath;

import java.io.File;
import java.util.HashMap;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.softevo.util.asm.FieldIdentifier;

public class HoareTripleCalculatorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Renders a path map sorted by its printed path, with explicit this references, so the text
     * does not depend on HashMap order.
     */
    private static String paths(final HashMap<HeapPath, Value> values) {
        TreeMap<String, Value> result = new TreeMap<String, Value>();
        for (HeapPath path : values.keySet()) {
            result.put(path.getCloneWithExpliciteThisReferences().toString(), values.get(path));
        }
        return result.toString();
    }

    @Test
    public void methodReadingAAndWritingBYieldsTupleWithThoseHeapPaths() throws Exception {
        File trace = folder.newFile();
        new TraceWriter(trace, 1).start("a/b/Main.main()V#9", -2).created(1, "a/b/C")
                .call("a/b/C.m()V#1", 1).read("a/b/C.a:I", 1, 5).write("a/b/C.b:I", 1, 6)
                .returnVoid().end("a/b/C.m()V#1").returnVoid().end("a/b/Main.main()V#9").close();
        final StringBuilder tuples = new StringBuilder();
        // Heap paths of up to length 2 and a stack depth of 2.
        new HoareTripleCalculator(trace, 2, 2) {
            @Override
            protected void processTuple(final HoareTuple tuple,
                    final HashMap<Integer, HashMap<FieldIdentifier, Value>> changedObjects,
                    final int threadId) {
                tuples.append(tuple.getInvokedMethod().getMethodName() + " " + tuple.getThisObjectId()
                        + " read " + paths(tuple.getFieldsRead()) + " written "
                        + paths(tuple.getFieldsWritten()) + " stack " + tuple.getCallStack().size()
                        + " top " + tuple.getCallStack().peek().getIdentifier().getMethodName() + "; ");
            }
        }.readTrace();
        // Tuples come in the order methods end: first m, with main below it and m on top (size 2);
        // then main, alone on the stack, which touched no field itself.
        assertEquals("m 1 read {this.a=5} written {this.b=6} stack 2 top m; "
                + "main -2 read {} written {} stack 1 top main; ", tuples.toString());
    }
}
