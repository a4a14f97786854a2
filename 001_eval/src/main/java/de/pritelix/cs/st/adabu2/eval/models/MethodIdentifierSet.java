/*
 * Collects the methods on one model edge in a hash set, so a method added twice is kept once;
 * getIdentifiers hands out the live set, not a copy.
 */
package de.pritelix.cs.st.adabu2.eval.models;

import java.util.Collection;
import java.util.HashSet;

import org.softevo.util.asm.MethodIdentifier;

/**
 * The methods that label one transition of an ObjectModel.
 */
public class MethodIdentifierSet {

    private final HashSet<MethodIdentifier> identifiers = new HashSet<MethodIdentifier>();

    public Collection<MethodIdentifier> getIdentifiers() {
        return identifiers;
    }

    public void addAll(Collection<MethodIdentifier> newIdentifiers) {
        identifiers.addAll(newIdentifiers);
    }

    @Override
    public String toString() {
        return identifiers.toString();
    }
}
