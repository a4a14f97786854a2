package de.pritelix.cs.st.ibugs.examples.findbugs;

/**
 * The ClassStats of a FindBugs report: a fully qualified class name and its number of warnings.
 */
public class FindBugsClassStats {

	private String className;

	private int numberOfBugs;

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public int getNumberOfBugs() {
		return numberOfBugs;
	}

	public void setNumberOfBugs(int numberOfBugs) {
		this.numberOfBugs = numberOfBugs;
	}
}
