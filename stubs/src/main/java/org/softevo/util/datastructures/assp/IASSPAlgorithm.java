/*
 * Stand-in for outside code (org.softevo utilities): a small working replacement
 * written from its callers. An all-pairs shortest path algorithm.
 */
package org.softevo.util.datastructures.assp;

import org.softevo.util.datastructures.Graph;
import org.softevo.util.datastructures.IEdgeLengthMeasurer;

public interface IASSPAlgorithm<N, E> {

	ASSPPResult<N, E> getShortestPaths(Graph<N, E> graph, IEdgeLengthMeasurer<N, E> measurer);
}
