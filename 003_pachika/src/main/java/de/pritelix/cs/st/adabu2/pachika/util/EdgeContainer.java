package de.pritelix.cs.st.adabu2.pachika.util;

/**
 * Wraps the data of an edge together with its start and end node. Two
 * containers are equal if they connect the same start and end node.
 * 
 * 
 * @param <V>
 *            The node type.
 * @param <E>
 *            The edge type.
 */
public class EdgeContainer<V, E> {

    private V startNode = null;

    private V endNode = null;

    private E data = null;

    /**
     * The constructor.
     * 
     * @param startNode
     *            The start node.
     * @param endNode
     *            The end node.
     * @param data
     *            The edge data.
     */
    public EdgeContainer(final V startNode, final V endNode, final E data) {
        this.startNode = startNode;
        this.endNode = endNode;
        this.data = data;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object object) {
        if (object == null || !(object instanceof EdgeContainer)) {
            return false;
        }
        EdgeContainer container = (EdgeContainer) object;
        // Equal containers always share a hash, since the hash covers only the two nodes, so a
        // mismatch rules out equality cheaply.
        if (container.hashCode() != this.hashCode()) {
            return false;
        }

        // Edge data is ignored here: two edges with the same start and end node are equal whatever
        // data they carry.
        if (container.startNode.equals(this.startNode)
                && container.endNode.equals(this.endNode)) {
            return true;
        } else {
            return false;
        }

    }

    public V getStartNode() {
        return startNode;
    }

    public V getEndNode() {
        return endNode;
    }

    public E getData() {
        return data;
    }

    /**
     * {@inheritDoc}
     */
    public int hashCode() {
        // Start and end node must be non-null, as their hashCode is called here.
        int hash = 13;
        hash = org.softevo.util.collections.Util.updateHash(hash, startNode.hashCode());
        hash = org.softevo.util.collections.Util.updateHash(hash, endNode.hashCode());

        return hash;
    }
    
    public String toString() {
        return data.toString();
    }

}
