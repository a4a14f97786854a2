package de.pritelix.cs.st.adabu2.pachika.instrument;

import de.pritelix.cs.st.adabu2.eval.InvokedMethod;
import de.pritelix.cs.st.adabu2.eval.models.Value;
import de.pritelix.cs.st.adabu2.eval.models.heappath.HeapPath;
import de.pritelix.cs.st.adabu2.transmodels.MethodInvocation;
import de.pritelix.cs.st.adabu2.transmodels.MethodInvocationSet;
import de.pritelix.cs.st.adabu2.transmodels.TransitiveObjectModel;
import de.pritelix.cs.st.adabu2.transmodels.TransitiveObjectState;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Vector;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.softevo.util.asm.ASMTreeUtilities;
import org.softevo.util.asm.MethodIdentifier;
import org.softevo.util.datastructures.GraphEdge;
import org.softevo.util.datastructures.GraphNode;
import org.softevo.util.source.ClassFileSource;

/**
 * Base of the strategies that fix a method by making the preconditions hold that a passing run
 * showed and a failing run violated.
 */
public abstract class ViolatedPreconditionFixStrategy {

    /**
     * Derives the preconditions of each method from the passing run: the values of the object's
     * state at the paths a call reads, where every call of the method in the passing run saw the
     * same value. Each call in the failing run whose state differs at one of these paths is a
     * violation; the fixes for all violations are calculated by the strategy.
     *
     * @param methodToFix
     *            The method into which fixes are inserted.
     * @param failingRunModel
     *            The model of the object in the failing run.
     * @param passingRunModel
     *            The model of the object in the passing run.
     * @param failingModelPath
     *            The path from this of methodToFix to the modelled object.
     * @param source
     *            Access to the class files of the program.
     * @return The generated fixes.
     */
    public List<JavaClass> getFixes(MethodIdentifier methodToFix, TransitiveObjectModel failingRunModel,
            TransitiveObjectModel passingRunModel, HeapPath failingModelPath, ClassFileSource source) {
        Map<MethodIdentifier, Map<HeapPath, Value>> methodPreconditions = new HashMap<MethodIdentifier, Map<HeapPath, Value>>();
        for (GraphEdge<TransitiveObjectState, MethodInvocationSet> edge : passingRunModel.getModel().getEdges()) {
            for (MethodInvocation invocation : edge.getData()) {
                Map<HeapPath, Value> seen = getValuesRead(invocation, edge.getStartNode().getData());
                Map<HeapPath, Value> agreed = methodPreconditions.get(invocation.getIdentifier());
                if (agreed == null) {
                    methodPreconditions.put(invocation.getIdentifier(), seen);
                } else {
                    agreed.entrySet().retainAll(seen.entrySet());
                }
            }
        }
        Map<MethodInvocation, Map<HeapPath, Value>> passingRunPreconditions = new HashMap<MethodInvocation, Map<HeapPath, Value>>();
        Map<MethodInvocation, List<Violation>> allViolations = new HashMap<MethodInvocation, List<Violation>>();
        for (GraphEdge<TransitiveObjectState, MethodInvocationSet> edge : failingRunModel.getModel().getEdges()) {
            for (MethodInvocation invocation : edge.getData()) {
                Map<HeapPath, Value> preconditions = methodPreconditions.get(invocation.getIdentifier());
                if (preconditions == null) {
                    continue;
                }
                Violation violation = new Violation(invocation, edge);
                for (Map.Entry<HeapPath, Value> precondition : preconditions.entrySet()) {
                    if (!precondition.getValue().equals(
                            edge.getStartNode().getData().getFieldValue(precondition.getKey()))) {
                        violation.addViolatedPrecondition(precondition.getKey(), precondition.getValue());
                    }
                }
                if (!violation.getViolatedPreconditions().isEmpty()) {
                    passingRunPreconditions.put(invocation, preconditions);
                    if (!allViolations.containsKey(invocation)) {
                        allViolations.put(invocation, new Vector<Violation>());
                    }
                    allViolations.get(invocation).add(violation);
                }
            }
        }
        return calculateFixes(methodToFix, passingRunPreconditions, allViolations, failingRunModel,
                passingRunModel, failingModelPath, source);
    }

    /**
     * @return the values of the state at the paths below this that the invocation read, in the
     *         form the states of the model use (without the leading this)
     */
    private Map<HeapPath, Value> getValuesRead(MethodInvocation invocation, TransitiveObjectState state) {
        Map<HeapPath, Value> result = new HashMap<HeapPath, Value>();
        for (HeapPath path : invocation.getValuesRead()) {
            if (path.startsWithThisAccess() && path.size() > 1) {
                HeapPath statePath = (HeapPath) path.clone();
                statePath.removeFirstElement();
                if (state.containsValueForPath(statePath)) {
                    result.put(statePath, state.getFieldValue(statePath));
                }
            }
        }
        return result;
    }

    /**
     * Calculates the fixes for the given violations.
     *
     * @param methodToFix
     *            The method into which fixes are inserted.
     * @param passingRunPreconditions
     *            The preconditions of each violated call, as the passing run showed them.
     * @param allViolations
     *            The violations of each violated call of the failing run.
     * @param failingRunModel
     *            The model of the failing run.
     * @param passingRunModel
     *            The model of the passing run.
     * @param failingModelPath
     *            The path from this of methodToFix to the modelled object.
     * @param source
     *            The class files of the program.
     * @return The generated fixes.
     */
    protected abstract List<JavaClass> calculateFixes(MethodIdentifier methodToFix,
            Map<MethodInvocation, Map<HeapPath, Value>> passingRunPreconditions,
            Map<MethodInvocation, List<Violation>> allViolations, TransitiveObjectModel failingRunModel,
            TransitiveObjectModel passingRunModel, HeapPath failingModelPath, ClassFileSource source);

    /**
     * @return the nodes of the model whose states hold every given value at its path
     */
    protected List<GraphNode<TransitiveObjectState, MethodInvocationSet>> getMatchingNodes(
            Map<HeapPath, Value> values, TransitiveObjectModel model) {
        List<GraphNode<TransitiveObjectState, MethodInvocationSet>> result = new Vector<GraphNode<TransitiveObjectState, MethodInvocationSet>>();
        for (GraphNode<TransitiveObjectState, MethodInvocationSet> node : model.getModel().getNodes()) {
            if (holdsValues(node.getData(), values)) {
                result.add(node);
            }
        }
        return result;
    }

    private boolean holdsValues(TransitiveObjectState state, Map<HeapPath, Value> values) {
        for (Map.Entry<HeapPath, Value> entry : values.entrySet()) {
            if (!entry.getValue().equals(state.getFieldValue(entry.getKey()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return for each precondition path, the transitions of the model that end in a state with
     *         the required value there
     */
    protected Map<HeapPath, List<GraphEdge<TransitiveObjectState, MethodInvocationSet>>> getTransitionsThatEnsurePrecondition(
            Map<HeapPath, Value> preconditions, TransitiveObjectModel model) {
        Map<HeapPath, List<GraphEdge<TransitiveObjectState, MethodInvocationSet>>> result = new HashMap<HeapPath, List<GraphEdge<TransitiveObjectState, MethodInvocationSet>>>();
        for (Map.Entry<HeapPath, Value> precondition : preconditions.entrySet()) {
            List<GraphEdge<TransitiveObjectState, MethodInvocationSet>> edges = new Vector<GraphEdge<TransitiveObjectState, MethodInvocationSet>>();
            for (GraphEdge<TransitiveObjectState, MethodInvocationSet> edge : model.getModel().getEdges()) {
                if (precondition.getValue().equals(edge.getEndNode().getData().getFieldValue(precondition.getKey()))) {
                    edges.add(edge);
                }
            }
            if (!edges.isEmpty()) {
                result.put(precondition.getKey(), edges);
            }
        }
        return result;
    }

    /**
     * @return the instructions of the method as ASMTreeUtilities reads them
     * @throws NoSuchElementException
     *             if the class has no such method
     */
    private InsnList getInstructions(MethodIdentifier method, ClassFileSource source) throws IOException {
        MethodNode methodNode = ASMTreeUtilities.getMethod(ASMTreeUtilities.getClassNode(source
                .getClassBytes(method.getClassName())), method.getMethodName(), method.getSignature());
        if (methodNode == null) {
            throw new NoSuchElementException("No method " + method);
        }
        return methodNode.instructions;
    }

    /**
     * @return the ascending indices of the line number nodes of the method, in a list that may be
     *         changed
     */
    protected List<Integer> getLineNumberPositions(MethodIdentifier method, ClassFileSource source)
            throws IOException {
        List<Integer> result = new Vector<Integer>();
        InsnList instructions = getInstructions(method, source);
        for (int i = 0; i < instructions.size(); i++) {
            if (instructions.get(i) instanceof LineNumberNode) {
                result.add(i);
            }
        }
        return result;
    }

    /**
     * @return the index of the first instruction of methodToFix that calls the called method, -1
     *         if there is none
     */
    protected int getMethodCallPosition(MethodIdentifier methodToFix, InvokedMethod called, ClassFileSource source) {
        try {
            InsnList instructions = getInstructions(methodToFix, source);
            for (int i = 0; i < instructions.size(); i++) {
                AbstractInsnNode node = instructions.get(i);
                if (node instanceof MethodInsnNode
                        && ((MethodInsnNode) node).name.equals(called.getIdentifier().getMethodName())
                        && ((MethodInsnNode) node).desc.equals(called.getIdentifier().getSignature())) {
                    return i;
                }
            }
        } catch (IOException e) {
            // the class is not found: no position
        }
        return -1;
    }
}
