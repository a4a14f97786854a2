/*
 * Serializable record of one bug fix: the bug id, the fixing transaction, and the touched files
 * split into changed, test description and test files; the extractor writes these objects to disk
 * and the processor reads them back.
 */
package de.pritelix.cs.st.ibugs;

import java.io.Serializable;
import java.util.Vector;

public class FixData implements Serializable {

    private Vector<VersionedFile> testFiles;

    private Vector<VersionedFile> testDescriptionFiles;

    private Vector<VersionedFile> changedFiles;

    private Transaction transaction;

    private String bugId;

    /**
     * The vectors are stored by reference and the getters return those same objects, so changes a
     * caller makes to them show up here.
     */
    public FixData(String bugId, Transaction transaction,
            Vector<VersionedFile> changedFiles,
            Vector<VersionedFile> testDescriptionFiles,
            Vector<VersionedFile> testFiles) {
        this.bugId = bugId;
        this.transaction = transaction;
        this.changedFiles = changedFiles;
        this.testDescriptionFiles = testDescriptionFiles;
        this.testFiles = testFiles;
    }

    public String getBugId() {
        return bugId;
    }

    /**
     * Delegates to the transaction, so a null transaction makes this method and both string
     * methods throw NullPointerException.
     */
    public String getTransaktionId() {
        return transaction.getTransactionId();
    }

    public Vector<VersionedFile> getChangedFiles() {
        return this.changedFiles;
    }

    public Vector<VersionedFile> getTestDescriptionFiles() {
        return this.testDescriptionFiles;
    }

    public Vector<VersionedFile> getTestFiles() {
        return this.testFiles;
    }

    @Override
    public String toString() {

        // Counts are changed/test-description/test; for example, two changed files, one
        // description file and no test files give "#42 (2/1/0) :" followed by the three lists
        // separated by " | ".
        return "#" + getTransaktionId() + " (" + changedFiles.size() + "/"
                + testDescriptionFiles.size() + "/" + testFiles.size() + ") :"
                + changedFiles + " | " + testDescriptionFiles + " | "
                + testFiles;
    }

    /**
     * This method is like toString but delivers a more extensive output.
     * 
     * @return The string.
     */
    public String toVerboseString() {
        StringBuffer result = new StringBuffer("Transaction #"
                + getTransaktionId() + " fixed bug #" + this.bugId);
        result.append("\n");
        result.append("Changed Files: " + changedFiles);
        result.append("\n");
        result.append("Test Description Files: " + testDescriptionFiles);
        result.append("\n");
        result.append("Test Files: " + testFiles);
        result.append("\n");
        return result.toString();
    }

    /**
     * @return The transaction object.
     */
    public Transaction getTransaction() {
        return transaction;
    }

}
