/*
 * Checks that mined transitive object models follow heap paths through references. startTrace
 * writes a trace in which main creates object 1 of a/b/C and objects 2 and 3 of a/b/D, the
 * constructor sets 1.r = 2, and m reads this.r and this.r.x; each trace test appends its own
 * events and then closes the trace. mine reads the trace with a TypeTransitiveModelMiner that
 * matches only a/b/C, and the tests compare the dot text of the resulting model. The last two
 * tests build TransitiveObjectModel values directly to check minimize, equals and hashCode.
 */
package de.pritelix.cs.st.adabu2.transmodels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.pritelix.cs.st.adabu2.eval.AbstractTraceFileReader;
import de.pritelix.cs.st.adabu2.eval.CallStack;
import de.pritelix.cs.st.adabu2.eval.TraceWriter;
import de.pritelix.cs.st.adabu2.eval.models.Value;
import de.pritelix.cs.st.adabu2.eval.models.heappath.FieldAccess;
import de.pritelix.cs.st.adabu2.eval.models.heappath.HeapPath;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.softevo.util.asm.FieldIdentifier;
import org.softevo.util.asm.MethodIdentifier;

/**
 * Object 1 of a/b/C refers through r to object 2 of a/b/D; paths up to this.r.x.
 */
public class TransitiveModelMinerTest {

    /**
     * Method ids in the writer's string form; MAIN and POKE are only started with ID_STATIC, while
     * INIT, M and G are only called on object 1.
     */
    static final String MAIN = "a/b/Main.main()V#9", INIT = "a/b/C.<init>()V#1", M = "a/b/C.m()V#1";

    static final String G = "a/b/C.g()La/b/D;#1";

    static final String POKE = "a/b/E.poke()V#9", R = "a/b/C.r:La/b/D;", X = "a/b/D.x:I";

    /**
     * Each test gets a new folder, so every trace is a fresh empty file.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** main creates 1, 2 and 3 of a/b/D, sets 1.r = 2, and m reads this.r.x = 1. */
    private TraceWriter startTrace(final File trace) throws Exception {
        // Object 3 is created here but stays unreferenced until a test points 1.r at it.
        TraceWriter writer = new TraceWriter(trace, 1).start(MAIN, AbstractTraceFileReader.ID_STATIC).created(1, "a/b/C")
                .created(2, "a/b/D").created(3, "a/b/D");
        // The constructor's write gives object 1 a state after <init> before m runs.
        writer.call(INIT, 1).write(R, 1, 2).returnVoid().end(INIT);
        // Because m reads both r and r.x, the state label holds both paths, as in "r: 2,r.x: 1";
        // the writer is returned open, so callers must end MAIN and close it.
        return writer.call(M, 1).read(R, 1, 2).read(X, 2, 1).returnVoid().end(M);
    }

    private TransitiveModelMiner mine(final File trace) throws Exception {
        // Only a/b/C matches the pattern, so no model is kept for objects of a/b/D and the model
        // at index 0 belongs to object 1.
        TransitiveModelMiner miner = new TypeTransitiveModelMiner(trace, 3, Pattern.compile("a/b/C"));
        miner.readTrace();
        return miner;
    }

    /**
     * POKE never touches object 1 itself, yet its write to 2.x must give a transition of object 1
     * labelled poke; set then rebinds r to object 3, whose x reads 0.
     */
    @Test
    public void changesOfReferencedObjectsAndReassignedReferencesMoveTheState() throws Exception {
        File trace = folder.newFile();
        TraceWriter writer = startTrace(trace);
        // a static method sets 2.x, then 1.r is set to 3, whose x is 0
        writer.start(POKE, AbstractTraceFileReader.ID_STATIC).write(X, 2, 7).returnVoid().end(POKE);
        writer.call("a/b/C.set()V#1", 1).write(R, 1, 3).returnVoid().end("a/b/C.set()V#1");
        writer.call(M, 1).read(R, 1, 3).read(X, 3, 0).returnVoid().end(M);
        writer.returnVoid().end(MAIN).close();
        // The model's toString is dot text, so its node and edge lines can be matched as
        // substrings.
        String model = mine(trace).getModels().get(0).toString();
        assertTrue(model, model.contains("  1 [label=\"r: 2,r.x: 1\"];\n  2 [label=\"r: 2,r.x: 7\"];\n"
                + "  3 [label=\"r: 3,r.x: 0\"];\n"));
        assertTrue(model, model.contains("  1 -> 2 [label=\"poke\"];\n  2 -> 3 [label=\"set\"];\n"));
    }

    /**
     * Reading this.r while it still refers to 2 must not drop r.x from the state, so g and m both
     * loop on state 1.
     */
    @Test
    public void readingAnUnchangedReferenceKeepsThePathsBehindIt() throws Exception {
        File trace = folder.newFile();
        // g reads only this.r, then m reads this.r and this.r.x again; nothing changed
        startTrace(trace).call(G, 1).read(R, 1, 2).returnVoid().end(G)
                .call(M, 1).read(R, 1, 2).read(X, 2, 1).returnVoid().end(M).returnVoid().end(MAIN).close();
        String model = mine(trace).getModels().get(0).toString();
        // Either label order is accepted; endsWith also proves no state follows state 1.
        assertTrue(model, model.endsWith("  1 [label=\"r: 2,r.x: 1\"];\n  0 -> 1 [label=\"<init>\"];\n"
                + "  1 -> 1 [label=\"" + (model.contains("m,g") ? "m,g" : "g,m") + "\"];\n}\n"));
    }

    /**
     * The trace mixes an event on object 1, a write to object 2 and a call of m on object 5, which
     * was never created.
     */
    @Test
    public void purgedObjectsLeaveNoModelAndUntracedObjectsAreSkipped() throws Exception {
        File trace = folder.newFile();
        TraceWriter writer = startTrace(trace).event(48, 1);
        writer.start(POKE, AbstractTraceFileReader.ID_STATIC).write(X, 2, 7).returnVoid().end(POKE);
        // Object 5 has no created event in this trace.
        writer.call(M, 5).read("a/b/C.a:I", 5, 3).returnVoid().end(M);
        writer.returnVoid().end(MAIN).close();
        // After the event on object 1, no model of it is expected.
        assertEquals(0, mine(trace).getModels().size());
        // Asking for objects 2 and 5 directly still gives no models.
        TransitiveModelMiner miner = new ObjectSetTransitiveModelMiner(trace, 2,
                new HashSet<Integer>(Arrays.asList(2, 5)));
        miner.readTrace();
        assertEquals(0, miner.getModels().size());
    }

    /** A state of object 1 whose int field a/b/C.name holds the value. */
    private static TransitiveObjectState state(final String name, final int value) {
        // Every state built here belongs to object 1 and holds a single int path of a/b/C.
        TransitiveObjectState state = new TransitiveObjectState(1);
        state.setFieldValue(new HeapPath(new FieldAccess(null, 1,
                FieldIdentifier.parseIdentifierFromString("a/b/C." + name + ":I"), false)), new Value(value, "I"));
        return state;
    }

    private static MethodInvocation invocationOfM() {
        return new MethodInvocation(new MethodIdentifier(M), new HashSet<HeapPath>(), new HashSet<HeapPath>(),
                new CallStack(1));
    }

    /**
     * With a: 1 then a: 2, and with a: 1 then b: 2, minimize must return the model unchanged.
     */
    @Test
    public void minimizeKeepsStatesThatNoOtherStateHoldsMoreOf() {
        // a: 1 and a: 2 disagree, a: 1 and b: 2 subsume each other
        for (String secondField : new String[] {"a", "b"}) {
            TransitiveObjectModel model = new TransitiveObjectModel("a/b/C", 1);
            model.addTransition(state("a", 1), state(secondField, 2), invocationOfM());
            assertEquals(model.toString(), model.minimize().toString());
        }
    }

    @Test
    public void modelsWithTheSameTransitionsAreEqualAfterAnEarlierHash() {
        TransitiveObjectModel one = new TransitiveObjectModel("a/b/C", 1);
        TransitiveObjectModel two = new TransitiveObjectModel("a/b/C", 1);
        // Taking the hash while both models are empty must not stop them from being equal once
        // they hold the same transition.
        one.hashCode();
        one.addTransition(state("a", 1), state("a", 2), invocationOfM());
        two.addTransition(state("a", 1), state("a", 2), invocationOfM());
        assertEquals(two, one);
    }
}
