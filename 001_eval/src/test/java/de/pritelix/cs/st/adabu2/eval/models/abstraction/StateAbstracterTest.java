/*
 * Tests three model transformations on a small chain-shaped ObjectModel of one class: filling in
 * fields a state lacks, dropping fields that hold the same value in every state, and abstracting
 * values, which merges states that become equal. The helpers state, chain and model build the
 * input. Each test runs one transformer's createAbstractModel and checks the resulting graph and
 * its starting and final states.
 */
package de.pritelix.cs.st.adabu2.eval.models.abstraction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;
import org.softevo.util.asm.FieldIdentifier;
import org.softevo.util.asm.MethodIdentifier;
import org.softevo.util.asm.MyType;
import org.softevo.util.datastructures.Graph;
import org.softevo.util.datastructures.GraphEdge;
import org.softevo.util.datastructures.GraphNode;

import de.pritelix.cs.st.adabu2.eval.models.MethodIdentifierSet;
import de.pritelix.cs.st.adabu2.eval.models.ObjectModel;
import de.pritelix.cs.st.adabu2.eval.models.ObjectState;
import de.pritelix.cs.st.adabu2.eval.models.Value;

public class StateAbstracterTest {

    /**
     * Two int fields and one reference field of a/b/C; KIND is set to 1 in every state, which
     * makes it the field that never changes.
     */
    private static final FieldIdentifier COUNT = new FieldIdentifier("a/b/C", "count", "I", false);

    private static final FieldIdentifier KIND = new FieldIdentifier("a/b/C", "kind", "I", false);

    private static final FieldIdentifier NEXT = new FieldIdentifier("a/b/C", "next", "La/b/C;", false);

    private static final MethodIdentifier ADD = new MethodIdentifier("a/b/C.add()V#1");

    /**
     * Builds a state with the given count, KIND fixed at 1, and NEXT only when next is non-null.
     */
    private static ObjectState state(int count, Integer next) {
        ObjectState state = new ObjectState(1, 3, new MyType("La/b/C;"), ADD, false);
        state.setValue(COUNT, new Value(count, "I"));
        state.setValue(KIND, new Value(1, "I"));
        // A null next leaves NEXT absent rather than set, which is what gives MissingFieldsAdder a
        // field to fill in.
        if (next != null) {
            state.setValue(NEXT, new Value(next, "La/b/C;"));
        }
        return state;
    }

    /** A model whose states follow each other through calls of add0, add1 and so on. */
    private static ObjectModel chain(ObjectState... states) {
        // Links consecutive states by an edge whose set holds one method named after the target
        // index; three states give edges add1 (0 to 1) and add2 (1 to 2).
        Graph<ObjectState, MethodIdentifierSet> graph = new Graph<ObjectState, MethodIdentifierSet>();
        GraphNode<ObjectState, MethodIdentifierSet> previous = graph.createNode(states[0]);
        for (int i = 1; i < states.length; i++) {
            GraphNode<ObjectState, MethodIdentifierSet> node = graph.createNode(states[i]);
            MethodIdentifierSet methods = new MethodIdentifierSet();
            // Each edge gets its own method, so when states merge, the test can count how many
            // methods a merged edge gathered.
            methods.addAll(Collections.singleton(new MethodIdentifier("a/b/C.add" + i + "()V#1")));
            graph.createEdge(methods, previous, node);
            previous = node;
        }
        // The first state is the starting state and the last is the final one; at least one state
        // is needed, or states[0] throws.
        return new ObjectModel("a/b/C", graph, states[0], states[states.length - 1], false);
    }

    private static ObjectModel model() {
        // Counts 0, 5 and 9; NEXT is absent, 7 and -3.
        return chain(state(0, null), state(5, 7), state(9, -3));
    }

    @Test
    public void missingFieldsGetTheirDefaults() {
        ObjectModel model = new MissingFieldsAdder(model(), new HashSet<FieldIdentifier>(Arrays.asList(COUNT,
                KIND, NEXT))).createAbstractModel();
        assertEquals(3, model.getModel().getNumberOfNodes());
        assertTrue(model.getStartingState().getValue(NEXT).isNull());
        assertEquals(3, model.getFinalState().getFieldValues().size());
    }

    @Test
    public void fieldsThatNeverChangeAreDropped() {
        ObjectModel model = new NeverChangingFieldsRemover(model()).createAbstractModel();
        for (GraphNode<ObjectState, MethodIdentifierSet> node : model.getModel().getNodes()) {
            assertFalse(node.getData().getFieldValues().containsKey(KIND));
            assertTrue(node.getData().getFieldValues().containsKey(COUNT));
        }
    }

    @Test
    public void valuesBecomeSignsAndNullnessAndEqualStatesMerge() {
        ObjectModel model = new OldAdabuStateAbstracter(model()).createAbstractModel();
        ObjectState end = model.getFinalState();
        // A count of 9 abstracts to 1 and a count of 0 stays 0; the node count stays 3, so the
        // last two abstract states still differ.
        assertEquals(1, end.getValue(COUNT).getData());
        assertTrue(end.getValue(NEXT).isNullReference());
        assertEquals(0, model.getStartingState().getValue(COUNT).getData());
        assertEquals(3, model.getModel().getNumberOfNodes());
        // Counts 5, 9 and 3 are all positive with a non-null next (7, 8, 7), so the last three
        // states abstract alike.
        ObjectModel input = chain(state(0, null), state(5, 7), state(9, 8), state(3, 7));
        ObjectModel merged = new OldAdabuStateAbstracter(input).createAbstractModel();
        // Two nodes remain: the start and the merged state. The edges are add1 into the merged
        // state and a self-loop carrying add2 and add3.
        assertEquals(2, merged.getModel().getNumberOfNodes());
        assertEquals(2, merged.getModel().getEdges().size());
        GraphNode<ObjectState, MethodIdentifierSet> mergedEnd = merged.getModel().getNodeForData(merged.getFinalState());
        assertEquals(2, mergedEnd.getOutgoingEdgeToNode(mergedEnd).getData().getIdentifiers().size());
        // The input's edge sets must still hold one method each, so merging must leave the input
        // model unchanged.
        for (GraphEdge<ObjectState, MethodIdentifierSet> edge : input.getModel().getEdges()) {
            assertEquals(1, edge.getData().getIdentifiers().size());
        }
    }
}
