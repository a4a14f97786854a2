/*
 * Builds candidate fix classes for precondition violations by finding edge paths in the state
 * graphs of the failing and passing runs, from the violating state toward a state that meets the
 * passing-run preconditions, and then emitting the calls on those edges into the method to fix.
 * calculateFixes drives the work: for each violation it gathers paths through getPossibleFixPaths,
 * orders them shortest first, and hands each one to createFixes. getPossibleFixPaths turns the
 * model into a JUNG graph and tries up to four search strategies in a fixed order, stopping at the
 * first that applies. createFixes finds the call site from the violation's call stack and snaps it
 * to a line-number position with getNearestLineNumber. It then picks one invocation per edge
 * through getMethodToCall.
 */
package de.pritelix.cs.st.adabu2.pachika.instrument;

import de.pritelix.cs.st.adabu2.eval.CallStack;
import de.pritelix.cs.st.adabu2.eval.InvokedMethod;
import de.pritelix.cs.st.adabu2.eval.models.Value;
import de.pritelix.cs.st.adabu2.eval.models.heappath.HeapPath;
import de.pritelix.cs.st.adabu2.pachika.util.EdgeContainer;
import de.pritelix.cs.st.adabu2.transmodels.MethodInvocation;
import de.pritelix.cs.st.adabu2.transmodels.MethodInvocationSet;
import de.pritelix.cs.st.adabu2.transmodels.TransitiveObjectModel;
import de.pritelix.cs.st.adabu2.transmodels.TransitiveObjectState;

import edu.uci.ics.jung.algorithms.shortestpath.DijkstraShortestPath;
import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.io.GraphMLWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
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
import org.softevo.util.datastructures.GraphEdge;
import org.softevo.util.datastructures.GraphNode;
import org.softevo.util.source.ClassFileSource;

/**
 * This class attempts to fix violated pre conditions by inserting sequences
 * of method calls, taken from paths in the object models, that lead to a
 * state fulfilling the pre conditions of the violated method call.
 */
public class ViolatedPreconditionJungMethodInsertionStrategy extends
        ViolatedPreconditionFixStrategy {

    /**
     * Every generated fix class gets this same name, so the returned classes differ only in their
     * content.
     */
    private static final String MODIFIER_CLASSNAME = "Injector";
    private Logger logger = Logger
            .getLogger(ViolatedPreconditionFixStrategy.class);

    /**
     * Calculates fixes for all given violations. Each fix is a class named
     * MODIFIER_CLASSNAME. The fixes are calculated as follows:
     *
     * For each violation, paths in the failing and passing run models leading
     * to some node fulfilling the pre conditions are calculated and sorted by
     * length. For each path, method calls along the path are inserted near the
     * call position inside the method to fix.
     */
    @Override
    protected List<JavaClass> calculateFixes(MethodIdentifier methodToFix,
            Map<MethodInvocation, Map<HeapPath, Value>> passingRunPreconditions,
            Map<MethodInvocation, List<Violation>> allViolations,
            TransitiveObjectModel failingRunModel,
            TransitiveObjectModel passingRunModel, HeapPath failingModelPath,
            ClassFileSource source) {
        // Collects fixes across all violations; it is also returned when a StackOverflowError is
        // caught below, so it may then hold only the fixes built before that point.
        List<JavaClass> fixes = new Vector<JavaClass>();

        try {
            for (MethodInvocation violatedMethodCall : allViolations.keySet()) {
                this.logger.trace("Checking violations of calls to "
                        + violatedMethodCall);
                List<Violation> violations = allViolations
                        .get(violatedMethodCall);
                // Preconditions are looked up per call, not per violation, so every violation of
                // the same call is tested against the same target values.
                for (Violation violation : violations) {
                    Map<HeapPath, Value> preconditions = passingRunPreconditions
                            .get(violatedMethodCall);

                    // get paths to nodes that fulfill the pre conditions
                    List<List<EdgeContainer<TransitiveObjectState, MethodInvocationSet>>> failingRunPaths =
                            getPossibleFixPaths(preconditions, failingRunModel,
                                    violation);

                    this.logger.trace("Found " + failingRunPaths.size()
                            + " paths in failing run model.");
                    List<List<EdgeContainer<TransitiveObjectState, MethodInvocationSet>>> passingRunPaths =
                            getPossibleFixPaths(preconditions, passingRunModel,
                                    violation);
                    this.logger.trace("Found " + passingRunPaths.size()
                            + " paths in passing run model.");

                    // Failing-run paths come first in this list, and Collections.sort is stable,
                    // so a failing-run path stays ahead of a passing-run path of equal length.
                    List<List<EdgeContainer<TransitiveObjectState, MethodInvocationSet>>> allPaths = new Vector<List<EdgeContainer<TransitiveObjectState, MethodInvocationSet>>>(
                            failingRunPaths);
                    allPaths.addAll(passingRunPaths);

                    // sort paths according to their lengths
                    Collections
                            .sort(
                                    allPaths,
                                    new Comparator<List<EdgeContainer<TransitiveObjectState, MethodInvocationSet>>>() {
                                        @Override
                                        public int compare(
                                                List<EdgeContainer<TransitiveObjectState, MethodInvocationSet>> firstPath,
                                                List<EdgeContainer<TransitiveObjectState, MethodInvocationSet>> secondPath) {
                                            // Sizes are non-negative, so the subtraction cannot
                                            // overflow; shorter paths sort first, e.g. lengths 3,
                                            // 1, 2 become 1, 2, 3.
                                            return firstPath.size()
                                                    - secondPath.size();

                                        }
                                    });

                    // Each path yields at most one fix class, so within one violation the fixes
                    // follow the shortest-first order.
                    for (List<EdgeContainer<TransitiveObjectState, MethodInvocationSet>> fixPath : allPaths) {
                        // create method calls for the edges of the path
                        try {
                            // A path whose edges offer no usable call throws out of createFixes;
                            // catching here logs it and carries on with the remaining paths
                            // instead of dropping them.
                            fixes.addAll(createFixes(fixPath,
                                    methodToFix, failingModelPath, source,
                                    violatedMethodCall));
                        } catch (Exception exception) {
                            this.logger
                                    .trace(
                                            "Unable to create fixes for fix path "
                                                    + fixPath, exception);
                        }
                    }
                }
            }
            return fixes;
        } catch (StackOverflowError e) {
            // Any StackOverflowError raised while searching or generating is caught, so the caller
            // still gets the fixes gathered so far.
            this.logger.error(
                    "Stack overflow occured. Returning possibly empty list of fixes. ",
                    e);
        }
        return fixes;
    }

    /**
     * Serializes a JUNG graph to GraphML text in memory, using the platform default charset for
     * both the writer and the string conversion; returns null if saving throws IOException.
     */
    private static <V, E> String getGraphString(Graph<V, E> theGraph) {
        GraphMLWriter<V, E> writer = new GraphMLWriter<V, E>();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        PrintWriter out = new PrintWriter(new OutputStreamWriter(bos));
        try {
            writer.save(theGraph, out);
            // PrintWriter and OutputStreamWriter buffer their output, so without this flush the
            // byte stream could be empty or truncated when read.
            out.flush();
            return bos.toString();
        } catch (IOException e) {
            return null;
        }

    }

    /**
     * Returns candidate edge paths toward states matching the preconditions, one list per path.
     * Strategies run in order, and the method returns as soon as a strategy has somewhere to
     * start, even if it reached no target, so later strategies only run when earlier ones had no
     * start. An empty result means no matching target state or no applicable strategy.
     */
    private List<List<EdgeContainer<TransitiveObjectState, MethodInvocationSet>>> getPossibleFixPaths(
            Map<HeapPath, Value> preconditions,
            TransitiveObjectModel model,
            Violation violation) {
        // JUNG finds vertices by equality of TransitiveObjectState, so containsVertex and the
        // Dijkstra searches depend on states comparing equal to the model's node data.
        Graph<TransitiveObjectState, EdgeContainer<TransitiveObjectState, MethodInvocationSet>> jungGraph = de.pritelix.cs.st.adabu2.pachika.util.Util
                .convertToJungDirectedSparseGraph(model.getModel());
        List<List<EdgeContainer<TransitiveObjectState, MethodInvocationSet>>> paths = new Vector<List<EdgeContainer<TransitiveObjectState, MethodInvocationSet>>>();

        List<GraphNode<TransitiveObjectState, MethodInvocationSet>> matchingNodes = getMatchingNodes(
                preconditions, model);
        // Without any state that satisfies the preconditions there is no target, so every strategy
        // is skipped and the empty list is returned.
        if (matchingNodes.size() > 0) {
            GraphEdge<TransitiveObjectState, MethodInvocationSet> violatedEdge = violation
                    .getEdge();
            TransitiveObjectState startNodeState = violatedEdge.getStartNode()
                    .getData();
            // First strategy: the exact start state of the violated edge is a vertex, so search
            // directly from it to every matching node.
            if (jungGraph.containsVertex(startNodeState)) {
                for (GraphNode<TransitiveObjectState, MethodInvocationSet> matchingNode : matchingNodes) {
                    TransitiveObjectState endNodeState = matchingNode.getData();
                    // A fresh search per target; for an unreachable target, or a target equal to
                    // the start, JUNG's getPath gives an empty list, which the size check below
                    // drops.
                    DijkstraShortestPath<TransitiveObjectState, EdgeContainer<TransitiveObjectState, MethodInvocationSet>> alg =
                            new DijkstraShortestPath<TransitiveObjectState, EdgeContainer<TransitiveObjectState, MethodInvocationSet>>(
                                    jungGraph);

                    List<EdgeContainer<TransitiveObjectState, MethodInvocationSet>> shortestPath = alg
                            .getPath(startNodeState, endNodeState);
                    if (shortestPath != null && shortestPath.size() > 0) {
                        paths.add(shortestPath);
                    }
                }
                return paths;
            }

            // search paths starting from nodes that match all field values of
            // the start node of the violated edge
            Map<HeapPath, Value> startNodeValues = violatedEdge
                    .getStartNode().getData().getFieldValues();

            // Second strategy: the start state is not a vertex, so states matching its field
            // values serve as substitute starts; with N such starts and M targets, up to N×M paths
            // result.
            List<GraphNode<TransitiveObjectState, MethodInvocationSet>> matchingStartNodes = getMatchingNodes(
                    startNodeValues, model);
            if (matchingStartNodes.size() > 0) {
                for (GraphNode<TransitiveObjectState, MethodInvocationSet> alternateStartNode : matchingStartNodes) {
                    for (GraphNode<TransitiveObjectState, MethodInvocationSet> endNode : matchingNodes) {
                        TransitiveObjectState endNodeState = endNode
                                .getData();
                        DijkstraShortestPath<TransitiveObjectState, EdgeContainer<TransitiveObjectState, MethodInvocationSet>> alg =
                                new DijkstraShortestPath<TransitiveObjectState, EdgeContainer<TransitiveObjectState, MethodInvocationSet>>(
                                        jungGraph);

                        List<EdgeContainer<TransitiveObjectState, MethodInvocationSet>> shortestPath = alg
                                .getPath(alternateStartNode.getData(),
                                        endNodeState);
                        if (shortestPath != null && shortestPath.size() > 0) {
                            paths.add(shortestPath);
                        }
                    }
                }
                return paths;
            }

            // search paths starting from nodes that match the start node
            // values of the heap paths used by the pre conditions
            HashMap<HeapPath, Value> startNodePreconditionPathValues = new HashMap<HeapPath, Value>();
            // Third strategy: keep only the start state's values on heap paths that the
            // preconditions mention, e.g. preconditions on a.x and a.y with a start state holding
            // a.x and a.z keep only a.x, so only those values constrain the choice of start.
            for (HeapPath path : preconditions.keySet()) {
                if (startNodeValues.containsKey(path)) {
                    Value value = startNodeValues.get(path);
                    startNodePreconditionPathValues.put(path, value);
                }
            }
            matchingStartNodes = getMatchingNodes(
                    startNodePreconditionPathValues, model);
            if (matchingStartNodes.size() > 0) {
                for (GraphNode<TransitiveObjectState, MethodInvocationSet> alternateStartNode : matchingStartNodes) {
                    for (GraphNode<TransitiveObjectState, MethodInvocationSet> endNode : matchingNodes) {
                        TransitiveObjectState endNodeState = endNode
                                .getData();
                        DijkstraShortestPath<TransitiveObjectState, EdgeContainer<TransitiveObjectState, MethodInvocationSet>> alg =
                                new DijkstraShortestPath<TransitiveObjectState, EdgeContainer<TransitiveObjectState, MethodInvocationSet>>(
                                        jungGraph);

                        List<EdgeContainer<TransitiveObjectState, MethodInvocationSet>> shortestPath = alg
                                .getPath(alternateStartNode.getData(),
                                        endNodeState);
                        if (shortestPath != null
                                && shortestPath.size() > 0) {
                            paths.add(shortestPath);
                        }
                    }
                }
                return paths;
            }

            // no results yet? find method calls that alter a path used in the
            // precondition
            Map<HeapPath, List<GraphEdge<TransitiveObjectState, MethodInvocationSet>>> transitions = getTransitionsThatEnsurePrecondition(
                    preconditions, model);
            // Last strategy: each transition returned for a precondition heap path becomes a
            // one-edge path of its own, without any search.
            if (!transitions.isEmpty()) {
                // A set, so that an edge returned for several heap paths is added only once; its
                // iteration order is unspecified, so these one-edge paths come out in no fixed
                // order.
                Set<GraphEdge<TransitiveObjectState, MethodInvocationSet>> pathEdges = new HashSet<GraphEdge<TransitiveObjectState, MethodInvocationSet>>();
                for (HeapPath preconditionPath : transitions.keySet()) {
                    List<GraphEdge<TransitiveObjectState, MethodInvocationSet>> preconditionEdges = transitions
                            .get(preconditionPath);
                    for (GraphEdge<TransitiveObjectState, MethodInvocationSet> graphEdge : preconditionEdges) {
                        pathEdges.add(graphEdge);
                    }
                }
                for (GraphEdge<TransitiveObjectState, MethodInvocationSet> graphEdge : pathEdges) {
                    List<EdgeContainer<TransitiveObjectState, MethodInvocationSet>> path = new Vector<EdgeContainer<TransitiveObjectState, MethodInvocationSet>>();
                    // Rewraps the GraphEdge as an EdgeContainer holding its start state, end state
                    // and invocation set, the same element type the Dijkstra paths use.
                    path
                            .add(new EdgeContainer<TransitiveObjectState, MethodInvocationSet>(
                                    graphEdge.getStartNode().getData(),
                                    graphEdge.getEndNode().getData(),
                                    graphEdge.getData()));
                    paths.add(path);
                }
                return paths;
            }
            return paths;
        }

        return paths;
    }

    /**
     * Returns the largest entry not greater than where, relying on ascending order to stop early;
     * with [3, 10, 20] and where 17 it returns 10, and with where 2 it returns the initial 0
     * because no entry qualifies. An empty list also gives 0.
     */
    private int getNearestLineNumber(int where, List<Integer> sortedLineNumbers) {
        int lastIndex = 0;
        for (int i = 0; i < sortedLineNumbers.size(); i++) {
            int index = sortedLineNumbers.get(i);
            if (index > where) {
                break;
            }
            lastIndex = index;
        }
        return lastIndex;
    }

    /**
     * Builds at most one fix class for a path. It returns an empty list when methodToFix is not on
     * the violating call stack, has no recorded invoked method, or the call position is -1. Every
     * edge must yield a call, otherwise UnsupportedOperationException aborts the whole path, so no
     * partial fix is produced.
     */
    private List<JavaClass> createFixes(
            List<EdgeContainer<TransitiveObjectState, MethodInvocationSet>> fixPath,
            MethodIdentifier methodToFix, HeapPath failingModelPath,
            ClassFileSource source,
            MethodInvocation violatedMethodCall) throws NoSuchElementException,
            IOException {

        List<Integer> lineNumberPositions = getLineNumberPositions(methodToFix,
                source);
        // Sorting is required because getNearestLineNumber stops at the first entry above the call
        // position.
        Collections.sort(lineNumberPositions);

        List<JavaClass> fixes = new Vector<JavaClass>();
        CallStack callStack = violatedMethodCall.getCallStack();
        InvokedMethod topMostInvocation = callStack
                .getTopmostInvocationOfMethod(methodToFix);
        // Cannot implement this fix since the method to add the calls to is not
        // invoked in the failing trace.
        if (topMostInvocation != null) {
            // The method invoked from the topmost frame of methodToFix is the call whose position
            // inside methodToFix anchors where the new calls go.
            InvokedMethod calledMethod = callStack
                    .getMethodInvokedByTopmostInvocationOf(topMostInvocation);
            if (calledMethod != null) {
                int methodCallPosition = getMethodCallPosition(methodToFix,
                        calledMethod, source);
                if (methodCallPosition == -1) {
                    return fixes;
                }

                // Snaps the call's position back to the closest line-number position at or before
                // it, which becomes the insertion point for every block.
                int nearestLineNumber = getNearestLineNumber(methodCallPosition,
                        lineNumberPositions);
                BasicModifierGenerator generator = new BasicModifierGenerator(
                        MODIFIER_CLASSNAME, methodToFix);

                // All calls along the path are added at the same position in path order, each on
                // failingModelPath, so they follow the path's transitions in sequence.
                for (EdgeContainer<TransitiveObjectState, MethodInvocationSet> edge : fixPath) {
                    MethodInvocationSet invocations = edge.getData();
                    MethodInvocation invocation = getMethodToCall(invocations);
                    if (invocation != null) {
                        generator.addMethodCallBlock(failingModelPath,
                                invocation, nearestLineNumber);
                    } else {
                        throw new UnsupportedOperationException(
                                "Unable to invoke method on path " + fixPath);
                    }
                }

                // A class is generated only when at least one block was added, which an empty path
                // would not do.
                if (generator.hasBlocks()) {
                    JavaClass javaClass = generator.generateClass();
                    if (javaClass.getContent().indexOf("18") != -1
                            && javaClass.getContent().indexOf(
                                    "\"addDefaultAbstractMethods\"") != -1
                            && javaClass.getContent().indexOf("\"methods\"") != -1) {
                        System.out.println("Meep");
                    }
                    fixes.add(javaClass);
                }
            }
        }

        return fixes;
    }

    // returns the first invocation of a method without parameters
    private MethodInvocation getMethodToCall(MethodInvocationSet allInvocations) {
        // The match is a substring test on the signature, taken in the set's iteration order; a
        // null result makes createFixes throw for the whole path.
        for (MethodInvocation methodInvocation : allInvocations) {
            if (methodInvocation.getIdentifier().getSignature().indexOf(
                    "()") != -1) {
                return methodInvocation;
            }
        }
        return null;
    }
}
