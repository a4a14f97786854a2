package de.pritelix.cs.st.ibugs.examples.micropatterns;

import de.pritelix.cs.st.ibugs.util.xml.Bug;
import de.pritelix.cs.st.ibugs.util.xml.BugRepository;
import de.pritelix.cs.st.ibugs.util.xml.DigesterCreator;
import de.pritelix.cs.st.ibugs.util.xml.FileInformation;
import de.pritelix.cs.st.ibugs.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.StringTokenizer;
import java.util.Vector;

import org.xml.sax.SAXException;

/**
 * Compares the micro pattern results of the pre-fix and post-fix versions of a bug.
 *
 */
public class MicroPatternResultsComparator {

	/**
	 * Arguments are bugId, the directory holding "<bugId>_pre-fix" and "<bugId>_post-fix", and the
	 * repository file. Prints "ZERO" when no class differs, "ZEROTE" when the differing classes
	 * are not among the bug's changed Java files, and "NOT FOUND: " when the bug is not in the
	 * repository.
	 */
	public static void main(String[] args) throws IOException, SAXException {
		if (args.length == 3) {
			boolean verbose = true;
			
			String bugId = args[0];
			BugRepository repository = (BugRepository) DigesterCreator.getRepositoryDigester().parse(new File(args[2]));
			HashMap<String, MicroPatterns> before = parseResultsFile(new File(args[1] + File.separator + args[0] + "_pre-fix"));
			HashMap<String, MicroPatterns> after =parseResultsFile(new File(args[1] + File.separator + args[0] + "_post-fix"));
			
			HashSet<String> changedClasses = new HashSet<String>();
			// Find classes where pre-fix had additional patterns.
			for (String className : before.keySet()) {
				if (!after.containsKey(className)) {
					changedClasses.add(className);
					if (verbose) {
						System.out.println("New patterns for class " + className + ": " + before.get(className));
					}
				} else {
					// Class exists in both runs.
					if (!before.get(className).equals(after.get(className))) {
						// The sets of micro patterns differ.
						String differences = before.get(className).getDifferences(after.get(className));
						if (differences.length() > 0) {
							changedClasses.add(className);
							if (verbose) {
								System.out.println("Differences for class " + className + ": " + differences);
							}
						}
					}
				}
			}
			
			// Find classes where pre-fix are missing additional patterns.
			for (String className : after.keySet()) {
				if (!before.containsKey(className)) {
					changedClasses.add(className);
					if (verbose) {
						System.out.println("Missing patterns for class " + className + ": " + after.get(className));
					}
				}
			}
			System.out.print(bugId + ": ");
			int printedClasses = 0;
			if (changedClasses.size() > 0) {
				
				// Print only those classes that were actually changed.
				// For this we have to get the stuff from the bug repository.
				
				Bug bug = repository.getBugs().get(bugId);
				if (bug != null) {
					Vector<FileInformation> changedFiles = bug.getFixedFiles().getFixedFiles();
					for (FileInformation f : changedFiles) {
						if (f.getName().endsWith(".java")) {
							try {
								// Any failure here skips only this file.
								String className = de.pritelix.cs.st.ibugs.util.Util.getFullyQualifiedClassName(new File(f.getName()));
								if (changedClasses.contains(className)) {
									System.out.print(className + " ");
									printedClasses++;
								}
							} catch (Exception ex) {} // Ignored, not inverstigated.
						}
					}
					if (printedClasses > 0) {
						System.out.println();
					} else {
						System.out.println("ZEROTE");
					}
				} else {
					System.out.println("NOT FOUND: ");
				}
			} else {
				System.out.println("ZERO");
			}
		} else {
			System.out.println("Usage: <bugId> <outputDirectory> <repositoryFile>");
		}
	}

	/**
	 * @param file
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	protected static HashMap<String, MicroPatterns> parseResultsFile(File file) throws IOException {
		// Simply read the results file.
		BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
		HashMap<String, MicroPatterns> result = new HashMap<String, MicroPatterns>();

		// Read headers.
		for (int i=0;i<9;i++) {
			r.readLine();
		}
		
		String line;
		do {
			line = r.readLine();
			if (line != null) {
				StringTokenizer tok = new StringTokenizer(line, ",");
				// Rows without exactly 32 fields are ignored. StringTokenizer merges empty fields,
				// so a row with a blank cell has too few tokens and is dropped.
				if (tok.countTokens() == 32) {
					String className = tok.nextToken(); // First token is class name.
					tok.nextToken(); // Skip the second token.
					
					MicroPatterns patterns = new MicroPatterns();
					int i = 0;
					// The 30 remaining fields map to pattern indices 0 to 29. Any value other than
					// "0" marks the pattern.
					while (tok.hasMoreTokens()) {
						String value = tok.nextToken();
						if (!value.equals("0")) {
							// Set micopattern number i.
							patterns.setPattern(i);
						}
						i++;
					}
					// A repeated class name replaces the earlier row.
					result.put(className, patterns);
				}
			}
		} while (line != null);
		r.close();
		return result;
	}

}
