package de.pritelix.cs.st.ibugs.examples.ample.language;

import de.pritelix.cs.st.ample.eval.NGramLanguage;
import de.pritelix.cs.st.ample.eval.NGramLanguagesReader;
import de.pritelix.cs.st.ample.eval.PropabilityRanker;
import de.pritelix.cs.st.ample.eval.RankedElement;
import de.pritelix.cs.st.ibugs.util.Util;
import de.pritelix.cs.st.ibugs.util.xml.Bug;
import de.pritelix.cs.st.ibugs.util.xml.BugRepository;
import de.pritelix.cs.st.ibugs.util.xml.DigesterCreator;
import de.pritelix.cs.st.ibugs.util.xml.FileInformation;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

import org.apache.commons.digester.Digester;
import org.softevo.util.source.ClassFileSource;
import org.softevo.util.source.ClassPathClassFileSource;

public class AmpleEvaluator {

    /**
     * Absolute tolerance used by areEqual to treat two ranking values as tied.
     */
    private double TOLERANCE = 0.000000000001;

    /**
     * Defines the directory with the result files created for *all* bugs
     * in a run.
     *
     */
    private File resultDirectory;

    private File ibugsDirectory;

    private File repositoryFile;

    private String bugId;

    public AmpleEvaluator(File resultDirectory, File repositoryFile, String bugId) {
        this.resultDirectory = resultDirectory;
        this.repositoryFile = repositoryFile;
        // The versions directory is looked up next to the repository file, so repositoryFile needs
        // a parent path. For a bare file name, getParentFile returns null.
        this.ibugsDirectory = repositoryFile.getParentFile();
        this.bugId = bugId;
    }

    /**
     * Processes every bug directory in the result directory, or only the
     * directory of the selected bug if a bug id was given.
     *
     * @throws Exception
     *             if anything goes wrong
     */
    public void processDirectory() throws Exception {
        if (bugId == null) {
            // resultDirectory must be an existing directory, because listFiles returns null
            // otherwise.
            File[] bugDirectories = resultDirectory.listFiles();
            for (File bugDirectory : bugDirectories) {
                if (bugDirectory.isDirectory()) {
                    processDirectory(bugDirectory);
                }
            }
        } else {
            processDirectory(new File(resultDirectory.getAbsolutePath() + File.separator + bugId));
        }
    }

    /**
     * Builds and evaluates the ranking from the pattern files in the given
     * bug directory.
     *
     * @param bugDirectory
     *          the result directory of a single bug
     * @throws Exception
     *             if anything goes wrong
     */
    protected void processDirectory(File bugDirectory) throws Exception {
        System.out.println("Processing information for bug " +
                    bugDirectory.getName());
        File versionDirectory = new File(ibugsDirectory + File.separator +
                "versions" + File.separator + bugDirectory.getName());
        System.out.println("Will read file information from directory: " +
                versionDirectory);

        /* The lib/lib folder inside the bug directory holds the AspectJ jars
         */
        File libDirectory = new File(
                bugDirectory.getAbsolutePath() + File.separator + "lib" +
                File.separator + "lib");
        // Joins the two AspectJ jars with the platform path separator, for example
        // ".../lib/lib/aspectjtools.jar:.../lib/lib/aspectjrt.jar" on Unix.
        String classPath = libDirectory + File.separator +
            "aspectjtools.jar" + File.pathSeparator +
            libDirectory + File.separator +
            "aspectjrt.jar";
        ClassFileSource source = new ClassPathClassFileSource(
                classPath);

        File[] children = bugDirectory.listFiles();

        Vector<File> correctPatterns = new Vector<File>();
        Vector<File> failingPatterns = new Vector<File>();
        for (File file : children) {
            // Files are classified by name prefix, and files matching neither prefix are ignored.
            if (file.getName().startsWith("passing")) {
                correctPatterns.add(file);
            } else if (file.getName().startsWith("failing")) {
                failingPatterns.add(file);
            }
        }

        // A bug directory is only ranked when it has at least one passing and one failing pattern
        // file. Otherwise it is skipped without output.
        if (failingPatterns.size() > 0 && correctPatterns.size() > 0) {
            HashMap<String, NGramLanguage> languages =
                new HashMap<String, NGramLanguage>();

            for (File correctFile : correctPatterns) {
                NGramLanguagesReader languageReader = new NGramLanguagesReader(
                        correctFile.getAbsoluteFile().toString());
                HashMap<String, NGramLanguage> readLanguages
                    = languageReader.readLanguages();
                languages = mergeLanguages(languages, readLanguages);
            }
            int maxNGramSize = 0;
            // Takes the size from whichever entry the HashMap iterates first, because the loop
            // breaks after one entry. If the map is empty, the size stays 0.
            for (String nameOfClass : languages.keySet()) {
                NGramLanguage language = languages.get(nameOfClass);
                maxNGramSize = language.getMaxNGramSize();
                break;
            }

            // Only the first failing pattern file is passed to the ranker. The order of listFiles
            // is unspecified, so with several failing files which one is used may vary.
            PropabilityRanker rankBuilder = new PropabilityRanker(
                    languages, maxNGramSize,
                    failingPatterns.get(0),
                    repositoryFile, bugDirectory.getName(), source,
                    0.01, 5.0,
                    versionDirectory);

            Vector<RankedElement> ranking = rankBuilder.calculateRanking();
            Digester bugRepositoryDigester = DigesterCreator.getRepositoryDigester();
            BugRepository repository = (BugRepository)
                bugRepositoryDigester.parse(repositoryFile);
            evaluateRanking(bugDirectory.getName(), ranking, repository, versionDirectory);
        }
    }

    /**
     * Evaluates the ranking by reporting the position of the buggy class.
     *
     * @param bugId the id of the bug
     * @param ranking the ranking
     * @param repository the bug repository
     * @param versionDirectory the directory with the versions of the bug
     */
    protected void evaluateRanking(String bugId, Vector<RankedElement> ranking,
    		BugRepository repository, File versionDirectory) throws IOException {
    	// The bug id is the name of the bug's result directory and must be a key in the
    	// repository.
    	Bug bug = repository.getBugs().get(bugId);
    	Vector<FileInformation> fixedFiles =
    		bug.getFixedFiles().getFixedFiles();
    	fixedFiles = filterTestsAndNonJavaFiles(fixedFiles);
    	// Only bugs whose filtered fix touches exactly one Java file are scored. An empty filtered
    	// list also takes the else branch.
    	if (fixedFiles.size() == 1) {
    		FileInformation fixedFile = fixedFiles.get(0);
    		String buggyClassName = Util.getFullyQualifiedClassName(new File(
    				versionDirectory.getAbsolutePath() + File.separator +
    				"pre-fix" + File.separator + fixedFile.getName()));
    		// Switches to slash-separated names so the name compares equal to the class names in
    		// the ranking.
    		buggyClassName = buggyClassName.replace('.', '/');
    		System.out.println("Buggy class: " + buggyClassName);
    		int buggyClassPosition = -1;
    		// If the class name occurs more than once, the last match wins. Every other element is
    		// printed with its value.
    		for (int i = 0; i < ranking.size(); i++) {
    			RankedElement rankedElement = ranking.get(i);
    			if (rankedElement.getClassName().equals(buggyClassName)) {
    				buggyClassPosition = i;
    			} else {
    				System.out.println(rankedElement.getValue() + ": " +
    						rankedElement.getClassName());
    			}
    		}

    		// Nothing is scored when the buggy class does not appear in the ranking.
    		if (buggyClassPosition != -1) {
    			System.out.println("Found buggy class at position " +
    					buggyClassPosition + " of " + ranking.size());
        		int correctPositionInRanking = getCorrectPositionInRanking
        			(buggyClassPosition, ranking);
        		System.out.println("#" + bugId + ": " +
            			correctPositionInRanking +
            			" out of " + ranking.size());
    		}

    	} else {
    		System.out.println("More than one file fixed:");
    		for (FileInformation fileInfo : fixedFiles) {
    			System.out.println(fileInfo.getName());
    		}
    	}
    }

    public boolean areEqual(double value1, double value2) {
        // Absolute rather than relative comparison, so the tolerance is the same for large and
        // small values.
        if (Math.abs(value1 - value2) < TOLERANCE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Determines the "average" position in the ranking of the given class.
     * If the ranking is, e.g., "5 3 3 3 2 1", and position initialPosition = 1
     * (which holds the value 3), then the "average" position is
     * returned, which is 2 (positions 1, 2 and 3 hold 3, giving an
     * average position of 2).
     *
     * If the position is not in sight of ties, then the initialPosition is
     * not changed.
     *
     * @param initialPosition the initial position of the buggy class, as
     *              determined when building the ranking
     * @param ranking the ranking
     * @return the position of the buggy class in the ranking, looking at all
     *          other classes with the same weight.
     */
    protected int getCorrectPositionInRanking(int initialPosition,
            Vector<RankedElement> ranking) {
        // Walks outward from the found position while neighbours hold the same value within
        // TOLERANCE, then steps back one each side. For "5 3 3 3 2 1" and position 1, the segment
        // is 1 to 3 and the result is 2 / 2 + 1 = 2. Integer division rounds down, so a tie at
        // positions 1 and 2 gives 1.
        double compareValue = ranking.get(initialPosition).getValue();
        int segmentStart = initialPosition;
        // The bounds test must come first so that short-circuiting stops get(-1) once the tie
        // reaches the top of the ranking.
        while (segmentStart >= 0 &&
                areEqual(ranking.get(segmentStart).getValue(), compareValue)) {
            segmentStart--;
        }
        segmentStart++;

        int segmentEnd = initialPosition;
        // The bounds test comes first so that get(size) is never called when the tie reaches the
        // end.
        while (segmentEnd < ranking.size() &&
                areEqual(ranking.get(segmentEnd).getValue(), compareValue)) {
            segmentEnd++;
        }
        segmentEnd--;

        int segmentLength = segmentEnd - segmentStart;

        System.out.println("Segment ranging from " + segmentStart + " to "
                + segmentEnd);
        // The result is zero-based, like the position passed in.
        return (segmentLength / 2) + segmentStart;
    }

    /**
     * Filters the list of FileInformation objects so that only java files are
     * contained.
     *
     * Uses the following heuristic to filter out test classes:
     * - filters out all files that contain "test" or "Test" anywhere in their
     *   filename. However, files such as "contest.java" are filtered out
     *   as well.
     *
     * This should however be OK, since the blamed file should not be
     * a Test class.
     *
     */
    public static Vector<FileInformation> filterTestsAndNonJavaFiles (
            Vector<FileInformation> input) {
        Vector<FileInformation> result = new Vector<FileInformation>(
                input.size());
        for (FileInformation fileInfo : input) {
            // The match is case-sensitive: names ending in ".JAVA" are dropped, and names
            // containing "TEST" are kept.
            if (fileInfo.getName().endsWith(".java") &&
                    fileInfo.getName().indexOf("test") == -1
                    && fileInfo.getName().indexOf("Test") == -1) {
                result.add(fileInfo);
            }
        }
        return result;
    }

    /**
     * Completely or partially replaces the languages in oldLanguages with
     * new languages from newLanguages. If a language for a given class
     * already exists, it is <b>not</b> overwritten with the newer language,
     * but rather the old and the new language are merged.
     *
     * @param oldLanguages the initial old languages, containing a,b,c
     * @param newLanguages the new languages, containing c,d,e
     * @return the map containing a,b,c,d,e, but c is actually a merge of the
     *          old and the new c (in this case).
     */
    protected HashMap<String, NGramLanguage> mergeLanguages(
            HashMap<String, NGramLanguage> oldLanguages,
            HashMap<String, NGramLanguage> newLanguages) {
        // Works on a copy of the old map, so the caller's map is not changed. The NGramLanguage
        // values themselves are shared.
        HashMap<String, NGramLanguage> mergedLanguages =
            new HashMap<String, NGramLanguage>(oldLanguages);
        for (String className : newLanguages.keySet()) {
            NGramLanguage newLanguage = newLanguages.get(className);
            if (mergedLanguages.containsKey(className)) {
                NGramLanguage mergedLanguage = NGramLanguage.mergeLanguages(
                        newLanguage, mergedLanguages.get(className));
                mergedLanguages.put(className, mergedLanguage);
            } else {
                mergedLanguages.put(className, newLanguage);
            }
        }
        return mergedLanguages;
    }

    public static void main(String[] args) throws Exception {
        // Accepts two or three arguments, and a third argument restricts the run to one bug.
        if (args.length < 2 || args.length > 3) {
            System.out.println("Usage: <repositoryFile>" +
                    " <resultDirectory> [<bugId>]");
        } else {
            File repositoryFile = new File(args[0]);
            File resultDirectory = new File(args[1]);
            String bugId = null;
            if (args.length == 3) {
                bugId = args[2];
                System.out.println("Evaluating only bug " + bugId);
            } else {
                System.out.println("Evaluating all bugs in " + resultDirectory +
                        " with repository " + repositoryFile);
            }

            AmpleEvaluator evaluator = new AmpleEvaluator(resultDirectory,
                    repositoryFile, bugId);
            evaluator.processDirectory();
        }
    }

}
