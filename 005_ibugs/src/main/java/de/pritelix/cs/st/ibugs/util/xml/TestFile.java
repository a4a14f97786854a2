/*
 * Pairs a location with the tests found there; toString prints the location, a colon and newline,
 * then every test's text.
 */
package de.pritelix.cs.st.ibugs.util.xml;

import java.util.Vector;

public class TestFile {
	private Vector<Test> tests = new Vector<Test>();

	private String location;

	public Vector<Test> getTests() {
		return tests;
	}

	public void addTest(Test test) {
		tests.add(test);
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();

		buf.append(location + ":\n");
		// No separator is added; line breaks come from each Test's toString.
		for (Test t : tests) {
			buf.append(t);
		}

		return buf.toString();
	}
}
