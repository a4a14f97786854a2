package de.pritelix.cs.st.ibugs.examples.findbugs;

import java.util.HashMap;
import java.util.Map;

/**
 * The FindBugsSummary of a FindBugs report: the class statistics, by fully qualified class name.
 */
public class FindBugsSummary {

	private Map<String, FindBugsClassStats> classNameToStatsMap = new HashMap<String, FindBugsClassStats>();

	public void addClassStats(FindBugsClassStats classStats) {
		classNameToStatsMap.put(classStats.getClassName(), classStats);
	}

	public Map<String, FindBugsClassStats> getClassNameToStatsMap() {
		return classNameToStatsMap;
	}
}
