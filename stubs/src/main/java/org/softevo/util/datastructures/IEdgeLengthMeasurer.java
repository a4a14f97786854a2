/*
 * Stand-in for outside code (org.softevo utilities): a small working replacement
 * written from its callers. Gives the length of an edge for shortest path searches.
 */
package org.softevo.util.datastructures;

public interface IEdgeLengthMeasurer<N, E> {

	double getEdgeLength(GraphEdge<N, E> edge);
}
