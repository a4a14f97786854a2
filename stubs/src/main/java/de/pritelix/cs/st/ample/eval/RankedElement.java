/*
 * Stand-in for outside code (the ample n-gram ranking library): a small working replacement
 * written from its callers. A class of the failing run with its suspiciousness.
 */
package de.pritelix.cs.st.ample.eval;

public class RankedElement {

	private final String className;

	private final double value;

	public RankedElement(String className, double value) {
		this.className = className;
		this.value = value;
	}

	/** The class name in slash form, e.g. "org/aspectj/weaver/World". */
	public String getClassName() {
		return className;
	}

	public double getValue() {
		return value;
	}

	public String toString() {
		return value + ": " + className;
	}
}
