/*
 * Turns stored fixes into per-bug output directories: for each FixData it creates <target>/<bugId>
 * with pre-fix, post-fix and info subdirectories and looks up the transaction's time span. It then
 * builds the source tree as of one second before the transaction began and as of its end, and
 * fills the info directory through FixInfoDirectoryCreator. main loads a single serialized fix by
 * bug id and runs this on it, with one prepared date query reused across all fixes.
 */
package de.pritelix.cs.st.ibugs;

import de.pritelix.cs.st.ibugs.rhino.RevisionBuilder;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import org.apache.commons.io.FileUtils;
import org.softevo.util.io.ObjectReaderWriter;

/**
 * This class builds the pre-fix and post-fix revisions and the info
 * directory for each fix.
 * 
 */
public class FixDataProcessor {

    private Connection database;

    private Vector<FixData> fixData;

    /**
     * Passed as a path string to RevisionBuilder and, wrapped in a File, to the info creator.
     */
    private String cacheDirectory;

    private String targetDirectory;

    public FixDataProcessor(Vector<FixData> fixData, Connection database,
            String cacheDirectory, String targetDirectory) {
        this.fixData = fixData;
        this.database = database;
        this.cacheDirectory = cacheDirectory;
        this.targetDirectory = targetDirectory;

    }

    /**
     * Uses a default-time-zone calendar: 10:00:00 becomes 09:59:59, and Calendar.add carries
     * across minute, hour or day boundaries.
     */
    private Date shiftOneSecondEarlier(Date currentTime) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(currentTime);
        cal.add(Calendar.SECOND, -1);

        return cal.getTime();

    }

    public void extractFixes() throws IOException, SQLException {

        PreparedStatement dateQuery = database
                .prepareStatement("select begintime, endtime from cvs_transactions where transaktionid=?");

        int counter = 0;
        for (FixData data : fixData) {
            System.out.println("Processing fix " + data.getBugId()
                    + " in transaction " + data.getTransaktionId() + " ("
                    + counter + "/" + fixData.size() + ")");
            counter++;
            File fixTargetDirectory = new File(targetDirectory + File.separator
                    + data.getBugId());
            System.out.println("Skipping checkout and only create info files.");
            // mkdir also fails when the directory already exists, so an existing bug directory
            // throws out of the loop and leaves every later fix unprocessed.
            if (!fixTargetDirectory.mkdir()) {

                System.out
                        .println("###Warning: Failed to create fix directory for transaction "
                                + data.getTransaktionId()
                                + ". Please delete this fix!");
                dateQuery.close();
                throw new IOException(
                        "Failed to create directory " + fixTargetDirectory);

            }

            File preFixDirectory = new File(fixTargetDirectory
                    .getAbsolutePath()
                    + File.separator + "pre-fix");
            preFixDirectory.mkdir();

            File postFixDirectory = new File(fixTargetDirectory
                    .getAbsolutePath()
                    + File.separator + "post-fix");
            postFixDirectory.mkdir();

            File infoDirectory = new File(fixTargetDirectory.getAbsolutePath()
                    + File.separator + "info");
            infoDirectory.mkdir();
            // The times are read again from the database rather than taken from
            // data.getTransaction().
            dateQuery.setString(1, data.getTransaktionId());

            ResultSet dateResults = dateQuery.executeQuery();
            // Without a row, the three empty subdirectories stay in place and only a warning is
            // printed.
            if (dateResults.next()) {
                FixInfoDirectoryCreator infoCreator = new FixInfoDirectoryCreator(
                        data, infoDirectory, new File(cacheDirectory));
                try {
                    Date beginTime = new Date(dateResults.getTimestamp(
                            "begintime").getTime());
                    Date endTime = new Date(dateResults.getTimestamp("endtime")
                            .getTime());

                    // The pre-fix revision is built from one second before
                    // the transaction begins.
                    beginTime = shiftOneSecondEarlier(beginTime);

                    // Both builders share the connection and cache directory but write to separate
                    // output directories.
                    RevisionBuilder revisionBuilder = new RevisionBuilder(
                            database, beginTime, cacheDirectory,
                            preFixDirectory.getAbsolutePath());
                    System.out.println("Building pre-fix revision.");
                    revisionBuilder.run();
                    revisionBuilder = new RevisionBuilder(database, endTime,
                            cacheDirectory, postFixDirectory.getAbsolutePath());
                    System.out.println("Building post-fix revision.");
                    revisionBuilder.run();

                    System.out.println("COPY SUCCESSFUL FOR FIX "
                            + data.getBugId());
                    System.out.println("Creating info directory");
                    // Info failures are contained: the info directory is emptied, the built
                    // revisions remain, and processing moves on to the next fix.
                    try {
                        infoCreator.createDirectory();
                    } catch (Exception e) {
                        System.out
                                .println("UNABLE TO CREATE FIX-INFO-DIRECTORY FOR FIX "
                                        + data.getBugId());
                        System.out.println(e);
                        e.printStackTrace(System.out);

                        FileUtils.cleanDirectory(infoDirectory);

                    }

                } catch (Exception e) {
                    System.out.println("COPY FAILED FOR FIX " + data.getBugId());
                    System.out.println("An exception occured processing fix "
                            + data.getBugId());
                    System.out.println(e);
                    e.printStackTrace(System.out);

                    // Any failure while building revisions removes the whole bug directory, so no
                    // half-built fix is left behind; an exception thrown by cleanDirectory itself
                    // propagates out of extractFixes.
                    FileUtils.cleanDirectory(fixTargetDirectory);
                    fixTargetDirectory.delete();

                }
            } else {
                System.out
                        .println("###Warning: Unable to retrieve time interval for transaction "
                                + data.getTransaktionId()
                                + ". Please delete this fix!");
            }

        }
        dateQuery.close();

    }

    /**
     * Deserializes each file in the "fixdata" directory, resolved against the working directory,
     * and returns the first fix whose bug id equals the identifier or the part after its last '/'.
     * For example, "out/12345" matches bug 12345; without a '/', lastIndexOf gives -1, so the
     * whole string is used. Returns null when nothing matches.
     */
    private static FixData getFixData(String identifier) throws IOException {

        @SuppressWarnings("unchecked")
        ObjectReaderWriter<FixData> rw = new ObjectReaderWriter();

        File fixDataDirectory = new File("fixdata");
        for (File file : fixDataDirectory.listFiles()) {

            FixData dt = rw.read(file);
            System.out.println("Checking: " + dt.getBugId() + " vs. "
                    + identifier);
            if (dt.getBugId().equals(identifier)
                    || dt.getBugId().equals(
                            identifier.substring(identifier.lastIndexOf('/')
                                    + 1, identifier.length()))) {
                return dt;

            }

        }

        return null;

    }

    /**
     * args[0] is a bug id or a path ending in one. The connection comes from
     * Main.connectToDatabase() with no URL, and the cache and output directories from the
     * ibugs.cachedirectory and ibugs.outputdirectory system properties, each with a built-in
     * default.
     */
    public static void main(String[] args) throws Exception {
        Vector<FixData> fixData = new Vector<FixData>(1);

        FixData data = getFixData(args[0]);
        if (data != null) {
            fixData.add(data);
            FixDataProcessor processor = new FixDataProcessor(fixData,
                    Main.connectToDatabase(),
                    System.getProperty("ibugs.cachedirectory", "/scratch2/asmith/CACHE"),
                    System.getProperty("ibugs.outputdirectory", "/scratch2/jdoe/realbugs/output"));

            System.out.println("Extracting fixdata for " + data);
            processor.extractFixes();
        } else {
            System.out.println("Unable to locate fix information for "
                    + args[0]);

        }

    }

}
