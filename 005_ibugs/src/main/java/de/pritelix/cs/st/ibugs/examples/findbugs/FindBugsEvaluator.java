/*
 * Compares FindBugs results with the bug repository to check whether FindBugs reported bugs in the
 * classes each fix changed. processResults parses the repository XML once, then parses each
 * FindBugs XML file in the result directory into a FindBugsSummary of per-class bug counts. It
 * looks up the fixed, non-new Java files of the matching bug and writes one "bugId :1" or "bugId
 * :0" line to the given stream. Diagnostics go to System.out instead. createFindBugsDigester
 * supplies the parsing rules, and main expects exactly two arguments.
 */
package de.pritelix.cs.st.ibugs.examples.findbugs;

import de.pritelix.cs.st.ibugs.examples.ample.language.AmpleEvaluator;
import de.pritelix.cs.st.ibugs.util.Util;
import de.pritelix.cs.st.ibugs.util.xml.Bug;
import de.pritelix.cs.st.ibugs.util.xml.BugRepository;
import de.pritelix.cs.st.ibugs.util.xml.DigesterCreator;
import de.pritelix.cs.st.ibugs.util.xml.FileInformation;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Iterator;

import org.apache.commons.digester.Digester;
import org.xml.sax.SAXException;

/**
 * Evaluates results from the running FindBugs on the revisions from the bug repository.
 *
 */
public class FindBugsEvaluator {

	/** Directory that contains output of several FindBugs runs, one file per bug. */
	private File resultDirectory;
	/**
	 * Bug repository XML, parsed at the start of every processResults call.
	 */
	private File repositoryFile;

	public FindBugsEvaluator(File repositoryFile, File resultDirectory) {
		this.repositoryFile = repositoryFile;
		this.resultDirectory = resultDirectory;
	}

	/**
	 * Process all files in resultDirectory. Pattern of files is
	 * <bugid>_<suffix>.xml
	 * 
	 * @throws SAXException
	 * @throws IOException
	 */
	public void processResults(PrintStream out) throws IOException, SAXException {

		Digester bugRepositoryDigester = DigesterCreator.getRepositoryDigester();
		// A parse failure here propagates out of the method, unlike per-file failures, which the
		// loop catches.
		BugRepository repository = (BugRepository)bugRepositoryDigester.parse(repositoryFile);

		// A single digester is reused for every result file, which is why resetRoot is called
		// before each parse.
		Digester findBugsDigester = createFindBugsDigester();

		// listFiles gives no guaranteed order, so output lines follow directory order rather than
		// bug id order.
		File[] files = this.resultDirectory.listFiles();
		for (File file : files) {
			try {
				String fileName = file.getName();
				if (fileName.endsWith(".xml")) {
					// The bug id is the text before the first underscore, e.g. "123_pre-fix.xml"
					// gives "123". A name without an underscore makes substring throw, which the
					// outer catch reports.
					String bugId = fileName.substring(0, fileName.indexOf("_"));
					findBugsDigester.resetRoot();
					// The returned root is the FindBugsSummary created by the first rule, or null
					// if the file has no BugCollection/FindBugsSummary element.
					FindBugsSummary fixedDefectsSummary = (FindBugsSummary)findBugsDigester.parse(file);
					if (fixedDefectsSummary == null) {
						System.out.println("Summary from file " + file + " is null.");
						continue;
					}
					// Result files whose bug id is not in the repository produce no output at all.
					Bug bug = repository.getBugs().get(bugId);
					if (bug != null) {
						boolean hasChangedFiles = false;
						boolean foundDefective = false;
						Iterator<FileInformation> iterator = AmpleEvaluator.filterTestsAndNonJavaFiles(bug.getFixedFiles().getFixedFiles()).iterator();
						while (iterator.hasNext()) {
							FileInformation changedFileInfo = iterator.next();
							// Only process fixed files and not new files.
							if (!changedFileInfo.getState().equals("new")) {
								// This is set before the class lookup, so a file whose lookup
								// fails still counts as changed.
								hasChangedFiles = true;
								try {
									// The qualified class name is the key into the summary's map;
									// any exception skips only this file.
									String fixedClassName = Util.getFullyQualifiedClassName(new File(changedFileInfo.getName()));
									FindBugsClassStats classStats = fixedDefectsSummary.getClassNameToStatsMap().get(fixedClassName);
									if (classStats != null) {
										System.out.println("Stats for fixed class " + fixedClassName + " " + classStats.getNumberOfBugs());
										// One class with bugs is enough. For example, fixed
										// classes with counts 0 and 2 yield "1".
										if (classStats.getNumberOfBugs() > 0) {
											foundDefective = true;
										}
									} else {
										System.out.println("Unable to locate stats for class " + fixedClassName);
									}
								} catch (Exception ex) {
									System.out.println("Unable to process file " + changedFileInfo.getName());
									System.out.println(ex);
								}
							}
						}
						if (hasChangedFiles) {
							out.println(bugId + " :" + (foundDefective ? "1" : "0"));
						} else {
							System.out.println("Bug " + bugId + " has no changed files.");
						}
					}
				}
			} catch (Exception ex) {
				// Only the file name is printed; the exception itself is discarded.
				System.out.println("An exception occured processing file " + file.getName());
			}
		}
	}

	@SuppressWarnings("deprecation")
	private Digester createFindBugsDigester() {
		Digester digester = new Digester();
		// Turns off validation of the FindBugs XML.
		digester.setValidating(false);

		digester.addObjectCreate("BugCollection/FindBugsSummary",FindBugsSummary.class);

		digester.addObjectCreate("BugCollection/FindBugsSummary/PackageStats/ClassStats", FindBugsClassStats.class);
		// At the end of each ClassStats element, the new stats object is passed to the summary's
		// addClassStats.
		digester.addSetNext("BugCollection/FindBugsSummary/PackageStats/ClassStats", "addClassStats");

		// Maps the XML attribute "class" onto the className property.
		digester.addSetProperties("BugCollection/FindBugsSummary/PackageStats/ClassStats", "class", "className");
		// Maps the "bugs" attribute onto numberOfBugs, with Digester converting the string to the
		// property's type.
		digester.addSetProperties("BugCollection/FindBugsSummary/PackageStats/ClassStats", "bugs", "numberOfBugs");
		return digester;
	}

	public static void main(String[] args) throws IOException, SAXException {
		if (args.length != 2) {
			System.out.println("Usage: <repositoryfile> <resultdirectory>");
		} else {
			File repositoryFile = new File(args[0]);
			File resultDirectory = new File(args[1]);
			FindBugsEvaluator evaluator = new FindBugsEvaluator(repositoryFile, resultDirectory);
			evaluator.processResults(System.out);
		}
	}

}
