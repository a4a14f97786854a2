package de.pritelix.cs.st.adabu2.pachika.instrument;

import de.pritelix.cs.st.adabu2.eval.CallStack;
import de.pritelix.cs.st.adabu2.eval.InvokedMethod;
import de.pritelix.cs.st.adabu2.eval.models.Value;
import de.pritelix.cs.st.adabu2.eval.models.heappath.AbstractHeapPathElement;
import de.pritelix.cs.st.adabu2.eval.models.heappath.HeapPath;
import de.pritelix.cs.st.adabu2.transmodels.MethodInvocation;
import de.pritelix.cs.st.adabu2.transmodels.TransitiveObjectModel;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.softevo.util.asm.MethodIdentifier;
import org.softevo.util.source.ClassFileSource;

/**
 * Fix strategy that inserts return-default-value blocks into the method to fix. Each block is
 * built from the heap path and value of a violated precondition of complex type. One class is
 * generated per such precondition and line position.
 */
public class ViolatedPreconditionReturnDefaultValueStrategy extends
        ViolatedPreconditionFixStrategy {

    /**
     * Classname to use for all generated fix classes. The name is just a
     * convenience; it needs to be a valid java class name.
     */
    private static final String MODIFIER_CLASSNAME = "Returner";

    /**
     * Logger.
     */
    private static Logger logger = Logger
            .getLogger(ViolatedPreconditionReturnDefaultValueStrategy.class);

    /**
     * {@inheritDoc}
     */
    @Override
    protected List<JavaClass> calculateFixes(MethodIdentifier methodToFix,
            Map<MethodInvocation, Map<HeapPath, Value>> passingRunPreconditions,
            Map<MethodInvocation, List<Violation>> allViolations,
            TransitiveObjectModel failingRunModel,
            TransitiveObjectModel passingRunModel, HeapPath failingModelPath,
            ClassFileSource source) {
        List<JavaClass> fixes = new Vector<JavaClass>();

        for (MethodInvocation violatedMethodCall : allViolations.keySet()) {
            logger.debug("Checking violations of calls to "
                    + violatedMethodCall);

            for (Violation violation : allViolations.get(violatedMethodCall)) {

                CallStack callStack = violation.getMethodInvocation()
                        .getCallStack();

                InvokedMethod topMostInvocation = callStack
                        .getTopmostInvocationOfMethod(methodToFix);
                // Violations whose call stack never enters methodToFix cannot be fixed there and
                // are skipped.
                if (topMostInvocation == null) {
                    continue;
                }

                try {
                    fixes.addAll(createFixes(methodToFix,
                            violation, failingModelPath, source,
                            topMostInvocation, callStack));
                } catch (Exception exception) {
                    // A failure for one violation is logged, and the other violations are still
                    // processed.
                    logger.debug("Unable to create fixes for method "
                            + methodToFix, exception);
                }
            }
        }
        return fixes;
    }

    /**
     * Create all fixes for the current method and the given violation. Up to
     * {@link Violation#getViolatedPreconditions()}.size() *
     * {@link #getLineNumberPositions(MethodIdentifier, ClassFileSource)}.size()
     * fixes are generated.
     *
     * @param methodToFix
     *            The method to fix.
     * @param violation
     *            The violation to check and remove.
     * @param failingModelPath
     *            The path from this to any root fields in the current model.
     * @param source
     *            Source access.
     * @param topMostInvocation
     *            The method to fix invocation on the inspected callstack.
     * @param callStack
     *            The callstack to fix.
     * @return List containing the generated classes.
     * @throws NoSuchElementException
     *             Something went wrong while creating the fixes.
     * @throws IOException
     *             Some {@link IOException} is occured while retrieving the
     *             linenumber positions.
     */
    protected List<JavaClass> createFixes(MethodIdentifier methodToFix,
            Violation violation, HeapPath failingModelPath,
            ClassFileSource source, InvokedMethod topMostInvocation,
            CallStack callStack) throws NoSuchElementException, IOException {

        InvokedMethod calledMethod = callStack
                .getMethodInvokedByTopmostInvocationOf(topMostInvocation);

        // retrieve the line numbers
        List<Integer> lineNumberPositions = getLineNumberPositions(methodToFix,
                source);

        // calledMethod is the call made by the topmost invocation of methodToFix. Inserted code is
        // meant to come before that call.
        if (calledMethod != null) {
            // only use linenumbers before the called method
            int methodCallPosition = getMethodCallPosition(methodToFix,
                    calledMethod, source);

            // find all indices that are lower than the position of the called
            // method and remove all others
            int cutIndex = 0;
            // cutIndex ends at the first position after methodCallPosition, or at the list size
            // when none lies after it. E.g. positions 3, 7, 12 with the call at 9 give 2. This
            // relies on the positions being in ascending order.
            for (; cutIndex < lineNumberPositions.size(); cutIndex++) {
                int lineNumber = lineNumberPositions.get(cutIndex);
                if (lineNumber > methodCallPosition) {
                    break;
                }
            }

            if (cutIndex == 0) {
                // no line precedes the called method, so do not insert code
                lineNumberPositions.clear();
            }
            if (cutIndex < lineNumberPositions.size()) {
                lineNumberPositions = lineNumberPositions.subList(0,
                        cutIndex);
            }
        } else {
            // Without a called method, only position 0 is used.
            lineNumberPositions.clear();
            lineNumberPositions.add(0);
        }
        List<JavaClass> fixes = new Vector<JavaClass>();

        // For every position, one class per complex-typed violated precondition.
        for (Integer lineNumberPosition : lineNumberPositions) {
            // one fix is generated per violated precondition of complex type

            Map<HeapPath, Value> violatedPreconditions = violation
                    .getViolatedPreconditions();
            for (HeapPath path : violatedPreconditions.keySet()) {
                // Preconditions on non-complex types produce no fix.
                if (path.getAccessedType().isComplexType()) {

                    Value value = violatedPreconditions.get(path);

                    // A fresh generator per precondition and position, so each class carries a
                    // single block.
                    BasicModifierGenerator generator = new BasicModifierGenerator(
                            MODIFIER_CLASSNAME, methodToFix);

                    try {
                        // create an extended heap path for the called method's
                        // model by appending the precondition path to the
                        // failing model path
                        HeapPath extendedPath = (HeapPath) failingModelPath.clone();

                        for (AbstractHeapPathElement pathElement : path) {
                            extendedPath.appendElement(pathElement);
                        }

                        generator.addReturnDefaultValueBlock(extendedPath, value,
                                methodToFix, lineNumberPosition);
                    } catch (UnsupportedOperationException exception) {
                        // After this failure the generator holds no block, so the check below
                        // drops it.
                        logger.debug(
                                        "Unable to create fix for "
                                                + "violated precondition of method "
                                                + methodToFix + " at " + path
                                                + " value " + value,
                                        exception);
                    }
                    if (generator.hasBlocks()) {
                        fixes.add(generator.generateClass());
                    }
                }
            }

        }
        return fixes;
    }
}
