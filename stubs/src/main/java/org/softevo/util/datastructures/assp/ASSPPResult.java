/*
 * Stand-in for outside code (org.softevo utilities): a small working replacement
 * written from its callers. The distances between all pairs of nodes and the shortest paths.
 */
package org.softevo.util.datastructures.assp;

import java.util.Vector;

import org.softevo.util.datastructures.GraphEdge;
import org.softevo.util.datastructures.GraphNode;
import org.softevo.util.datastructures.IEdgeLengthMeasurer;
import org.softevo.util.datastructures.Path;

public class ASSPPResult<N, E> {

	private static final double EPSILON = 1e-9;

	private final Vector<GraphNode<N, E>> nodes;

	private final double[][] distances;

	private final IEdgeLengthMeasurer<N, E> measurer;

	ASSPPResult(Vector<GraphNode<N, E>> nodes, double[][] distances, IEdgeLengthMeasurer<N, E> measurer) {
		this.nodes = nodes;
		this.distances = distances;
		this.measurer = measurer;
	}

	/**
	 * @return the summed edge lengths of a shortest path, Double.MAX_VALUE if there is none
	 */
	public double getDistance(GraphNode<N, E> from, GraphNode<N, E> to) {
		return distances[nodes.indexOf(from)][nodes.indexOf(to)];
	}

	/**
	 * @return every shortest path from one node to another; empty if there is none or both are the same
	 */
	public Vector<Path<N, E>> getAllShortestPaths(GraphNode<N, E> from, GraphNode<N, E> to) {
		Vector<Path<N, E>> paths = new Vector<Path<N, E>>();
		if (from != to && getDistance(from, to) != Double.MAX_VALUE) {
			collectPaths(from, to, 0, new Vector<GraphEdge<N, E>>(), paths);
		}
		return paths;
	}

	private void collectPaths(GraphNode<N, E> current, GraphNode<N, E> to, double travelled,
			Vector<GraphEdge<N, E>> prefix, Vector<Path<N, E>> paths) {
		if (current == to) {
			paths.add(new Path<N, E>(prefix));
			return;
		}
		double total = getDistance(prefix.isEmpty() ? current : prefix.firstElement().getStartNode(), to);
		for (GraphEdge<N, E> edge : current.getOutgoingEdges()) {
			GraphNode<N, E> next = edge.getEndNode();
			double rest = getDistance(next, to);
			double length = measurer.getEdgeLength(edge);
			if (next != current && rest != Double.MAX_VALUE
					&& Math.abs(travelled + length + rest - total) < EPSILON) {
				prefix.add(edge);
				collectPaths(next, to, travelled + length, prefix, paths);
				prefix.remove(prefix.size() - 1);
			}
		}
	}
}
