package de.pritelix.cs.st.ibugs.util.xml;

import java.util.Vector;

/**
 * The files touched by the fix of a bug, in document order.
 */
public class FixedFiles {

	private Vector<FileInformation> fixedFiles = new Vector<FileInformation>();

	public void addFile(FileInformation file) {
		fixedFiles.add(file);
	}

	public Vector<FileInformation> getFixedFiles() {
		return fixedFiles;
	}
}
