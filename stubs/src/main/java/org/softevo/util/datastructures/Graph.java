/*
 * Stand-in for outside code (org.softevo utilities): a small working replacement
 * written from its callers. A directed graph whose nodes are looked up by their data;
 * nodes and edges keep their creation order.
 */
package org.softevo.util.datastructures;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

public class Graph<N, E> implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Vector<GraphNode<N, E>> nodes = new Vector<GraphNode<N, E>>();

	private final Vector<GraphEdge<N, E>> edges = new Vector<GraphEdge<N, E>>();

	/** Rebuilt on demand, since the hashes of the data may change. */
	private transient HashMap<N, GraphNode<N, E>> dataToNode;

	public Vector<GraphNode<N, E>> getNodes() {
		return new Vector<GraphNode<N, E>>(nodes);
	}

	public Vector<GraphEdge<N, E>> getEdges() {
		return new Vector<GraphEdge<N, E>>(edges);
	}

	public int getNumberOfNodes() {
		return nodes.size();
	}

	public GraphNode<N, E> getNodeForData(N data) {
		if (dataToNode == null) {
			rehash();
		}
		return dataToNode.get(data);
	}

	public boolean containsNodeForData(N data) {
		return getNodeForData(data) != null;
	}

	public GraphNode<N, E> createNode(N data) {
		GraphNode<N, E> node = new GraphNode<N, E>(data);
		nodes.add(node);
		if (dataToNode != null && !dataToNode.containsKey(data)) {
			dataToNode.put(data, node);
		}
		return node;
	}

	public GraphEdge<N, E> createEdge(E data, GraphNode<N, E> startNode, GraphNode<N, E> endNode) {
		GraphEdge<N, E> edge = new GraphEdge<N, E>(data, startNode, endNode);
		edges.add(edge);
		startNode.outgoingEdges.add(edge);
		endNode.incomingEdges.add(edge);
		return edge;
	}

	public void removeNode(GraphNode<N, E> node) {
		for (GraphEdge<N, E> edge : node.getIncomingEdges()) {
			edge.getStartNode().outgoingEdges.remove(edge);
			edges.remove(edge);
		}
		for (GraphEdge<N, E> edge : node.getOutgoingEdges()) {
			edge.getEndNode().incomingEdges.remove(edge);
			edges.remove(edge);
		}
		nodes.remove(node);
		rehash();
	}

	/**
	 * Rebuilds the lookup of nodes by data; where two nodes hold equal data, the first wins.
	 */
	public void rehash() {
		dataToNode = new HashMap<N, GraphNode<N, E>>();
		for (GraphNode<N, E> node : nodes) {
			if (!dataToNode.containsKey(node.getData())) {
				dataToNode.put(node.getData(), node);
			}
		}
	}

	public String createDottyRepresentation() {
		StringBuilder dot = new StringBuilder("digraph G {\n");
		for (int i = 0; i < nodes.size(); i++) {
			dot.append("  ").append(i).append(" [label=\"").append(escape(nodes.get(i).getData())).append("\"];\n");
		}
		for (GraphEdge<N, E> edge : edges) {
			dot.append("  ").append(nodes.indexOf(edge.getStartNode())).append(" -> ")
					.append(nodes.indexOf(edge.getEndNode())).append(" [label=\"").append(escape(edge.getData()))
					.append("\"];\n");
		}
		return dot.append("}\n").toString();
	}

	private static String escape(Object data) {
		return String.valueOf(data).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
	}

	private HashMap<List<Object>, Integer> getEdgeTriples() {
		HashMap<List<Object>, Integer> triples = new HashMap<List<Object>, Integer>();
		for (GraphEdge<N, E> edge : edges) {
			List<Object> triple = Arrays.<Object> asList(edge.getStartNode().getData(), edge.getEndNode().getData(),
					edge.getData());
			Integer count = triples.get(triple);
			triples.put(triple, count == null ? 1 : count + 1);
		}
		return triples;
	}

	private HashSet<N> getNodeData() {
		HashSet<N> data = new HashSet<N>();
		for (GraphNode<N, E> node : nodes) {
			data.add(node.getData());
		}
		return data;
	}

	/**
	 * Graphs are equal when they hold equal node data and the same edges between equal data.
	 */
	@Override
	public boolean equals(Object object) {
		if (!(object instanceof Graph)) {
			return false;
		}
		Graph<?, ?> other = (Graph<?, ?>) object;
		return nodes.size() == other.nodes.size() && edges.size() == other.edges.size()
				&& getNodeData().equals(other.getNodeData()) && getEdgeTriples().equals(other.getEdgeTriples());
	}

	@Override
	public int hashCode() {
		return getNodeData().hashCode() * 31 + getEdgeTriples().keySet().hashCode();
	}

	@Override
	public String toString() {
		return createDottyRepresentation();
	}
}
