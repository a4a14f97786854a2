package de.pritelix.cs.st.ibugs.util.xml;

import org.apache.commons.digester.Digester;

/**
 * Creates the Digester that reads a bug repository file, as written by
 * rhino.TestRepositoryXMLCreator, into a BugRepository:
 * bugrepository/bug@id, bug/testsforfix@type with test@file, and bug/fixedFiles/file@name,
 * revision and state. Other elements and attributes are skipped.
 */
public class DigesterCreator {

	public static Digester getRepositoryDigester() {
		Digester digester = new Digester();
		digester.setValidating(false);

		digester.addObjectCreate("bugrepository", BugRepository.class);

		digester.addObjectCreate("bugrepository/bug", Bug.class);
		digester.addSetProperties("bugrepository/bug");
		digester.addSetNext("bugrepository/bug", "addBug");

		digester.addObjectCreate("bugrepository/bug/testsforfix", CommitedTests.class);
		digester.addSetProperties("bugrepository/bug/testsforfix");
		digester.addSetNext("bugrepository/bug/testsforfix", "setTestsForFix");

		digester.addObjectCreate("bugrepository/bug/testsforfix/test", TestFile.class);
		digester.addSetProperties("bugrepository/bug/testsforfix/test", "file", "location");
		digester.addSetNext("bugrepository/bug/testsforfix/test", "addTestFile");

		digester.addObjectCreate("bugrepository/bug/fixedFiles", FixedFiles.class);
		digester.addSetNext("bugrepository/bug/fixedFiles", "setFixedFiles");

		digester.addObjectCreate("bugrepository/bug/fixedFiles/file", FileInformation.class);
		digester.addSetProperties("bugrepository/bug/fixedFiles/file");
		digester.addSetNext("bugrepository/bug/fixedFiles/file", "addFile");
		return digester;
	}
}
