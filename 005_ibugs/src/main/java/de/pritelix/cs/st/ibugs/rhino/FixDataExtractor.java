/*
 * Reads bug-fix transactions and their changed files from a version-control database over JDBC and
 * builds one FixData per transaction. getFixDataFromResults sorts each transaction's files into
 * source changes, test files and other files. getNewFixData and getFixData each run a query that
 * pairs bug ids with transactions, then rebind one prepared file query per row and pass its rows
 * to getFixDataFromResults. main loads fixes with getNewFixData and keeps those that useFix
 * accepts, namely those whose changed files all lie under one path prefix. It serializes each kept
 * fix into the target directory, in a file named after its transaction id.
 */
package de.pritelix.cs.st.ibugs.rhino;

import de.pritelix.cs.st.ibugs.FixData;
import de.pritelix.cs.st.ibugs.Main;
import de.pritelix.cs.st.ibugs.Transaction;
import de.pritelix.cs.st.ibugs.VersionedFile;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashSet;
import java.util.Vector;

import org.softevo.util.io.ObjectReaderWriter;

/**
 * Extract FixData objects from a given DB connection. Write the data as serialized objects into a
 * target directory.
 */
public class FixDataExtractor {

    /**
     * The DB connection.
     */
    private Connection database;

    /**
     * When true, each classified file and each processed bug id is printed; nothing here sets it
     * to true.
     */
    private boolean debug = false;

    /**
     * Used for the per-bug transaction lookup in getFixData; the candidate query there names the
     * same table literally.
     */
    private static final String CB_VALID_TABLENAME = "cb_valid_new";

    /**
     * @param database
     *            The DB connection.
     */
    public FixDataExtractor(final Connection database) {
        // The connection is used as given and is not closed by this class; only the statements it
        // prepares are closed.
        this.database = database;
    }

    /**
     * Sorts the files of a transaction into test files, changed source files and test
     * description files.
     */
    public FixData getFixDataFromResults(final String bugId,
            final Transaction transaction, final ResultSet involvedFiles)
            throws SQLException {

        // Hash sets make rows that VersionedFile's equals treats as the same count only once per
        // category.
        HashSet<VersionedFile> testFiles = new HashSet<VersionedFile>();
        HashSet<VersionedFile> testDescriptionFiles = new HashSet<VersionedFile>();
        HashSet<VersionedFile> fixedFiles = new HashSet<VersionedFile>();

        while (involvedFiles.next()) {
            String fileName = involvedFiles.getString("filename");
            VersionedFile versionedFile = new VersionedFile(fileName,
                    involvedFiles.getString("revisionid"));
            if (debug) {
                System.out.println(versionedFile);
            }
            // The test prefix is checked first, so a .java file under it is a test file. A .c file
            // elsewhere is a changed source file, and a .txt file elsewhere becomes a test
            // description file.
            if (fileName.startsWith("/mozilla/js/tests")) {
                testFiles.add(versionedFile);
            } else if (fileName.endsWith(".java") || fileName.endsWith(".cpp")
                    || fileName.endsWith(".h") || fileName.endsWith(".c")) {
                fixedFiles.add(versionedFile);
            } else {
                testDescriptionFiles.add(versionedFile);
            }
        }
        // The sets are copied into vectors in unspecified order and passed as changed, description
        // and test files, in that order.
        return new FixData(bugId, transaction, new Vector<VersionedFile>(
                fixedFiles), new Vector<VersionedFile>(testDescriptionFiles),
                new Vector<VersionedFile>(testFiles));
    }

    /**
     * @return The fix data objects as a vector.
     * @throws SQLException
     */
    public Vector<FixData> getNewFixData() throws SQLException {
        Vector<FixData> result = new Vector<FixData>();

        PreparedStatement bugSelect = this.database
                .prepareStatement("select tmp.bug_id as bugid, tmp.transaktionid as transaktionid, trans.begintime as begintime,"
                        + " trans.endtime as endtime from tmp_bugsandtransactionthatfixesthisparticularbug tmp, cvs_transactions trans"
                        + " where trans.transaktionid=tmp.transaktionid");

        PreparedStatement involvedFilesSelect = this.database
                .prepareStatement("select files.qualifiedfilename as filename, revisions.revisionid as revisionid, revisions.checkintime as checkintime"
                        + " from cvs_revisions revisions, cvs_files files"
                        + " where revisions.transaktionid=?"
                        + " and revisions.fileid=files.fileid"
                        + " and revisions.branchprefix is null");

        // A single prepared file query is reused, with only its transaction id rebound per bug
        // row. Each result is fully consumed before the next execution, which closes the previous
        // ResultSet under JDBC rules.
        ResultSet bugResults = bugSelect.executeQuery();
        while (bugResults.next()) {
            String bugId = bugResults.getString("bugid");
            String transactionId = bugResults.getString("transaktionid");

            involvedFilesSelect.setString(1, transactionId);

            ResultSet involvedFiles = involvedFilesSelect.executeQuery();
            // Timestamps are turned into Date values through their milliseconds, so the time of
            // day is kept.
            Transaction transaction = new Transaction(new Date(bugResults
                    .getTimestamp("begintime").getTime()), new Date(bugResults.getTimestamp(
                    "endtime").getTime()),
                    bugResults.getString("transaktionid"));

            result.add(getFixDataFromResults(bugId, transaction, involvedFiles));
        }
        // Closing a statement also closes any ResultSet it still has open.
        bugSelect.close();
        involvedFilesSelect.close();

        return result;
    }

    /**
     * @return The fix data objects as a vector.
     * @throws SQLException
     */
    public Vector<FixData> getFixData() throws SQLException {
        Vector<FixData> result = new Vector<FixData>();

        // Keeps non-enhancement bugs whose transaction is linked to exactly one bug and which are
        // linked to at most two transactions. A bug linked to transactions A and B, each tied to
        // that bug alone, therefore yields two rows.
        PreparedStatement candidateBugSelect = this.database
                .prepareStatement("select distinct valid.bug_id as bugid, valid.transaktionid, trans.begintime, trans.endtime"
                        + " from cb_valid_new valid, cvs_transactions trans, bugzilla_bugs bugs"
                        + " where bugs.bug_id=valid.bug_id"
                        + " and trans.transaktionid=valid.transaktionid"
                        + " and bugs.bug_severity!='enhancement'"
                        + " and valid.transaktionid in (select valid2.transaktionid from cb_valid_new valid2 group by valid2.transaktionid having count(*)=1)"
                        + " and valid.bug_id in (select valid3.bug_id from cb_valid_new valid3 group by valid3.bug_id having count(*)<=2)");

        PreparedStatement involvedFilesSelect = this.database
                .prepareStatement("select files.qualifiedfilename as filename, revisions.revisionid as revisionid, revisions.checkintime as checkintime"
                        + " from cvs_revisions revisions, cvs_files files"
                        + " where revisions.transaktionid=?"
                        + " and revisions.fileid=files.fileid"
                        + " and revisions.branchprefix is null");

        PreparedStatement involvedTransactionsSelect = this.database
                .prepareStatement("select transaktionid from " + CB_VALID_TABLENAME + " where bug_id=?");

        ResultSet bugCandidates = candidateBugSelect.executeQuery();

        while (bugCandidates.next()) {
            String bugId = bugCandidates.getString("bugid");
            // The bug id is read as an int here but as a string above, so this path requires
            // numeric bug ids.
            involvedTransactionsSelect.setInt(1, bugCandidates.getInt("bugid"));
            ResultSet involvedTransactions = involvedTransactionsSelect
                    .executeQuery();

            Vector<Integer> transactions = new Vector<Integer>();
            while (involvedTransactions.next()) {
                transactions.add(involvedTransactions.getInt("transaktionid"));
            }

            if (transactions.size() == 2) {
                involvedFilesSelect.setInt(1, transactions.get(0));
                involvedFilesSelect.executeQuery();
            }
            Transaction transaction = new Transaction(new Date(bugCandidates
                    .getTimestamp("begintime").getTime()), new Date(bugCandidates
                    .getTimestamp("endtime").getTime()), bugCandidates
                    .getString("transaktionid"));

            if (this.debug) {
                System.out.print("Processing bug " + bugId + " ");
            }
            // The file query is bound with the transaction id taken from the candidate row, so
            // each row yields one FixData.
            involvedFilesSelect.setString(1, transaction.getTransactionId());
            ResultSet involvedFiles = involvedFilesSelect.executeQuery();

            result.add(getFixDataFromResults(bugId, transaction,
                    involvedFiles));
        }
        candidateBugSelect.close();
        involvedFilesSelect.close();
        involvedTransactionsSelect.close();

        return result;
    }

    /**
     * @param input
     * @returns A filtered version of the vector. At least one changed source file and at least one
     *          test file or test description file is necessary for each fix data object.
     */
    public static Vector<FixData> filterFixData(final Vector<FixData> input) {
        // With one changed file, no test files and two description files, a fix is kept; a fix
        // with zero changed files is always dropped.
        Vector<FixData> result = new Vector<FixData>(input.size());
        for (FixData data : input) {
            if (data.getChangedFiles().size() > 0
                    && (data.getTestDescriptionFiles().size() > 0 || data
                            .getTestFiles().size() > 0)) {
                result.add(data);
            }
        }
        return result;
    }

    private static int bugsThatDontChangeJavaFile = 0;

    private static int bugsWithLowBugId = 0;

    /**
     * This filters for rhino bugs whose changed files all lie within rhino.
     */
    private static boolean useFix(final FixData data) {
        // An empty list is rejected first, so every accepted fix has at least one changed file. A
        // single file outside the prefix rejects the whole fix.
        if (data.getChangedFiles().size() == 0) {
            return false;
        } else {
            for (VersionedFile file : data.getChangedFiles()) {
                if (!file.getFullyQualifiedFileName().startsWith("/mozilla/js/rhino/")) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Start the extraction process and write the results into the target directory.
     * @param args
     *            <targetDirectory> [<databaseurl>]
     * @throws Exception
     *             if anything goes wrong
     */
    public static void main(final String[] args) throws Exception {
        String targetDirectoryName = null;
        String url = null;
        // One argument takes the database URL from the ibugs.databaseurl property or a built-in
        // default; two arguments use the second one as the URL.
        if (args.length == 1) {
            targetDirectoryName = args[0];
            url = System.getProperty("ibugs.databaseurl",
                    "jdbc:postgresql://dbhost.example:5555/aspectj-october-2006?user=builder&password=");
        } else if (args.length == 2) {
            targetDirectoryName = args[0];
            url = args[1];
        } else {
            System.out.println("Usage: <targetDirectory> [<databaseurl>]");
            return;
        }

        FixDataExtractor fixDataExtractor = new FixDataExtractor(
                Main.connectToDatabase(url));

        // Only useFix filters these results; filterFixData is not applied.
        Vector<FixData> fixData = fixDataExtractor.getNewFixData();

        File targetDirectory = new File(targetDirectoryName);
        if (!targetDirectory.exists()) {
            // mkdirs also creates any missing parent folders of the target.
            targetDirectory.mkdirs();
        }

        @SuppressWarnings("unchecked")
        ObjectReaderWriter<FixData> writer = new ObjectReaderWriter();
        System.out.println("Initial number of fixes:" + fixData.size());
        int counter = 0;
        for (FixData data : fixData) {
            if (useFix(data)) {
                // Files are named by transaction id, so two fixes with the same transaction id
                // would leave only the last one written.
                writer.write(data, new File(targetDirectory.getAbsolutePath()
                        + File.separator + data.getTransaktionId()));
                System.out.println(data.getBugId());
                System.out.println(data.toVerboseString());
                // Counts only the fixes that were written, which is the final number printed
                // below.
                counter++;
            }
        }
        System.out.println("Final number of transactions: " + counter);
        System.out.println("Bugs that don't change java file: "
                + bugsThatDontChangeJavaFile);
        System.out.println("Bugs with low bug ID: " + bugsWithLowBugId);
    }

}
