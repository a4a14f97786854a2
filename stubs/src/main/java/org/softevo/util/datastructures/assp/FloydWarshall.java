/*
 * Stand-in for outside code (org.softevo utilities): a small working replacement
 * written from its callers. Floyd-Warshall all-pairs shortest paths over a directed graph.
 */
package org.softevo.util.datastructures.assp;

import java.util.Vector;

import org.softevo.util.datastructures.Graph;
import org.softevo.util.datastructures.GraphEdge;
import org.softevo.util.datastructures.GraphNode;
import org.softevo.util.datastructures.IEdgeLengthMeasurer;

public class FloydWarshall<N, E> implements IASSPAlgorithm<N, E> {

	public ASSPPResult<N, E> getShortestPaths(Graph<N, E> graph, IEdgeLengthMeasurer<N, E> measurer) {
		Vector<GraphNode<N, E>> nodes = graph.getNodes();
		int size = nodes.size();
		double[][] distances = new double[size][size];
		for (int i = 0; i < size; i++) {
			for (int j = 0; j < size; j++) {
				distances[i][j] = i == j ? 0 : Double.MAX_VALUE;
			}
		}
		for (GraphEdge<N, E> edge : graph.getEdges()) {
			int start = nodes.indexOf(edge.getStartNode());
			int end = nodes.indexOf(edge.getEndNode());
			distances[start][end] = Math.min(distances[start][end], measurer.getEdgeLength(edge));
		}
		for (int k = 0; k < size; k++) {
			for (int i = 0; i < size; i++) {
				for (int j = 0; j < size; j++) {
					if (distances[i][k] != Double.MAX_VALUE && distances[k][j] != Double.MAX_VALUE
							&& distances[i][k] + distances[k][j] < distances[i][j]) {
						distances[i][j] = distances[i][k] + distances[k][j];
					}
				}
			}
		}
		return new ASSPPResult<N, E>(nodes, distances, measurer);
	}
}
