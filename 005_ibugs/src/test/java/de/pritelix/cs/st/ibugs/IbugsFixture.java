/*
 * Fills the test database with one shared scenario of files, transactions, revisions and bug
 * links, and writes the matching revision cache entries. It also starts a job in a separate JVM
 * whose settings point at that database and at subfolders of a working folder. fillDatabase
 * empties every table before inserting, so it must run before any rows a test adds itself. Cache
 * entries, job output and files read back all use ISO-8859-1.
 */
package de.pritelix.cs.st.ibugs;

import java.io.File;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * The bug database and revision cache the ibugs jobs run on, and a way to start a job from its main
 * in a working folder.
 * AspectJ: bug 12345 (transaction 100) changes A.java 1.1 to 1.2 and adds the test Bug12345.java;
 * bug 23456 (transaction 200) changes only readme.txt; transaction 150 removes B.java.
 * Rhino: bug 54321 (transaction 300) changes Parser.java 1.5 to 1.6 and adds regress-54321.js;
 * bug 65432 (transaction 400) changes jsparse.c outside rhino.
 */
public class IbugsFixture {

    public static final String A = "/org.aspectj/modules/weaver/src/A.java";

    public static final String BUG_TEST = "/org.aspectj/modules/tests/bugs/Bug12345.java";

    public static final String README = "/org.aspectj/modules/docs/readme.txt";

    /**
     * The database holds only revision 1.6 of this file, from transaction 300; no cache entry for
     * it is written here.
     */
    public static final String PARSER = "/mozilla/js/rhino/src/org/mozilla/javascript/Parser.java";

    /**
     * Its only revision, 1.1, carries the end time of transaction 300, which RhinoJobsTest also
     * gives the file it imports into cvs.
     */
    public static final String REGRESS = "/mozilla/js/tests/js1_5/Regress/regress-54321.js";

    /**
     * Values are bound by position with no column list, so each insert must follow its table's
     * column order. Each insert opens its own connection, so a failure leaves in place the rows
     * inserted before it.
     */
    public static void fillDatabase() throws SQLException {
        TestDatabase.clear();
        insert("cvs_files", 1, A, "A.java");
        insert("cvs_files", 2, "/org.aspectj/modules/weaver/src/B.java", "B.java");
        insert("cvs_files", 3, BUG_TEST, "Bug12345.java");
        insert("cvs_files", 4, README, "readme.txt");
        insert("cvs_files", 5, PARSER, "Parser.java");
        insert("cvs_files", 6, REGRESS, "regress-54321.js");
        insert("cvs_files", 7, "/mozilla/js/src/jsparse.c", "jsparse.c");
        insert("cvs_transactions", 100, time("2006-03-01 10:00:00"), time("2006-03-01 10:05:00"), "fix");
        insert("cvs_transactions", 200, time("2006-04-01 12:00:00"), time("2006-04-01 12:01:00"), "docs");
        insert("cvs_transactions", 300, time("2007-05-01 08:00:00"), time("2007-05-01 08:02:00"), "rhino fix");
        insert("cvs_transactions", 400, time("2007-06-01 08:00:00"), time("2007-06-01 08:02:00"), "js fix");
        // These 1.1 revisions belong to transaction 90, which has no cvs_transactions row, and are
        // older than every transaction inserted above.
        revision(1, "1.1", 90, "2006-01-01 09:00:00", "Exp");
        revision(2, "1.1", 90, "2006-01-01 09:00:00", "Exp");
        revision(4, "1.1", 90, "2006-01-01 09:00:00", "Exp");
        revision(1, "1.2", 100, "2006-03-01 10:02:00", "Exp");
        revision(3, "1.1", 100, "2006-03-01 10:05:00", "Exp");
        // B.java's 1.2 is dead, so transaction 150 removes the file; no bug table links 150.
        revision(2, "1.2", 150, "2006-03-15 09:00:00", "dead");
        revision(4, "1.2", 200, "2006-04-01 12:01:00", "Exp");
        revision(5, "1.6", 300, "2007-05-01 08:00:00", "Exp");
        revision(6, "1.1", 300, "2007-05-01 08:02:00", "Exp");
        revision(7, "1.2", 400, "2007-06-01 08:00:00", "Exp");
        insert("bugzilla_bugs", 12345, "normal");
        insert("bugzilla_bugs", 23456, "minor");
        insert("cb_valid", 12345, 100);
        insert("cb_valid", 23456, 200);
        insert("tmp_bugsandtransactionthatfixesthisparticularbug", 54321, 300);
        insert("tmp_bugsandtransactionthatfixesthisparticularbug", 65432, 400);
        insert("bugzilla_longdescs", 54321, time("2007-04-01 10:00:00"), "Parser drops the last token.");
        insert("bugzilla_longdescs", 54321, time("2007-04-02 10:00:00"), "Confirmed.");
        insert("ibugs_properties", 54321, "files-churned", "1");
        insert("ibugs_fingerprints", 54321, "M", "M:parse");
        insert("ibugs_tags", 54321, "parser");
    }

    /** The cache entries of the AspectJ revisions. */
    public static void fillAspectJCache(File cache) throws Exception {
        cache(cache, A, "1.1", "class A {\n  int f() { return 1; }\n}\n");
        cache(cache, A, "1.2", "class A {\n  int f() { return 2; }\n}\n");
        cache(cache, "/org.aspectj/modules/weaver/src/B.java", "1.1", "class B {}\n");
        cache(cache, BUG_TEST, "1.1", "class Bug12345 {}\n");
        cache(cache, README, "1.1", "readme\n");
        cache(cache, README, "1.2", "readme, more\n");
    }

    /**
     * Writes text under cache at name::revision. name starts with a slash, which new File(parent,
     * child) resolves below cache, and writeStringToFile creates the folders.
     */
    public static void cache(File cache, String name, String revision, String text) throws Exception {
        FileUtils.writeStringToFile(new File(cache, name + "::" + revision), text, "ISO-8859-1");
    }

    /**
     * Runs a main class in a new JVM in the given folder, with the test database and the folder's
     * cache, out and cvsroot as settings; returns its output.
     */
    public static String run(File folder, String mainClass, String... args) throws Exception {
        // Starts the same java binary with this JVM's class path, so the child sees the same
        // classes. Each setting is a -D system property, with cache, out and cvsroot as subfolders
        // of folder.
        List<String> command = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-Dibugs.databaseurl=" + TestDatabase.URL, "-Dibugs.cachedirectory=" + new File(folder, "cache"),
                "-Dibugs.outputdirectory=" + new File(folder, "out"), "-Dibugs.cvsroot=" + new File(folder, "cvsroot"),
                mainClass));
        command.addAll(Arrays.asList(args));
        return execute(folder, command.toArray(new String[0]));
    }

    public static String execute(File folder, String... command) throws Exception {
        // Merging stderr into stdout lets one read collect both and keeps the child from stalling
        // on a full, unread error pipe.
        Process process = new ProcessBuilder(command).directory(folder).redirectErrorStream(true).start();
        // Reads to end of stream before waitFor, since waiting first could stall once output fills
        // the pipe. The exit code is ignored.
        String output = IOUtils.toString(process.getInputStream(), "ISO-8859-1");
        process.waitFor();
        return output;
    }

    public static String read(File folder, String name) throws Exception {
        return FileUtils.readFileToString(new File(folder, name), "ISO-8859-1");
    }

    private static void revision(int fileId, String revision, int transactionId, String time, String state)
            throws SQLException {
        insert("cvs_revisions", fileId, revision, transactionId, time(time), null, state);
    }

    private static Timestamp time(String time) {
        return Timestamp.valueOf(time);
    }

    /**
     * Builds one placeholder per value, e.g. three values give values (?,?,?); the first ? is
     * always written, so at least one value is needed.
     */
    private static void insert(String table, Object... values) throws SQLException {
        StringBuilder sql = new StringBuilder("insert into " + table + " values (?");
        for (int i = 1; i < values.length; i++) {
            sql.append(",?");
        }
        TestDatabase.execute(sql.append(')').toString(), values);
    }
}
