package de.pritelix.cs.st.ibugs.util.xml;

/**
 * One bug of the repository: its id, the tests for its fix and the files its fix touched.
 */
public class Bug {

	private String id;

	private CommitedTests testsForFix;

	private FixedFiles fixedFiles = new FixedFiles();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setTestsForFix(CommitedTests testsForFix) {
		this.testsForFix = testsForFix;
	}

	public FixedFiles getFixedFiles() {
		return fixedFiles;
	}

	public void setFixedFiles(FixedFiles fixedFiles) {
		this.fixedFiles = fixedFiles;
	}
}
