package de.pritelix.cs.st.adabu2.transmodels;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.softevo.util.collections.Util;
import org.softevo.util.datastructures.Graph;
import org.softevo.util.datastructures.GraphEdge;
import org.softevo.util.datastructures.GraphNode;
import org.softevo.util.datastructures.IEdgeLengthMeasurer;
import org.softevo.util.datastructures.assp.ASSPPResult;
import org.softevo.util.datastructures.assp.FloydWarshall;
import org.softevo.util.datastructures.assp.IASSPAlgorithm;

/**
 * The transitive object model collects the objects states of an instance and
 * the transitions (method invocations) that caused the change of states. 
 */
public class TransitiveObjectModel implements Serializable {

    private static Logger logger = Logger
            .getLogger(TransitiveObjectModel.class);

    /**
     * The serial version ID.
     */
    private static final long serialVersionUID = -2213603465617792127L;
    
    /** The name of the class that is modelled. */
    private String className;
    
    /** The object id of the modelled class instance. */
    private Integer objectId;

    /**
     * The states of the model, connected by edges that hold the method
     * invocations that caused the transitions.
     */
    private Graph<TransitiveObjectState, MethodInvocationSet> model;

    /**
     * The current state of the model, is used during construction of the model.
     */
    private TransitiveObjectState currentState = null;

    /** The first observed state of the an object. */
    private TransitiveObjectState startingState = null;

    /**
     * The hash code is cached and not explicitly recomputed every time, when
     * the flag is true. Adding a transition or setting a state clears it.
     */
    private boolean isHashCodeUpToDate = false;

    private int hashCode;
    
    /**
     * New nodes get a temporal order number, that ensures that the nodes will
     * be sorted in the correct order, if they are sorted later on.
     */
    private int temporalOrderCounter = 1;
    
    /**
     * Initialize a model for the given class name, object id and graph.
     * 
     * @param className
     *                The class name
     * @param objectId
     *                The object id.
     * @param model
     *                The graph of states and transitions.
     */
    public TransitiveObjectModel(String className, Integer objectId,
            Graph<TransitiveObjectState, MethodInvocationSet> model) {
        this.className = className;
        this.objectId = objectId;
        this.model = model;
    }
    
    /**
     * Creates an objectmodel for the given class nam and object id. 
     * @param className The name of the class.
     * @param objectId The object id.
     */
    public TransitiveObjectModel(String className, Integer objectId) {
        this(className, objectId, new Graph<TransitiveObjectState, MethodInvocationSet>());
    }
    
    /**
     * Returns the index of the state's node in the graph's node list, for printing. If several
     * entries match, the last index is returned.
     */
    private int findStatePositionInModel(TransitiveObjectState state) {
        GraphNode<TransitiveObjectState, MethodInvocationSet> node = this.model.getNodeForData(state);
        Vector<GraphNode<TransitiveObjectState, MethodInvocationSet>> nodes =
            this.model.getNodes();
        int position = -1;
        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.get(i).equals( node)) {
                position = i;
            }
        }
        assert (position != -1): "Unable to find node for final state in list of nodes.";
        return position;
    }
    
    /**
     * Adds the starting and final state as node-list positions after the graph, so they can be
     * found in the printed graph.
     */
    public String toVerboseString() {
       StringBuffer result = new StringBuffer(this.model.createDottyRepresentation());
       result.append("Starting state: ");
       if (getStartingState() != null) {
           result.append(findStatePositionInModel(this.startingState));
           result.append("\n");
       } else {
           result.append("null\n");
       }
       result.append("Final state: ");
       if (getCurrentState() != null) {
           result.append(findStatePositionInModel(this.currentState));
           result.append("\n");
       } else {
           result.append("null");
       }
       
       return result.toString();
    }

    /**
     * Every node created through here gets the next temporal order number, which minimize() later
     * sorts by. The number is written into the state object itself.
     */
    private GraphNode<TransitiveObjectState, MethodInvocationSet> createNodeForState(
            TransitiveObjectState state) {
        GraphNode<TransitiveObjectState, MethodInvocationSet> node = this.model
                .createNode(state);
        state.setTemporalOrderNumber(this.temporalOrderCounter);
        this.temporalOrderCounter++;
        return node;
    }

    /**
     * Adds a transition in the current object model. The transition takes the
     * pre state to the post state and is caused by the method invocation.
     * 
     * @param preState
     *                The state before the transition.
     * @param postState
     *                The state after the transition.
     * @param invocation
     *                The method invocation that caused the transition.
     */
    public void addTransition(TransitiveObjectState preState,
            TransitiveObjectState postState, MethodInvocation invocation) {
        // Keeps the graph as one chain of observed states. If the recorded pre state differs from
        // where the last transition ended, one of three cases applies.
        if (this.currentState != null) {
            if (!preState.equals(this.currentState)) {
                // The pre state holds at least the current state's information and agrees on all
                // shared paths. The current node is therefore taken as a less complete view of it
                // and is upgraded in place, keeping its edges.
                if (preState.subsumes(this.currentState)) {
                    if (!this.model.containsNodeForData(preState)) {
                        replaceNode(this.currentState, preState);
                        // Identity check: if the object is still in its first node, the starting
                        // state must follow the replacement. Otherwise it would refer to a removed
                        // node.
                        if (this.currentState == this.startingState) {
                            this.startingState = preState;
                        }
                        this.currentState = preState;
                    } else {
                        logger.debug("Warning: Weird loss of state information in method "
                                                + invocation.getIdentifier());
                    }
                } else {
                    // The state is not subsumed, so the trace jumped. A known state hints at a
                    // change made by a nested call. An unknown state becomes a new node with no
                    // incoming edge.
                    if (this.model.containsNodeForData(preState)) {
                        logger.debug("Warning: Possible state-changing inner-method call in method "
                                                +invocation.getIdentifier());
                    } else {
                        logger.debug("Warning: Missing state transition for object " + objectId + " in method " + invocation.getIdentifier());
                    }
                }
            }
        } else {
            // On the first transition, its pre state is where the object started.
            this.startingState  = preState;
        }
        // Nodes are looked up by state equality, so a state equal to an earlier one reuses that
        // node. Repeated states form loops rather than duplicate nodes.
        if (!this.model.containsNodeForData(preState)) {
            createNodeForState(preState);
        }
        GraphNode<TransitiveObjectState, MethodInvocationSet> preNode = this.model
                .getNodeForData(preState);
        if (!this.model.containsNodeForData(postState)) {
            createNodeForState(postState);
        }
        GraphNode<TransitiveObjectState, MethodInvocationSet> postNode = this.model
                .getNodeForData(postState);
        GraphEdge<TransitiveObjectState, MethodInvocationSet> edge;
        // There is at most one edge per ordered pair of states. Repeated transitions add their
        // invocations to that edge's set.
        if (!preNode.hasOutgoingEdgeToNode(postNode)) {
            edge = this.model.createEdge(new MethodInvocationSet(), preNode,
                    postNode);
        } else {
            edge = preNode.getOutgoingEdgeToNode(postNode);
        }
        edge.getData().addMethodInvocation(invocation);

        // The next transition is expected to start here.
        this.currentState = postNode.getData();
        this.isHashCodeUpToDate = false;
    }

    /**
     * Replaces the node in the graph with the given data by another node with
     * the new data. The old state node will be removed.
     * 
     * @param oldState
     *                The old state.
     * @param newState
     *                The new state.
     */
    private void replaceNode(TransitiveObjectState oldState,
            TransitiveObjectState newState) {
        // Uses createNode, not createNodeForState, so newState takes over the temporal order
        // number of the old state. Edge data objects are reused, so the invocation sets move with
        // the edges.
        assert !this.model.containsNodeForData(newState): "Attempt to replace node with node that is already in model.";
        GraphNode<TransitiveObjectState, MethodInvocationSet> oldNode = this.model
                .getNodeForData(oldState);
        GraphNode<TransitiveObjectState, MethodInvocationSet> newNode = this.model
                .createNode(newState);
        newState.setTemporalOrderNumber(oldState.getTemporalOrderNumber());

        Vector<GraphEdge<TransitiveObjectState, MethodInvocationSet>> incomingEdges = oldNode
                .getIncomingEdges();
        for (GraphEdge<TransitiveObjectState, MethodInvocationSet> graphEdge : incomingEdges) {
            GraphNode<TransitiveObjectState, MethodInvocationSet> startNode = graphEdge
                    .getStartNode();
            TransitiveObjectState state = startNode.getData();
            // An edge from the old node to itself becomes a self loop on the new node. The check
            // prevents a second self loop when the same edge is met again among the outgoing
            // edges.
            if (state.equals(oldState)
                    && !newNode.hasOutgoingEdgeToNode(newNode)) {
                this.model.createEdge(graphEdge.getData(), newNode, newNode);
            } else {
                this.model.createEdge(graphEdge.getData(), startNode, newNode);
            }
        }

        Vector<GraphEdge<TransitiveObjectState, MethodInvocationSet>> outgoingEdges = oldNode
                .getOutgoingEdges();
        for (GraphEdge<TransitiveObjectState, MethodInvocationSet> graphEdge : outgoingEdges) {
            GraphNode<TransitiveObjectState, MethodInvocationSet> endNode = graphEdge
                    .getEndNode();
            TransitiveObjectState state = endNode.getData();
            if (state.equals(oldState)
                    && !newNode.hasOutgoingEdgeToNode(newNode)) {
                this.model.createEdge(graphEdge.getData(), newNode, newNode);
            } else {
                this.model.createEdge(graphEdge.getData(), newNode, endNode);
            }
        }

        // The old node is removed last, after all its edges have been copied to the new node.
        this.model.removeNode(oldNode);
    }

    /**
     * Gets the stored transitive object model.
     * 
     * @return The stored transitive object models.
     */
    public Graph<TransitiveObjectState, MethodInvocationSet> getModel() {
        return this.model;
    }

    /**
     * Sets the current state
     * @param newState The state to set.
     */
    public void setCurrentState(TransitiveObjectState newState) {
        this.currentState = newState;
        this.isHashCodeUpToDate = false;
    }
    
    /**
     * Gets the final state
     * @return The final state.
     */
    public TransitiveObjectState getCurrentState() {
        return this.currentState;
    }

    /**
     * Gets the starting state of the object.
     * 
     * @return The object's starting state.
     */
    public TransitiveObjectState getStartingState() {
        return this.startingState;
    }

    /**
     * Sets the starting state of the object.
     * 
     * @param state
     *                The object's starting state.
     */
    public void setStartingState(TransitiveObjectState state) {
        this.startingState = state;
        this.isHashCodeUpToDate = false;
    }

    /**
     * Gets the object ID.
     * 
     * @return The object id.
     */
    public Integer getObjectId() {
        return this.objectId;
    }

    /**
     * Gets the class name of the object.
     * 
     * @return The class name.
     */
    public String getClassName() {
        return this.className;
    }

    /**
     * Cached hash codes are compared first as a cheap reject. Then name, id, graph and both states
     * are compared, where two null states count as equal.
     */
    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }
        if (object instanceof TransitiveObjectModel) {
            TransitiveObjectModel anotherModel = (TransitiveObjectModel) object;
            if (anotherModel.hashCode() == hashCode()) {
                if (!this.className.equals(anotherModel.className)
                        || !this.objectId.equals(anotherModel.objectId)) {
                    return false;
                }
                if (!anotherModel.model.equals(this.model)) {
                    return false;
                }
                if ((this.startingState == null) != (anotherModel.startingState == null)) {
                    return false;
                }
                if (this.startingState != null &&
                        !this.startingState.equals(anotherModel.startingState)) {
                    return false;
                }
                if ((this.currentState == null) != (anotherModel.currentState == null)) {
                    return false;
                }
                if (this.currentState != null &&
                        !this.currentState.equals(anotherModel.currentState)) {
                    return false;
                }
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * className and objectId must be non-null here. A null state adds the constant 13, so null and
     * non-null states hash differently. The result is cached until a transition or state is set.
     */
    public int hashCode() {
        if (!this.isHashCodeUpToDate) {
            this.hashCode = 13;
            this.hashCode = Util.updateHash(this.hashCode, this.className
                    .hashCode());
            this.hashCode = Util.updateHash(this.hashCode, this.objectId);
            this.hashCode = Util.updateHash(this.hashCode, this.model.hashCode());
            if (this.currentState != null) {
                this.hashCode = Util.updateHash(this.hashCode, this.currentState
                        .hashCode());
            } else {
                this.hashCode = Util.updateHash(this.hashCode, 13); 
            }
            if (this.startingState != null) {
                this.hashCode = Util.updateHash(this.hashCode, this.startingState
                        .hashCode());
            } else {
                this.hashCode = Util.updateHash(this.hashCode, 13); 
            }
            this.isHashCodeUpToDate = true;
        }
        return this.hashCode;
    }

    public String toString() {
        return this.model.createDottyRepresentation();
    }
    
    /**
     * Creates a subsumption graph with the nodes of this model. 
     * There is an edge between two nodes, if the state of the start node
     * subsumes the state of the end node.
     * 
     * @return The subsumption graph.
     */
    private Graph<TransitiveObjectState, Integer> getSubsumptionGraph() {
        // Compares every ordered pair of distinct nodes, which is n*(n-1) subsumes checks. Every
        // node appears in the result, also one that takes part in no subsumption. Because subsumes
        // checks shared paths only, two states can subsume each other and get edges both ways.
        int edgeIdCounter = 0;
        Graph<TransitiveObjectState, Integer> result = new Graph<TransitiveObjectState, Integer>();
        Vector<GraphNode<TransitiveObjectState, MethodInvocationSet>> nodes = this.model.getNodes();
        for (int i = 0; i < nodes.size(); i++) {
            TransitiveObjectState firstData = nodes.get(i).getData();
            if (!result.containsNodeForData(firstData)) {
                result.createNode(firstData);
            }
            for (int j = 0; j < nodes.size(); j++) {
                if (i != j) {
                    TransitiveObjectState secondData = nodes.get(j).getData();
                    if (firstData.subsumes(secondData)) {
                        if (!result.containsNodeForData(firstData)) {
                            result.createNode(firstData);
                        }
                        GraphNode<TransitiveObjectState, Integer> firstNode = result.getNodeForData(firstData);
                        if (!result.containsNodeForData(secondData)) {
                            result.createNode(secondData);
                        }
                        GraphNode<TransitiveObjectState, Integer> secondNode = result.getNodeForData(secondData);
                        // Edge data is only a running id. All edge lengths are taken as 1 in
                        // getNodeMapping.
                        result.createEdge(edgeIdCounter, firstNode, secondNode);
                        edgeIdCounter++;
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * Every node is mapped to a node of the minimal subsumption graph.
     * The subsumption graph consists of nodes that are not subsumed by any
     * other nodes, except by nodes they subsume as well. Each node is mapped
     * to a node that subsumes the node with a
     * minimal number of steps (a step is when a edge of the subsumption graph
     * is traversed).
     * 
     * @param subsumptionGraph The used subsumption graph.
     * @return The map, that assigns a minimal node (considering subsumption
     * relation) to each state.
     */
    private Map<TransitiveObjectState, TransitiveObjectState> getNodeMapping(
            final Graph<TransitiveObjectState, Integer> subsumptionGraph) {
        // Roots are the nodes that no other node subsumes, except one that it subsumes back.
        HashSet<TransitiveObjectState> rootNodes = new HashSet<TransitiveObjectState>();
        for (GraphNode<TransitiveObjectState, Integer> node : subsumptionGraph
                .getNodes()) {
            boolean isRoot = true;
            for (GraphEdge<TransitiveObjectState, Integer> edge : node.getIncomingEdges()) {
                if (!node.hasOutgoingEdgeToNode(edge.getStartNode())) {
                    isRoot = false;
                }
            }
            if (isRoot) {
                rootNodes.add(node.getData());
            }
        }
        IASSPAlgorithm<TransitiveObjectState, Integer> algorithm = new FloydWarshall<TransitiveObjectState, Integer>();
        ASSPPResult<TransitiveObjectState, Integer> pathResults =
            algorithm.getShortestPaths(subsumptionGraph,
                    new IEdgeLengthMeasurer<TransitiveObjectState, Integer>() {
                        public double getEdgeLength(
                                GraphEdge<TransitiveObjectState, Integer> edge) {
                            // we care about the number of steps
                            return 1;
                        }
                    });
        /*
         * Re-map all nodes of the subsumption graph, so that they point to a
         * node in the root node set, which subsumes it, with the minimal
         * number of steps.
         */
        HashMap<TransitiveObjectState, TransitiveObjectState> result =
            new HashMap<TransitiveObjectState, TransitiveObjectState>();
        // Each root maps to itself.
        for (TransitiveObjectState state : rootNodes) {
            result.put(state, state);
        }
        for (GraphNode<TransitiveObjectState, Integer> node : subsumptionGraph.getNodes()) {
            TransitiveObjectState state = node.getData();
            if (!rootNodes.contains(state)) {
                TransitiveObjectState maxSubsumptionState = null;
                /*
                 * Min. distance starts as Inf.
                 */
                double minDistance = Double.MAX_VALUE;
                for (TransitiveObjectState rootState : rootNodes) {
                    GraphNode<TransitiveObjectState, Integer> startNode =
                        subsumptionGraph.getNodeForData(rootState);
                    double newDistance = pathResults.getDistance(
                                startNode, node);
                    // A distance of MAX_VALUE is treated as no path from this root.
                    if (newDistance < Double.MAX_VALUE) {
                        // The comparison is strict, so on equal distances the first root in
                        // HashSet iteration order is kept. Which of two equally near roots wins is
                        // therefore not fixed.
                        if (newDistance < minDistance) {
                            minDistance = newDistance;
                            maxSubsumptionState = rootState;
                        }
                    }
                }
                assert (maxSubsumptionState != null): "No root node for node "
                        + node.getData();
                result.put(node.getData(), maxSubsumptionState);
                
            }
        }
        return result;
    }
    
    /**
     * Extracts the minimal object model of the given graph, if it had been subsumed
     * every transition that is replaced by the transition with the minimal
     * subsumed states.
     * 
     * @return A minimized transitive graph. 
     */
    public TransitiveObjectModel minimize() {
        // Each state is replaced by its nearest root in the subsumption graph, and transitions are
        // redirected to match. Example: with states {a:1,b:2} and {a:1}, the second maps to the
        // first, so an edge between them becomes a self loop.
        Graph<TransitiveObjectState, Integer> subsumptionGraph = getSubsumptionGraph();
        Map<TransitiveObjectState, TransitiveObjectState> nodeMapping = getNodeMapping(subsumptionGraph);

        Graph<TransitiveObjectState, MethodInvocationSet> newGraph =
            new Graph<TransitiveObjectState, MethodInvocationSet>();
        
        /*
         * Get only these nodes, that survive the transformation.
         */
        HashSet<TransitiveObjectState> survivingNodes = new HashSet<TransitiveObjectState>();
        // Only roots appear as values of the mapping, so these are the nodes that are kept.
        for (TransitiveObjectState state : nodeMapping.values()) {
            survivingNodes.add(state);
        }

        // Nodes are inserted in order of their temporal order number, which is the order in which
        // createNodeForState first saw them.
        Vector<TransitiveObjectState> sortedSurvivingNodes =
            new Vector<TransitiveObjectState>(survivingNodes);
        Collections.sort(sortedSurvivingNodes, new Comparator<TransitiveObjectState>(){
            public int compare(TransitiveObjectState one,
                    TransitiveObjectState two) {
                /*
                 * Ensure that the composed graph is in the correct order.
                 */
                return one.getTemporalOrderNumber() - two.getTemporalOrderNumber(); 
            }});
        
        /*
         * first let only nodes survive, that were assigned nodes in the
         * minimal subsumption graph
         */
        for (TransitiveObjectState state : sortedSurvivingNodes) {
            if (!newGraph.containsNodeForData(state)) {
                newGraph.createNode(state);
            }
        }
        /*
         * Now connect the new nodes.
         */
        for (GraphEdge<TransitiveObjectState, MethodInvocationSet> oldEdge : this.model.getEdges()) {
            GraphNode<TransitiveObjectState, MethodInvocationSet> newStartNode =
                newGraph.getNodeForData(nodeMapping.get(oldEdge.getStartNode().getData()));
            GraphNode<TransitiveObjectState, MethodInvocationSet> newEndNode = 
                newGraph.getNodeForData(nodeMapping.get(oldEdge.getEndNode().getData()));
            // Several old edges may now share both ends. Their invocation sets are merged into one
            // edge.
            if (!newStartNode.hasOutgoingEdgeToNode(newEndNode)) {
                newGraph.createEdge(new MethodInvocationSet(), newStartNode, newEndNode);
            }
            newStartNode.getOutgoingEdgeToNode(newEndNode).getData()
                    .addAll(oldEdge.getData());
        }
        
        // The result has no starting or current state set. Its own order counter starts again at
        // 1.
        return new TransitiveObjectModel(className, objectId, newGraph);
    }
}
