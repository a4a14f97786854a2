package de.pritelix.cs.st.ibugs.util.xml;

import java.util.HashMap;

/**
 * The bugs of a bug repository file, by bug id.
 */
public class BugRepository {

	private HashMap<String, Bug> bugs = new HashMap<String, Bug>();

	public void addBug(Bug bug) {
		bugs.put(bug.getId(), bug);
	}

	public HashMap<String, Bug> getBugs() {
		return bugs;
	}
}
