/*
 * Represents one method activation on a call stack: the method identifier, the receiver object's
 * id, and a call site id that starts as UNKNOWN_CALLSITE and can be set later. Equality and the
 * lazily cached hash code cover all three values, and setCallSiteId clears the cache so the hash
 * follows the new call site.
 */
package de.pritelix.cs.st.adabu2.eval;

import java.io.Serializable;

import org.softevo.util.asm.MethodIdentifier;
import org.softevo.util.collections.Util;

public class InvokedMethod implements Serializable {

    private static final long serialVersionUID = -5307586693582024061L;

    /**
     * Value meaning no call site has been set; hasValidCallsite compares against it.
     */
    public static final int UNKNOWN_CALLSITE = -1;

    private MethodIdentifier identifier;

    private int thisObjectId;

    private int callSiteId = UNKNOWN_CALLSITE;

    private int hashCode;

    private boolean isHashCodeUpToDate = false;

    public InvokedMethod(MethodIdentifier identifier, int thisObjectId) {
        this.identifier = identifier;
        this.thisObjectId = thisObjectId;
    }

    public MethodIdentifier getIdentifier() {
        return this.identifier;
    }

    public int getCallSiteId() {
        return this.callSiteId;
    }

    public void setCallSiteId(int callSiteId) {
        this.callSiteId = callSiteId;
        // the call site is part of the cached hash code
        this.isHashCodeUpToDate = false;
    }

    public int getThisObjectId() {
        return this.thisObjectId;
    }

    /**
     * True once setCallSiteId has stored anything other than -1; storing -1 again makes the call
     * site unknown.
     */
    public boolean hasValidCallsite() {
        if (this.callSiteId != UNKNOWN_CALLSITE) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        if (!this.isHashCodeUpToDate) {
            // Seeds with 13 and folds in identifier, receiver id and call site in that order, so
            // changing the call site changes the hash.
            this.hashCode = 13;
            this.hashCode = Util.updateHash(this.hashCode, this.identifier
                    .hashCode());
            this.hashCode = Util.updateHash(this.hashCode, this.thisObjectId);
            this.hashCode = Util.updateHash(this.hashCode, this.callSiteId);
            this.isHashCodeUpToDate = true;
        }
        return this.hashCode;
    }

    @Override
    public boolean equals(Object object) {
        if (object != null && object instanceof InvokedMethod) {
            // Comparing cached hashes first rejects most mismatches cheaply before the call site,
            // receiver id and identifier are checked one by one.
            if (object.hashCode() == this.hashCode()) {
                InvokedMethod method = (InvokedMethod) object;
                return method.callSiteId == this.callSiteId
                        && method.thisObjectId == this.thisObjectId
                        && this.identifier.equals(method.identifier);
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        // Leaves out the call site, so invocations that differ only in call site print the same
        // text.
        return this.identifier.toString() + "@" + this.thisObjectId;

    }
}
