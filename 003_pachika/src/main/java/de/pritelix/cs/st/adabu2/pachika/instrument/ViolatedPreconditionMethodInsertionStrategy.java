package de.pritelix.cs.st.adabu2.pachika.instrument;

import de.pritelix.cs.st.adabu2.eval.models.Value;
import de.pritelix.cs.st.adabu2.eval.models.heappath.HeapPath;
import de.pritelix.cs.st.adabu2.transmodels.MethodInvocation;
import de.pritelix.cs.st.adabu2.transmodels.MethodInvocationSet;
import de.pritelix.cs.st.adabu2.transmodels.TransitiveObjectModel;
import de.pritelix.cs.st.adabu2.transmodels.TransitiveObjectState;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.softevo.util.asm.MethodIdentifier;
import org.softevo.util.datastructures.Graph;
import org.softevo.util.datastructures.GraphEdge;
import org.softevo.util.datastructures.GraphNode;
import org.softevo.util.datastructures.IEdgeLengthMeasurer;
import org.softevo.util.datastructures.Path;
import org.softevo.util.datastructures.assp.ASSPPResult;
import org.softevo.util.datastructures.assp.FloydWarshall;
import org.softevo.util.datastructures.assp.IASSPAlgorithm;
import org.softevo.util.source.ClassFileSource;

/**
 * Fix strategy that inserts, into the method to fix, calls to no-argument methods taken from
 * shortest model paths. Each path leads from the state of a violated call to a state that matches
 * the preconditions seen in the passing run. One class is generated per path and line position.
 */
public class ViolatedPreconditionMethodInsertionStrategy extends
        ViolatedPreconditionFixStrategy {

    /**
     * This classname will be used as classname for the modified class. The name
     * itself is just a convenience. Valid Java class names may be chosen.
     */
    private static final String MODIFIER_CLASSNAME = "Injector";

    /**
     * Logger for this class.
     */
    private Logger logger = Logger.getLogger(ViolatedPreconditionMethodInsertionStrategy.class);

    /**
     * {@inheritDoc}
     */
    @Override
    protected List<JavaClass> calculateFixes(
            MethodIdentifier methodToFix,
            Map<MethodInvocation, Map<HeapPath, Value>> passingRunPreconditions,
            Map<MethodInvocation, List<Violation>> allViolations,
            TransitiveObjectModel failingRunModel,
            TransitiveObjectModel passingRunModel, HeapPath failingModelPath,
            ClassFileSource source) {
        // Filled across all violated calls. On a stack overflow, whatever was added so far is
        // returned.
        List<JavaClass> fixes = new Vector<JavaClass>();

        try {

            // Get the shortest path between all pairs in the graphs.
            // retrieve all shortest paths between objects in model-graphs and
            // store them for reuse.
            ASSPPResult<TransitiveObjectState, MethodInvocationSet> passingRunModelPaths = findAllShortestPaths(passingRunModel
                    .getModel());
            // The shortest paths of both models are computed once here and reused for every
            // violated call.
            ASSPPResult<TransitiveObjectState, MethodInvocationSet> failingRunModelPaths = findAllShortestPaths(failingRunModel
                    .getModel());

            for (MethodInvocation violatedMethodCall : allViolations.keySet()) {

                logger.trace("Checking violations of calls to "
                        + violatedMethodCall);

                List<Violation> violations = allViolations
                        .get(violatedMethodCall);

                // Preconditions recorded for this call in the passing run. They define which
                // states a fix path must end in.
                Map<HeapPath, Value> preconditions = passingRunPreconditions
                        .get(violatedMethodCall);

                // check all paths ending at one of the precondition
                // reachable objects in failing run model and starting at one of
                // the objects in the state of the violated call
                Vector<Path<TransitiveObjectState, MethodInvocationSet>> failingRunPaths = getPossibleFixPaths(
                        preconditions, failingRunModel, violations,
                        failingRunModelPaths);

                logger.trace("Found " + failingRunPaths.size()
                        + " paths in failing run model.");

                // check all paths in passing run model as well
                Vector<Path<TransitiveObjectState, MethodInvocationSet>> passingRunPaths = getPossibleFixPaths(
                        preconditions, passingRunModel, violations,
                        passingRunModelPaths);

                logger.trace("Found " + passingRunPaths.size()
                        + " paths in passing run model.");

                // Failing run paths are added before passing run paths. Collections.sort is
                // stable, so among paths of equal length those from the failing run stay in front.
                Vector<Path<TransitiveObjectState, MethodInvocationSet>> allPaths = new Vector<Path<TransitiveObjectState, MethodInvocationSet>>(
                        failingRunPaths);
                allPaths.addAll(passingRunPaths);

                // sort the paths:
                // ... shortest paths "rank higher"
                // ... paths found in failing run rank higher
                Collections
                        .sort(
                                allPaths,
                                new Comparator<Path<TransitiveObjectState, MethodInvocationSet>>() {

                                    @Override
                                    public int compare(
                                            Path<TransitiveObjectState, MethodInvocationSet> firstPath,
                                            Path<TransitiveObjectState, MethodInvocationSet> secondPath) {
                                        // Ascending by length, so a path of 1 edge sorts before a
                                        // path of 3 edges.
                                        return firstPath.length()
                                                - secondPath.length();
                                    }

                                });

                // generate fixes by just invoking calls on the path
                for (Path<TransitiveObjectState, MethodInvocationSet> fixPath : allPaths) {
                    // A path whose fixes cannot be built is logged and skipped, and the remaining
                    // paths are still tried.
                    try {
                        fixes.addAll(createFixes(fixPath,
                                methodToFix, failingModelPath, source));
                    } catch (Exception exception) {
                        logger
                                .trace(
                                        "Unable to create fixes for fix path "
                                                + fixPath, exception);
                    }
                }

            }
        } catch (StackOverflowError error) {
            // Only a stack overflow is caught here; any other error propagates to the caller.
            logger.error("Stack overflow occured. "
                    + "Returning possibly empty list of fixes. ", error);
        }

        return fixes;
    }

    /**
     * Retrieve the shortest path between all pairs of nodes in the graph.
     *
     * @param graph
     *            The graph to retrieve the nodes from.
     * @return A datastructure containing the shortest paths.
     */
    private ASSPPResult<TransitiveObjectState, MethodInvocationSet> findAllShortestPaths(
            Graph<TransitiveObjectState, MethodInvocationSet> graph) {
        // use floyd warshall with every edge having length 1.
        IASSPAlgorithm<TransitiveObjectState, MethodInvocationSet> algo = new FloydWarshall<TransitiveObjectState, MethodInvocationSet>();
        // With every edge of length 1, a path's length equals its number of edges, which is the
        // number of calls to insert.
        return algo
                .getShortestPaths(
                        graph,
                        new IEdgeLengthMeasurer<TransitiveObjectState, MethodInvocationSet>() {

                            public double getEdgeLength(
                                    GraphEdge<TransitiveObjectState, MethodInvocationSet> edge) {
                                return 1;
                            }

                        });
    }

    /**
     * @param preconditions
     *            The preconditions that the entry objects on the path should
     *            have.
     * @param model
     *            The model that should be checked for a path from the objects
     *            in the node with given fieldvalues to a node that matches the
     *            fieldvalues.
     * @param violations
     *            The violations whose edges provide the start nodes.
     * @param modelPaths
     *            The shortest paths between all pairs of nodes in the model.
     * @return The paths found, or an empty vector if there are none.
     */
    private Vector<Path<TransitiveObjectState, MethodInvocationSet>> getPossibleFixPaths(
            Map<HeapPath, Value> preconditions,
            TransitiveObjectModel model,
            List<Violation> violations,
            ASSPPResult<TransitiveObjectState, MethodInvocationSet> modelPaths) {
        // check for a path from the objects
        // referenced in the state of the violated call
        // to the nodes matching the preconditions
        List<GraphNode<TransitiveObjectState, MethodInvocationSet>> matchingNodes = getMatchingNodes(
                preconditions, model);
        // Without a node matching the preconditions no path can end anywhere, so the empty vector
        // is returned.
        if (matchingNodes.size() > 0) {

            // check for each of the paths
            // starting at one of search objects if one exists ending in at
            // least one of the nodes matching the preconditions
            for (Violation violation : violations) {
                GraphEdge<TransitiveObjectState, MethodInvocationSet> violatedEdge = violation
                        .getEdge();
                // The violated edge belongs to the failing run's model. Its start state is looked
                // up in this model by data, and null means that state does not occur here.
                GraphNode<TransitiveObjectState, MethodInvocationSet> startNode = model.getModel()
                        .getNodeForData(
                                violatedEdge.getStartNode().getData());

                // Fallbacks in order: nodes matching all field values of the start state, then
                // nodes matching only its values at the precondition paths, then single edges that
                // ensure a precondition.
                if (startNode == null) {
                    // try to find a node for the fieldvalues of the current
                    // src node of the edge
                    Map<HeapPath, Value> startNodeValues = violatedEdge.getStartNode().getData().getFieldValues();
                    List<GraphNode<TransitiveObjectState, MethodInvocationSet>> matchingStartNodes = getMatchingNodes(startNodeValues, model);
                    if (matchingStartNodes.size()<=0){
                        // try the same thing but with a smaller heap path
                        Map<HeapPath, Value> startNodePreconditionPathValues = new HashMap<HeapPath, Value>();
                        // Keeps only heap paths present both in the preconditions and in the start
                        // state. E.g. preconditions on a and b with start values for b and c leave
                        // only b.
                        for (HeapPath path : preconditions.keySet()){
                            if (startNodeValues.containsKey(path)){
                                Value value = startNodeValues.get(path);
                                startNodePreconditionPathValues.put(path, value);
                            }
                        }
                        matchingStartNodes = getMatchingNodes(startNodePreconditionPathValues, model);
                        if (matchingStartNodes.size()<=0){
                            // now try to find a path that ensures the
                            // precondition
                            Map<HeapPath, List<GraphEdge<TransitiveObjectState, MethodInvocationSet>>> transitions = getTransitionsThatEnsurePrecondition(
                                    preconditions, model);
                            // If no transition ensures any precondition, this violation yields
                            // nothing and the next violation is tried.
                            if (!transitions.isEmpty()) {
                                // A set, so an edge that ensures several preconditions yields only
                                // one path.
                                Set<GraphEdge<TransitiveObjectState, MethodInvocationSet>> pathEdges = new HashSet<GraphEdge<TransitiveObjectState, MethodInvocationSet>>();
                                for (HeapPath preconditionPath : transitions
                                        .keySet()) {

                                    List<GraphEdge<TransitiveObjectState, MethodInvocationSet>> preconditionEdges
                                        = transitions
                                            .get(preconditionPath);
                                    for (GraphEdge<TransitiveObjectState, MethodInvocationSet> graphEdge : preconditionEdges) {
                                        pathEdges.add(graphEdge);
                                    }
                                }

                                Vector<Path<TransitiveObjectState, MethodInvocationSet>> paths
                                = new Vector<Path<TransitiveObjectState, MethodInvocationSet>>();
                                for (GraphEdge<TransitiveObjectState, MethodInvocationSet> graphEdge : pathEdges) {
                                    Path<TransitiveObjectState, MethodInvocationSet> path = new Path<TransitiveObjectState, MethodInvocationSet>(graphEdge);
                                    paths.add(path);
                                }
                                // Every path returned here has exactly one edge and does not
                                // depend on the start node.
                                return paths;
                            }
                        }
                        else{
                            // a new startnode has been found matching the
                            // precondition of the starting object of the
                            // passing edge
                            for (GraphNode<TransitiveObjectState, MethodInvocationSet> alternateStartNode : matchingStartNodes) {
                                // Returns at the first start/end pair that has any shortest path;
                                // later end nodes and violations are not examined.
                                for (GraphNode<TransitiveObjectState, MethodInvocationSet> endNode : matchingNodes) {
                                    Vector<Path<TransitiveObjectState, MethodInvocationSet>> paths = modelPaths
                                            .getAllShortestPaths(
                                                    alternateStartNode,
                                                    endNode
                                                            );
                                    if (paths.size() > 0) {
                                        return paths;
                                    }
                                }
                            }
                        }
                    } else{
                        // alternate start node has been found
                        for (GraphNode<TransitiveObjectState, MethodInvocationSet> alternateStartNode : matchingStartNodes) {
                            for (GraphNode<TransitiveObjectState, MethodInvocationSet> endNode : matchingNodes) {
                                Vector<Path<TransitiveObjectState, MethodInvocationSet>> paths = modelPaths
                                        .getAllShortestPaths(
                                                alternateStartNode,
                                                endNode
                                                        );
                                if (paths.size() > 0) {
                                    return paths;
                                }
                            }
                        }
                    }

                } else {
                    // The start state exists in this model, so paths are searched from it
                    // directly, stopping at the first end node reached.
                    for (GraphNode<TransitiveObjectState, MethodInvocationSet> endNode : matchingNodes) {
                        Vector<Path<TransitiveObjectState, MethodInvocationSet>> paths = modelPaths
                                .getAllShortestPaths(startNode,
                                        endNode);
                        if (paths.size() > 0) {
                            return paths;
                        }
                    }
                }
            }
        }

        // Reached when no violation yields a path.
        return new Vector<Path<TransitiveObjectState, MethodInvocationSet>>();
    }

    /**
     * Create one or more fixes for the given fix path.
     *
     * @param fixPath
     *            The path containing the methods to call.
     * @param methodToFix
     *            The method to modify.
     * @param failingModelPath
     *            The path from the this instance in the called method to the
     *            reading from heap path.
     * @param source
     *            The {@link ClassFileSource} of the program, used for lineread
     *            access.
     * @return A list of {@link JavaClass}es implementing the given fixPath.
     * @throws NoSuchElementException
     *             An element could not be found.
     * @throws IOException
     *             Some io error occured.
     */
    private List<JavaClass> createFixes(
            Path<TransitiveObjectState, MethodInvocationSet> fixPath,
            MethodIdentifier methodToFix, HeapPath failingModelPath,
            ClassFileSource source) throws NoSuchElementException, IOException {
        List<JavaClass> fixes = new Vector<JavaClass>();

        List<Integer> lineNumberPositions = getLineNumberPositions(methodToFix,
                source);

        // Sorted in place, so fixes are produced in ascending position order.
        Collections.sort(lineNumberPositions);

        // create the fixes
        for (Integer lineNumberPosition : lineNumberPositions) {
            // A fresh generator per position, so each class holds the whole path at exactly one
            // position.
            BasicModifierGenerator generator = new BasicModifierGenerator(
                    MODIFIER_CLASSNAME, methodToFix);

            // Calls are added in path order, first edge first, because each edge starts from the
            // state the previous one ends in.
            for (GraphEdge<TransitiveObjectState, MethodInvocationSet> edge : fixPath) {
                MethodInvocationSet invocations = edge.getData();

                MethodInvocation invocation = getMethodToCall(invocations);
                // One edge without a usable method aborts the whole path; the caller logs the
                // exception and skips the path.
                if (invocation == null) {
                    throw new UnsupportedOperationException(
                            "Unable to invoke method on path " + fixPath);
                }

                generator.addMethodCallBlock(failingModelPath,
                        invocation,
                        lineNumberPosition);
            }
            // Only classes with at least one block are returned.
            if (generator.hasBlocks()) {
                fixes.add(generator.generateClass());
            }
        }

        return fixes;
    }

    /**
     * Retrieve the first method from the set which takes no argument.
     * If no such method exists null will be returned.
     *
     * @param allInvocations The invocations to choose from.
     * @return The first method having no parameters or null.
     */
    private MethodInvocation getMethodToCall(
            MethodInvocationSet allInvocations) {
        // extract the first method with no params
        for (MethodInvocation methodInvocation : allInvocations) {
            // The first match in the set's iteration order wins. A signature counts as taking no
            // arguments when it contains "()".
            String signature = methodInvocation.getIdentifier().getSignature();
            if (signature.indexOf("()") != -1) {
                return methodInvocation;
            }
        }
        return null;
    }

}
