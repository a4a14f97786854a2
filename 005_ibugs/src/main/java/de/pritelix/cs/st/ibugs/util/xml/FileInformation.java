package de.pritelix.cs.st.ibugs.util.xml;

/**
 * A file touched by a fix: its repository path, its revision after the fix and its state
 * ("new", "changed" or "deleted").
 */
public class FileInformation {

	private String name;

	private String revision;

	private String state;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRevision() {
		return revision;
	}

	public void setRevision(String revision) {
		this.revision = revision;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String toString() {
		return name + " " + revision + " (" + state + ")";
	}
}
