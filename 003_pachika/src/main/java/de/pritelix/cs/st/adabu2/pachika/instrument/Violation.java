package de.pritelix.cs.st.adabu2.pachika.instrument;

import de.pritelix.cs.st.adabu2.eval.models.Value;
import de.pritelix.cs.st.adabu2.eval.models.heappath.HeapPath;
import de.pritelix.cs.st.adabu2.transmodels.MethodInvocation;
import de.pritelix.cs.st.adabu2.transmodels.MethodInvocationSet;
import de.pritelix.cs.st.adabu2.transmodels.TransitiveObjectState;

import java.util.HashMap;
import java.util.Map;

import org.softevo.util.datastructures.GraphEdge;

/**
 * A violation of the precondition of a model.
 */
public class Violation {

    /**
     * The method call leading to a violation.
     */
    private MethodInvocation methodInvocation;

    /**
     * The edge in the model of the method invocation.
     */
    private GraphEdge<TransitiveObjectState, MethodInvocationSet> edge;

    /**
     * The set of preconditions that do not hold in this violation.
     */
    private Map<HeapPath, Value> violatedPreconditions;

    /**
     * Stringrepresentation of this violation; returned if set.
     */
    private transient String toString = null;

    /**
     * Creates a new violation.
     *
     * @param methodInvocation The methodinvocation in which this violation has occured.
     * @param edge The edge in the model of the {@link MethodInvocation} on which the
     *      violated precondition is true
     */
    public Violation(MethodInvocation methodInvocation,
            GraphEdge<TransitiveObjectState, MethodInvocationSet> edge) {
        // Starts with no violated preconditions; they are added afterwards through
        // addViolatedPrecondition.
        this.methodInvocation = methodInvocation;
        this.edge = edge;
        violatedPreconditions = new HashMap<HeapPath, Value>(5);
    }

    /**
     * @return The methodInvocation that produced this violation.
     */
    public MethodInvocation getMethodInvocation() {
        return methodInvocation;
    }

    /**
     * Add a new path to set of instances to check for changes.
     *
     * @param path
     *            The path.
     * @param value
     *            The value to correct.
     */
    public void addViolatedPrecondition(HeapPath path, Value value) {
        // A second value for the same path replaces the first.
        violatedPreconditions.put(path, value);
    }

    /**
     * @return The edge for which this violation of the precondition has been
     * found.
     */
    public GraphEdge<TransitiveObjectState, MethodInvocationSet> getEdge() {
        return edge;
    }

    /**
     * @return The set of preconditions that are violated.
     */
    public Map<HeapPath, Value> getViolatedPreconditions() {
        // The live map is returned, so changes made by the caller alter this violation.
        return violatedPreconditions;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {

        // While no cached string is set, the text is rebuilt on each call and reflects the current
        // preconditions.
        if (toString == null) {
            return "Method " + methodInvocation + " edge " + edge
                    + " violates preconditions " + violatedPreconditions;
        }

        return toString;
    }

}
