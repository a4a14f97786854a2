/*
 * Stand-in for outside code (org.softevo utilities): a small working replacement
 * written from its callers. A directed edge of a Graph, carrying its data.
 */
package org.softevo.util.datastructures;

import java.io.Serializable;

public class GraphEdge<N, E> implements Serializable {

	private static final long serialVersionUID = 1L;

	private final E data;

	private final GraphNode<N, E> startNode;

	private final GraphNode<N, E> endNode;

	GraphEdge(E data, GraphNode<N, E> startNode, GraphNode<N, E> endNode) {
		this.data = data;
		this.startNode = startNode;
		this.endNode = endNode;
	}

	public GraphNode<N, E> getStartNode() {
		return startNode;
	}

	public GraphNode<N, E> getEndNode() {
		return endNode;
	}

	public E getData() {
		return data;
	}

	@Override
	public String toString() {
		return startNode + " -[" + data + "]-> " + endNode;
	}
}
