/*
 * Groups test files under a type label; toString prints a header with the type, then each file's
 * text on its own line.
 */
package de.pritelix.cs.st.ibugs.util.xml;

import java.util.Vector;

public class CommitedTests {
	private String type = null;

	private Vector<TestFile> testFiles = new Vector<TestFile>();

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void addTestFile(TestFile f) {
		testFiles.add(f);
	}

	/**
	 * Returns the live vector; callers' changes alter this object.
	 */
	public Vector<TestFile> getTestFiles() {
		return testFiles;
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();

		buf.append("Commited Tests are " + type + "\n");
		for (TestFile tf : testFiles) {
			buf.append(tf);
			buf.append("\n");
		}

		return buf.toString();
	}
}
