/*
 * Base for transformations that turn an object model into a coarser one by rewriting each state.
 * createAbstractModel first calls the subclass hook prepare, then maps each node's state through
 * getAbstractState, and then rebuilds the edges between the mapped states. Finally it wraps the
 * new graph with the original's class name, mapped start and final states, and array flag.
 */
package de.pritelix.cs.st.adabu2.eval.models.abstraction;

import de.pritelix.cs.st.adabu2.eval.models.MethodIdentifierSet;
import de.pritelix.cs.st.adabu2.eval.models.ObjectModel;
import de.pritelix.cs.st.adabu2.eval.models.ObjectState;

import java.util.HashMap;

import org.softevo.util.datastructures.Graph;
import org.softevo.util.datastructures.GraphEdge;
import org.softevo.util.datastructures.GraphNode;

public abstract class StateAbstracter {

    protected ObjectModel model;

    public StateAbstracter(ObjectModel model) {
        this.model = model;
    }

    public ObjectModel createAbstractModel() {
        // Runs before any getAbstractState call, so subclasses can first derive data from the
        // whole model.
        prepare();
        Graph<ObjectState, MethodIdentifierSet> graph = model.getModel();
        Graph<ObjectState, MethodIdentifierSet> newGraph = new Graph<ObjectState, MethodIdentifierSet>();
        HashMap<ObjectState, ObjectState> oldToNewStateMap = new HashMap<ObjectState, ObjectState>();
        for (GraphNode<ObjectState, MethodIdentifierSet> oldNode : graph.getNodes()) {
            ObjectState oldState = oldNode.getData();
            ObjectState newState = getAbstractState(oldState);
            // A node is created only when newGraph has none for that state, so several old states
            // that abstract to the same state share one node.
            if (!newGraph.containsNodeForData(newState)) {
                newGraph.createNode(newState);
            }
            // Keyed by the old state object, so that edges and the start and final states can be
            // translated afterwards.
            oldToNewStateMap.put(oldState, newState);
        }
        for (GraphEdge<ObjectState, MethodIdentifierSet> oldEdge : graph.getEdges()) {
            GraphNode<ObjectState, MethodIdentifierSet> newStartNode = newGraph.getNodeForData(oldToNewStateMap.get(oldEdge.getStartNode()
                    .getData()));
            GraphNode<ObjectState, MethodIdentifierSet> newEndNode = newGraph.getNodeForData(oldToNewStateMap.get(oldEdge.getEndNode()
                    .getData()));
            // When two old edges land between the same pair of new nodes, their method sets are
            // unioned onto one edge; if both ends merged into one node, the edge becomes a
            // self-loop.
            if  (newStartNode.hasOutgoingEdgeToNode(newEndNode)) {
                newStartNode.getOutgoingEdgeToNode(newEndNode).getData().addAll(
                        oldEdge.getData().getIdentifiers());
            } else {
                // A copy, so that merging leaves the old model's edge alone.
                MethodIdentifierSet methods = new MethodIdentifierSet();
                methods.addAll(oldEdge.getData().getIdentifiers());
                newGraph.createEdge(methods, newStartNode, newEndNode);
            }
        }
        return new ObjectModel(model.getClassName(), newGraph, oldToNewStateMap
                .get(model.getStartingState()), oldToNewStateMap
                .get(model.getFinalState()), model.isArrayModel());
    }

    /**
     * Abstract the given object state.
     *
     * @param oldState
     *            The object state to abstract. The state must not be changed by
     *            this method.
     * @return An abstraction of the given object state, the original state must
     *         not be changed.
     */
    abstract protected ObjectState getAbstractState(ObjectState oldState);

    abstract protected void prepare();

}
