/*
 * Holds a deduplicating collection of MethodInvocation objects, used as the label type of
 * transitive model graph edges. Membership follows MethodInvocation.equals, so two calls with
 * equal hashes and equal read and written sets count once. Equality and hashing are delegated to
 * the underlying HashSet, so two sets compare equal when they hold equal invocations.
 */
package de.pritelix.cs.st.adabu2.transmodels;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.softevo.util.asm.MethodIdentifier;

/**
 * This class represents a set of MethodInvocation objects, which correspond to
 * actual runtime events.
 */
public class MethodInvocationSet implements Serializable,
        Iterable<MethodInvocation> {

    private static final long serialVersionUID = 7324793379133501640L;

    /**
     * The set of method invocations.
     */
    private HashSet<MethodInvocation> invocations = new HashSet<MethodInvocation>();

    /**
     * Wrapper for invocations Set, to make it unmodifiable for the outside.
     */
    private Set<MethodInvocation> unmodifiableInvocations = Collections
            .unmodifiableSet(invocations);

    /**
     * Linear scan over all invocations that stops at the first identifier match; an empty set
     * gives false.
     */
    public boolean containsInvocationOfMethod(final MethodIdentifier anIdentifier) {
        for (MethodInvocation invocation : invocations) {
            MethodIdentifier invokedIdentifier = invocation.getIdentifier();
            if (invokedIdentifier.equals(anIdentifier)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a fresh modifiable set, so changes to the result do not reach this collection.
     */
    public Set<MethodInvocation> getAllInvocationsOfMethod(final MethodIdentifier anIdentifier) {
        HashSet<MethodInvocation> result = new HashSet<MethodInvocation>();
        for (MethodInvocation invocationOfMethod : invocations) {
            if (invocationOfMethod.getIdentifier().equals(anIdentifier)) {
                result.add(invocationOfMethod);
            }
        }
        return result;
    }

    public boolean containsInvocation(final MethodInvocation anInvocation) {
        return invocations.contains(anInvocation);
    }

    public void addAll(final Set<MethodInvocation> newInvocations) {
        invocations.addAll(newInvocations);
    }

    public void addAll(final MethodInvocationSet newInvocations) {
        // Reads the other set's private field directly and adds its elements.
        addAll(newInvocations.invocations);
    }

    public void addMethodInvocation(final MethodInvocation invocation) {
        invocations.add(invocation);
    }

    public Set<MethodInvocation> getInvocations() {
        // This view wraps the same set, so it reflects every later addition.
        return unmodifiableInvocations;
    }

    public Iterator<MethodInvocation> iterator() {
        // Unlike getInvocations, this iterator's remove changes the underlying set.
        return invocations.iterator();
    }

    @Override
    public int hashCode() {
        return invocations.hashCode();
    }

    @Override
    public String toString() {
        StringBuffer result = new StringBuffer();
        int i = 0;
        for (MethodInvocation invocation : invocations) {
            result.append(invocation.getIdentifier().getMethodName());
            // A comma goes after every name except the last, so invocations of a, b, a give
            // "a,b,a" in hash order, and an empty set gives an empty string.
            if (i != invocations.size() - 1) {
                result.append(',');
            }
            i++;
        }
        return result.toString();
    }

    public String toVerboseString() {
        return invocations.toString();
    }

    @Override
    public boolean equals(final Object object) {
        if (object == null || !(object instanceof MethodInvocationSet)) {
            return false;
        }
        MethodInvocationSet other = (MethodInvocationSet) object;
        return invocations.equals(other.invocations);
    }

}
