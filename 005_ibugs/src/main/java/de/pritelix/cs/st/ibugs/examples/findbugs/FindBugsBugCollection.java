/*
 * Holds one FindBugsSummary behind a getter and setter, with no other state.
 */
package de.pritelix.cs.st.ibugs.examples.findbugs;

public class FindBugsBugCollection {

	private FindBugsSummary summary;

	public FindBugsSummary getSummary() {
		return this.summary;
	}

	public void setSummary(FindBugsSummary summary) {
		this.summary = summary;
	}
	
	

}
