package de.pritelix.cs.st.ibugs.util.xml;

/**
 * A single test, by name, within a TestFile.
 */
public class Test {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String toString() {
		return name + "\n";
	}
}
