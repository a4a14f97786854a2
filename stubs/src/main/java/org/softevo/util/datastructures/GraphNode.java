/*
 * Stand-in for outside code (org.softevo utilities): a small working replacement
 * written from its callers. A node of a directed Graph, carrying its data.
 */
package org.softevo.util.datastructures;

import java.io.Serializable;
import java.util.Vector;

public class GraphNode<N, E> implements Serializable {

	private static final long serialVersionUID = 1L;

	private final N data;

	final Vector<GraphEdge<N, E>> incomingEdges = new Vector<GraphEdge<N, E>>();

	final Vector<GraphEdge<N, E>> outgoingEdges = new Vector<GraphEdge<N, E>>();

	GraphNode(N data) {
		this.data = data;
	}

	public N getData() {
		return data;
	}

	public boolean hasOutgoingEdgeToNode(GraphNode<N, E> node) {
		return getOutgoingEdgeToNode(node) != null;
	}

	public GraphEdge<N, E> getOutgoingEdgeToNode(GraphNode<N, E> node) {
		for (GraphEdge<N, E> edge : outgoingEdges) {
			if (edge.getEndNode() == node) {
				return edge;
			}
		}
		return null;
	}

	public Vector<GraphEdge<N, E>> getIncomingEdges() {
		return new Vector<GraphEdge<N, E>>(incomingEdges);
	}

	public Vector<GraphEdge<N, E>> getOutgoingEdges() {
		return new Vector<GraphEdge<N, E>>(outgoingEdges);
	}

	@Override
	public String toString() {
		return String.valueOf(data);
	}
}
