package de.pritelix.cs.st.adabu2.transmodels.abstraction;

import de.pritelix.cs.st.adabu2.transmodels.MethodInvocationSet;
import de.pritelix.cs.st.adabu2.transmodels.TransitiveObjectModel;
import de.pritelix.cs.st.adabu2.transmodels.TransitiveObjectState;

import java.util.HashMap;

import org.softevo.util.datastructures.Graph;
import org.softevo.util.datastructures.GraphEdge;
import org.softevo.util.datastructures.GraphNode;

/**
 * Objects of this class can be used to abstract object states in a transitive
 * object model. A new graph of transitive object states is created, and each
 * node's object state is replaced by the result of method getAbstractState()
 * on the corresponding old state. Nodes with identical states are joined. The
 * edge information is updated accordingly.
 * 
 */
public abstract class StateAbstracter {

	/**
	 * The transitive object model that this class acts on.
	 */
	protected TransitiveObjectModel model;

	/**
	 * Create a new state abstracter for the given model.
	 * 
	 * @param model
	 *            The model to work with.
	 */
	public StateAbstracter(final TransitiveObjectModel model) {
		this.model = model;
	}

	/**
	 * Create an abstract model corresponding to this abstracter's settings.
	 * 
	 * @return An abstract model.
	 */
	@SuppressWarnings("unchecked")
	public TransitiveObjectModel createAbstractModel() {

		// Must come first, because subclasses build the lookup data that getAbstractState reads
		// here.
		prepare();

		Graph<TransitiveObjectState, MethodInvocationSet> graph = this.model
				.getModel();
		Graph<TransitiveObjectState, MethodInvocationSet> newGraph = new Graph<TransitiveObjectState, MethodInvocationSet>();

		// Keyed by the old state, so lookups depend on the equals and hashCode of
		// TransitiveObjectState. Old states that are equal share one entry.
		HashMap<TransitiveObjectState, TransitiveObjectState> oldToNewStateMap = new HashMap<TransitiveObjectState, TransitiveObjectState>();

		for (GraphNode<TransitiveObjectState, MethodInvocationSet> oldNode : graph
				.getNodes()) {
			TransitiveObjectState oldState = oldNode.getData();
			TransitiveObjectState newState = getAbstractState(oldState);
			// Equal abstract states share one node. For example, five old nodes abstracting to two
			// distinct states give two new nodes.
			if (!newGraph.containsNodeForData(newState)) {
				newGraph.createNode(newState);
			}
			oldToNewStateMap.put(oldState, newState);
		}

		for (GraphEdge<TransitiveObjectState, MethodInvocationSet> oldEdge : graph
				.getEdges()) {
			GraphNode<TransitiveObjectState, MethodInvocationSet> newStartNode = newGraph
					.getNodeForData(oldToNewStateMap.get(oldEdge.getStartNode()
							.getData()));
			GraphNode<TransitiveObjectState, MethodInvocationSet> newEndNode = newGraph
					.getNodeForData(oldToNewStateMap.get(oldEdge.getEndNode()
							.getData()));

			// Edges that fall between the same pair of new nodes merge into one, whose own set
			// collects their invocations. The old edges' sets stay as they are.
			if (newStartNode.hasOutgoingEdgeToNode(newEndNode)) {
				newStartNode.getOutgoingEdgeToNode(newEndNode).getData()
						.addAll(oldEdge.getData());
			} else {
				MethodInvocationSet invocations = new MethodInvocationSet();
				invocations.addAll(oldEdge.getData());
				newGraph.createEdge(invocations, newStartNode, newEndNode);
			}
		}

		TransitiveObjectModel result = new TransitiveObjectModel(this.model
				.getClassName(), this.model.getObjectId(), newGraph);
		// The current and starting states are mapped only when set. A state that is not among the
		// model's nodes maps to null.
		if (this.model.getCurrentState() != null) {
			result.setCurrentState(oldToNewStateMap.get(this.model
					.getCurrentState()));
		}
		if (this.model.getStartingState() != null) {
			result.setStartingState(oldToNewStateMap.get(this.model
					.getStartingState()));
		}

		return result;
	}

	/**
	 * Obtain the abstract state corresponding to the state in oldState.
	 * 
	 * @param oldState
	 *            A state in the old original model.
	 * @return An abstract state.
	 */
	protected abstract TransitiveObjectState getAbstractState(
			TransitiveObjectState oldState);

	/**
	 * Add any preparation necessary for this state abstracter (e.g. computing
	 * some information on the object's infos).
	 */
	protected abstract void prepare();
}
