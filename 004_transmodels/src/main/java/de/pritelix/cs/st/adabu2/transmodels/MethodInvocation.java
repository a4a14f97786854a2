/*
 * Records one observed method call as its method identifier, the sets of heap paths it read and
 * wrote, and its call stack. TransitiveModelMiner builds these from tuples, and they label model
 * transitions. The hash is computed once in the constructor from all four parts and cached.
 * Equality first rejects on differing cached hashes, then compares only the read and written sets.
 * The temporal order number and accessed object path are mutable extras that take no part in hash
 * or equality.
 */
package de.pritelix.cs.st.adabu2.transmodels;

import de.pritelix.cs.st.adabu2.eval.CallStack;
import de.pritelix.cs.st.adabu2.eval.models.heappath.HeapPath;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.softevo.util.asm.MethodIdentifier;
import org.softevo.util.collections.Util;

public class MethodInvocation implements Serializable {

    private static final long serialVersionUID = 7501971927601326162L;

    private MethodIdentifier identifier;

    private CallStack callStack;

    private Set<HeapPath> valuesRead;

    private Set<HeapPath> valuesWritten;

    private int hashCode = 0;

    private int temporalOrderNumber = 0;

    /**
     * Transient, so after deserialization it is null and is rebuilt on the next toString call.
     */
    private transient String toString;

    private HeapPath accessedObjectPath;

    public MethodInvocation(final MethodIdentifier anIdentifier,
            final Set<HeapPath> someValuesRead,
            final Set<HeapPath> someValuesWritten, final CallStack aCallStack) {
        this.identifier = anIdentifier;
        // Both sets are copied, so later changes to the caller's sets cannot alter this invocation
        // or make the cached hash stale.
        this.valuesRead = new HashSet<HeapPath>(someValuesRead);
        this.valuesWritten = new HashSet<HeapPath>(someValuesWritten);
        this.callStack = aCallStack;

        // Runs after all four fields are assigned, because getHashCode reads each one; a null
        // identifier or call stack throws NullPointerException here.
        this.hashCode = getHashCode();
    }

    private int getHashCode() {
        int result = Util.updateHash(13, identifier.hashCode());
        result = Util.updateHash(result, valuesRead.hashCode());
        result = Util.updateHash(result, valuesWritten.hashCode());
        result = Util.updateHash(result, callStack.hashCode());
        return result;
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    public MethodIdentifier getIdentifier() {
        return identifier;
    }

    /**
     * The read-only view keeps callers from changing the set that the cached hash was computed
     * from.
     */
    public Set<HeapPath> getValuesRead() {
        return Collections.unmodifiableSet(valuesRead);
    }

    public Set<HeapPath> getValuesWritten() {
        return Collections.unmodifiableSet(valuesWritten);
    }

    @Override
    public String toString() {
        if (toString == null) {
            toString = identifier + "++" + valuesRead + "++"
                    + valuesWritten;
        }
        return toString;
    }

    /**
     * Compares two method calls using both the valuesRead and valuesWritten
     * sets.
     */
    @Override
    public boolean equals(final Object object) {
        if (object == null || !(object instanceof MethodInvocation)) {
            return false;
        }
        MethodInvocation other = (MethodInvocation) object;
        // The cached hashes also cover identifier and call stack, so this cheap check separates
        // most calls to different methods before the sets are compared.
        if (other.hashCode() != hashCode()) {
            return false;
        }
        if (!valuesRead.equals(other.valuesRead)
                || !valuesWritten.equals(other.valuesWritten)) {
            return false;
        }
        return true;
    }

    public int getTemporalOrderNumber() {
        return temporalOrderNumber;
    }

    public void setTemporalOrderNumber(final int aTemporalOrderNumber) {
        this.temporalOrderNumber = aTemporalOrderNumber;
    }

    public void setAccessedObjectPath(final HeapPath anAccessedObjectPath) {
        this.accessedObjectPath = anAccessedObjectPath;
    }

    public HeapPath getAccessedObjectPath() {
        return accessedObjectPath;
    }

    public CallStack getCallStack() {
        return callStack;
    }

}
