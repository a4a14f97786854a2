/*
 * Stand-in for outside code (org.softevo utilities): a small working replacement
 * written from its callers. A path of edges through a Graph, from its start to its end.
 */
package org.softevo.util.datastructures;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class Path<N, E> implements Iterable<GraphEdge<N, E>> {

	private final Vector<GraphEdge<N, E>> edges = new Vector<GraphEdge<N, E>>();

	public Path(GraphEdge<N, E> edge) {
		edges.add(edge);
	}

	public Path(List<GraphEdge<N, E>> edges) {
		this.edges.addAll(edges);
	}

	/**
	 * @return the number of edges
	 */
	public int length() {
		return edges.size();
	}

	public Iterator<GraphEdge<N, E>> iterator() {
		return edges.iterator();
	}

	@Override
	public String toString() {
		return edges.toString();
	}
}
