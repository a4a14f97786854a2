package de.pritelix.cs.st.adabu2.pachika.util;

import de.pritelix.cs.st.adabu2.transmodels.TransitiveObjectModel;
import de.pritelix.cs.st.adabu2.transmodels.abstraction.MissingFieldsAdder;
import de.pritelix.cs.st.adabu2.transmodels.abstraction.OldAdabuStateAbstracter;

import edu.uci.ics.jung.graph.DirectedGraph;
import edu.uci.ics.jung.graph.DirectedSparseGraph;

import java.util.Collection;
import java.util.List;
import java.util.Vector;

import org.softevo.util.datastructures.Graph;
import org.softevo.util.datastructures.GraphEdge;
import org.softevo.util.datastructures.GraphNode;

public class Util {

    /**
     * Converts a graph from the softevo library to a graph of the jung library.
     * 
     * @param input
     *            The graph in the softevo representation.
     * @return The same graph in the jung representation.
     * 
     * @param <V>
     *            The node type.
     * @param <E>
     *            The edge type.
     */
    public static <V, E> DirectedGraph<V, EdgeContainer<V, E>> convertToJungDirectedSparseGraph(
            final Graph<V, E> input) {
        // Vertices are the node data, and containers are equal by their endpoints, so a second
        // edge between the same start and end node matches an existing one and only the first
        // edge's data is kept.
        DirectedGraph<V, EdgeContainer<V, E>> output =
            new DirectedSparseGraph<V, EdgeContainer<V, E>>();
        Vector<GraphNode<V, E>> nodes = input.getNodes();
        // Vertices go in before edges so every edge joins vertices already in the graph.
        for (GraphNode<V, E> node : nodes) {
            output.addVertex(node.getData());
        }
        Vector<GraphEdge<V, E>> edges = input.getEdges();
        for (GraphEdge<V, E> edge : edges) {
            EdgeContainer<V, E> container =
                new EdgeContainer<V, E>(edge.getStartNode().getData(), edge
                        .getEndNode().getData(), edge.getData());
            output.addEdge(container, edge.getStartNode().getData(), edge
                    .getEndNode().getData());
        }

        return output;
    }
    
    /**
     * Adds the missing fields to each model and then applies the old Adabu
     * state abstraction to it.
     * 
     * @param models
     *            The models to simplify.
     * @return The simplified models.
     */
    public static List<TransitiveObjectModel> simplifyModels(
            Collection<TransitiveObjectModel> models) {
        // One result per input model, in iteration order; an empty collection gives an empty list.
        List<TransitiveObjectModel> result = new Vector<TransitiveObjectModel>();
        for (TransitiveObjectModel model : models) {
            // Missing fields are added before the state abstraction runs, so the abstracter works
            // on the completed model.
            MissingFieldsAdder missingAdder = new MissingFieldsAdder(model);
            model = missingAdder.createAbstractModel();
            OldAdabuStateAbstracter stateAbstracter = new OldAdabuStateAbstracter(
                    model);
            model = stateAbstracter.createAbstractModel();
            result.add(model);
        }
        return result;
    }

}
