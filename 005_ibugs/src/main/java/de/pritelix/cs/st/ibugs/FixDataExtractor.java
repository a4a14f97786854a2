/*
 * Selects bug fixes from a version-history database over JDBC, sorts each fixing transaction's
 * files into changed, test description and test files, and serializes the accepted fixes to a
 * target directory. getFixData runs one candidate query and then a reused per-transaction file
 * query. main filters the result with useFix, whose static counters tally the two rejection
 * reasons, and writes each accepted FixData to a file named by its transaction id.
 */
package de.pritelix.cs.st.ibugs;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import org.softevo.util.io.ObjectReaderWriter;

public class FixDataExtractor {

    private Connection database;

    public FixDataExtractor(Connection database) {
        this.database = database;
    }

    /**
     * Collects the fixes of bugs that are fixed in exactly one transaction
     * which fixes only that bug.
     */
    public Vector<FixData> getFixData() throws SQLException {
        Vector<FixData> result = new Vector<FixData>();

        // The count(*)=1 subqueries keep only pairs where the transaction links to exactly one bug
        // in cb_valid and the bug links to exactly one transaction; bugs with enhancement severity
        // are excluded.
        PreparedStatement candidateBugSelect = database
                .prepareStatement("select distinct valid.bug_id as bugid, valid.transaktionid, trans.begintime, trans.endtime"
                        + " from cb_valid valid, cvs_transactions trans, bugzilla_bugs bugs"
                        + " where bugs.bug_id=valid.bug_id and trans.transaktionid=valid.transaktionid"
                        + " and bugs.bug_severity!='enhancement'"
                        + " and valid.transaktionid in (select valid2.transaktionid from cb_valid valid2 group by valid2.transaktionid having count(*)=1)"
                        + " and valid.bug_id in (select valid3.bug_id from cb_valid valid3 group by valid3.bug_id having count(*)=1)");

        // Lists only trunk revisions (branchprefix is null) of the bound transaction.
        PreparedStatement involvedFilesSelect = database
                .prepareStatement("select files.qualifiedfilename as filename, revisions.revisionid as revisionid, revisions.checkintime as checkintime from cvs_revisions revisions, cvs_files files where revisions.transaktionid=? and revisions.fileid=files.fileid and revisions.branchprefix is null");

        ResultSet bugCandidates = candidateBugSelect.executeQuery();

        while (bugCandidates.next()) {
            String bugId = bugCandidates.getString("bugid");
            Transaction transaction = new Transaction(new Date(bugCandidates
                    .getTimestamp("begintime").getTime()), new Date(bugCandidates
                    .getTimestamp("endtime").getTime()), bugCandidates
                    .getString("transaktionid"));
            involvedFilesSelect.setString(1, transaction.getTransactionId());

            ResultSet involvedFiles = involvedFilesSelect.executeQuery();

            // Sets drop duplicate entries as far as VersionedFile's equals allows, and the Vector
            // copies take the sets' iteration order, not the query order.
            HashSet<VersionedFile> testFiles = new HashSet<VersionedFile>();
            HashSet<VersionedFile> testDescriptionFiles = new HashSet<VersionedFile>();
            HashSet<VersionedFile> fixedFiles = new HashSet<VersionedFile>();

            while (involvedFiles.next()) {
                String fileName = involvedFiles.getString("filename");
                VersionedFile versionedFile = new VersionedFile(fileName,
                        involvedFiles.getString("revisionid"));
                // The checks run in order, so a name matching a test-description pattern is
                // classed that way even at revision 1.1: "FooTest.java" at 1.1 becomes a
                // description file, while "Foo.java" at 1.1 falls through to test files.
                if (fileName.startsWith("/org.aspectj/modules/tests/src")
                        || fileName.endsWith("Test.java")
                        || fileName.endsWith("Tests.java")
                        || fileName.endsWith("TestCase.java")
                        || fileName.endsWith("TestCases.java")) {

                    testDescriptionFiles.add(versionedFile);

                } else if (versionedFile.getRevision().equals("1.1")
                        || fileName.startsWith("/org.aspectj/modules/tests/")) {

                    // Reached for newly created revisions (1.1) and for other files under the
                    // tests module, so any new source file without a test-style name also lands
                    // here.
                    testFiles.add(versionedFile);
                } else {

                    fixedFiles.add(versionedFile);

                }

            }

            FixData dt = new FixData(bugId, transaction, new Vector<VersionedFile>(
                    fixedFiles), new Vector<VersionedFile>(
                    testDescriptionFiles), new Vector<VersionedFile>(testFiles));
            result.add(dt);

        }
        candidateBugSelect.close();
        involvedFilesSelect.close();

        return result;

    }

    /**
     * 
     * Keeps only the fixes that change at least one file and contain test
     * description files or test files.
     * 
     * @param input
     * @return The remaining fixes.
     */
    public static Vector<FixData> filterFixData(Vector<FixData> input) {
        // Worked cases as (changed/description/test) counts: (3/0/1) and (1/2/0) are kept, while
        // (0/2/1) and (2/0/0) are dropped; input order is preserved.
        Vector<FixData> result = new Vector<FixData>(input.size());

        for (FixData dt : input) {

            if (dt.getChangedFiles().size() > 0
                    && (dt.getTestDescriptionFiles().size() > 0 || dt
                            .getTestFiles().size() > 0)) {
                result.add(dt);
            }

        }

        return result;
    }

    /**
     * Static rejection counters incremented by useFix and printed by main; nothing resets them, so
     * they accumulate over the whole process.
     */
    private static int bugsThatDontChangeJavaFile = 0;

    private static int bugsWithLowBugId = 0;

    /**
     * Returns true if this fix can be used for the experiments, otherwise it
     * returns false.
     * 
     * @param data
     * @return True if this fix can be used for the experiments, otherwise false
     *         is returned.
     */
    private static boolean useFix(FixData data) {
        // Compares the id's length, not its value: "9999" is rejected and counted, while "10000"
        // goes on to the next check; each rejected fix increments exactly one of the two counters.
        if (data.getBugId().length() < 5) {
            bugsWithLowBugId++;
            return false;
        }
        Iterator<VersionedFile> iter = data.getChangedFiles().iterator();
        while (iter.hasNext()) {
            VersionedFile next = iter.next();
            // The suffix test has no dot, so any name ending in "java" qualifies, and one match is
            // enough to accept the fix.
            if (next.getFullyQualifiedFileName().endsWith("java")) {
                return true;
            }
        }
        bugsThatDontChangeJavaFile++;
        return false;
    }

    public static void main(String[] args) throws Exception {
        String targetDirectoryName = null;
        String url = null;
        // With one argument the URL comes from the ibugs.databaseurl system property, falling back
        // to a built-in default; with two it comes from the second argument; any other count
        // prints usage and exits.
        if (args.length == 1) {
            targetDirectoryName = args[0];
            url = System.getProperty("ibugs.databaseurl",
                    "jdbc:postgresql://dbhost.example:5555/aspectj-october-2006?user=jdoe&password=");

        } else if (args.length == 2) {
            targetDirectoryName = args[0];
            url = args[1];
        }

        else {
            System.out.println("Usage: <targetDirectory> [<databaseurl>]");
            return;
        }

        FixDataExtractor fixDataExtractor = new FixDataExtractor(Main
                .connectToDatabase(url));
        Vector<FixData> fixData = fixDataExtractor.getFixData();
        File targetDirectory = new File(targetDirectoryName);
        if (!targetDirectory.exists()) {
            targetDirectory.mkdirs();
        }
        @SuppressWarnings("unchecked")
        ObjectReaderWriter<FixData> rw = new ObjectReaderWriter();

        System.out.println("Initial number of fixes:" + fixData.size());
        int counter = 0;
        for (FixData data : fixData) {

            if (FixDataExtractor.useFix(data)) {
                // One file per accepted fix, named by its transaction id; the candidate query
                // links each transaction to a single bug, so these names do not collide within one
                // run.
                rw.write(data, new File(targetDirectory.getAbsolutePath()
                        + File.separator + data.getTransaktionId()));
                System.out.println(data.getTransaktionId());
                counter++;
            }
        }

        System.out.println("Final number of transactions: " + counter);
        System.out.println("Bugs that don't change java file: "
                + bugsThatDontChangeJavaFile);
        System.out.println("Bugs with low bug ID: " + bugsWithLowBugId);
    }

}
