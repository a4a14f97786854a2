/*
 * Records which of the 33 named micro patterns hold for a class. It keeps both a boolean array
 * indexed by pattern number and a set of pattern names, and setPattern updates both together.
 * equals compares the arrays, while getDifferences and toString read the name set.
 */
package de.pritelix.cs.st.ibugs.examples.micropatterns;

import java.util.HashSet;

public class MicroPatterns {

	// Stores which patterns are fulfilled. True, if the pattern is fulfilled.
	private boolean[] patterns = null;
	/**
	 * Equals the number of entries in patternNames, so valid indices run from 0 to 32; any other
	 * index makes setPattern throw.
	 */
	private static final int numberOfPatternTypes = 33;
	private static final String[] patternNames = {
		"Collection",
		"IsInterface?",
		"Methods",
		"Useless",
		"Box",
		"Compound Box",
		"Sampler",
		"Canopy",
		"Immutable",
		"Implementor",
		"Pseudo Class",
		"Pool",
		"Restricted Creation",
		"Overrider",
		"Sink",
		"Stateless",
		"Common State",
		"Outline",
		"Function Pointer",
		"Function Object",
		"Joiner",
		"Designator",
		"Record",
		"Taxonomy",
		"PureType",
		"Augmented Type",
		"Extender",
		"Data Manager",
		"Trait",
		"Cobol Like",
		"State Machine",
		"Recursive",
		"Limited Self"
	};

	/**
	 * This is a HashSet, so the names appear in no fixed order in toString and getDifferences.
	 */
	private HashSet<String> fulfilledPatterns = null;
	
	public MicroPatterns() {
		this.patterns = new boolean[numberOfPatternTypes];
		this.fulfilledPatterns = new HashSet<String>();
	}

	/**
	 * Repeated calls with the same index leave the state unchanged.
	 */
	public void setPattern(int i) {
		this.patterns[i] = true;
		this.fulfilledPatterns.add(patternNames[i]);
	}

	public String getDifferences(MicroPatterns b) {
		// A comma is added only once a name follows the prefix. For example, this={Box} and
		// b={Sink} give "New patterns:Sink\nMissing patterns:Box". The result is never empty
		// because both prefixes are always present.
		StringBuffer result = new StringBuffer("New patterns:");
		// Find new patterns in b.
		for (String s : b.fulfilledPatterns) {
			if (!this.fulfilledPatterns.contains(s)) {
				if (result.length() > "New patterns:".length()) {
					result.append(", ");
				}
				result.append(s);
			}
		}
		StringBuffer missingPatterns = new StringBuffer("Missing patterns:");
		// Find missing patterns in b.
		for (String s : this.fulfilledPatterns) {
			if (!b.fulfilledPatterns.contains(s)) {
				if (missingPatterns.length() > "Missing patterns:".length()) {
					missingPatterns.append(", ");
				}
				missingPatterns.append(s);
			}
		}
		return result.toString() + "\n" + missingPatterns.toString();
	}
	
	
	
	@Override
	public boolean equals(Object o) {
		if (o != null && o instanceof MicroPatterns) {
			MicroPatterns b = (MicroPatterns) o;
			// Both arrays come from the constructor with the same length, so this check passes for
			// any two instances.
			if (b.patterns.length == this.patterns.length) {
				for (int i=0;i<patterns.length;i++) {
					if (this.patterns[i] != b.patterns[i]) {
						return false;
					}
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString()  {
		StringBuffer result = new StringBuffer();
		int i = 0;
		// i only decides whether a separator is needed; an empty set yields "".
		for (String s : this.fulfilledPatterns) {
			if (i != 0) {
				result.append(", ");
			}
			result.append(s);
			i++;
		}
		return result.toString();
	}

	
}
