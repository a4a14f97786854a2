/*
 * Locates the regression test script for each bug fix and exports it from CVS as it stood shortly
 * after it was first committed. Fix records come from serialized FixData files: either every file
 * in a directory, through processDirectory, or one record found by bug id in main. processFix
 * queries the database for a matching test file and for the end time of the transaction that
 * created its revision 1.1. checkoutFile then runs the cvs command at that shifted time. The
 * database connection and the output directory given to the constructor are shared by all of these
 * calls.
 */
package de.pritelix.cs.st.ibugs.rhino;

import de.pritelix.cs.st.ibugs.FixData;
import de.pritelix.cs.st.ibugs.Main;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.softevo.util.io.ContinuousStreamMonitor;
import org.softevo.util.io.ObjectReaderWriter;

public class TestCaseFinder {

	private Connection connection;

	private boolean debug = true;
	private File outputDirectory;

	/**
	 * Formats the time passed to cvs -D as a local timestamp with a literal T between date and
	 * time, using the default time zone.
	 */
	private SimpleDateFormat formatter = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss");

	public TestCaseFinder(Connection connection, File outputDirectory) {
		this.connection = connection;
		this.outputDirectory = outputDirectory;
	}

	public void processDirectory(File fixDirectory) throws IOException,
			SQLException, InterruptedException {
		if (fixDirectory.exists() && fixDirectory.isDirectory()) {

			ObjectReaderWriter<FixData> reader = new ObjectReaderWriter<FixData>();
			for (File file : fixDirectory.listFiles()) {
				// Subdirectories are skipped. Each regular file must hold one serialized FixData
				// record, and fixes are handled one at a time in the order listFiles returns them.
				if (file.isFile()) {
					FixData fixData = reader.read(file);
					processFix(fixData);
				}
			}
		} else {
			throw new IOException("Fix directory " + fixDirectory
					+ " must exist and be a directory.");
		}
	}

	/**
	 * Adds amount units of the given Calendar field in the default time zone. For example,
	 * 10:00:00 shifted by Calendar.HOUR and 7 gives 17:00:00, rolling into the next day when it
	 * passes midnight.
	 */
	private Date shiftDate(Date date, int field, int amount) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);

		calendar.add(field, amount);

		return calendar.getTime();
	}

	private void checkoutFile(FixData fix, String fileName, Date checkoutDate) throws InterruptedException, IOException {
                // The export is written into <output>/<bugId>/post-fix. That directory is the
                // process working directory, so it must already exist or exec fails.
                File workingDirectory = new File(outputDirectory.getAbsolutePath() + File.separator + fix.getBugId() + File.separator + "post-fix");
		Process process = null;

		try {
			// The CVS root comes from the ibugs.cvsroot system property when it is set. The ex
			// command exports the named file as of the -D time.
			String[] commandLine = new String[] { "cvs", "-d",
					System.getProperty("ibugs.cvsroot", "/scratch2/cvsuser/CVS-MIRROR/mozilla"), "ex", "-D",
					formatter.format(checkoutDate), fileName };

			for (String word : commandLine) {
				System.out.print(word);
				System.out.print(' ');
			}
			System.out.println(workingDirectory);

			process = Runtime.getRuntime().exec(commandLine, null,
					workingDirectory);

			boolean displayStreams = true;
			StringBuffer outputBuffer = new StringBuffer();
			StringBuffer errorBuffer = new StringBuffer();
			// Both of the child's output streams are drained on separate threads while waitFor
			// blocks. Without this, a child whose pipe buffers filled up could stall and never
			// exit.
			ContinuousStreamMonitor outputStreamMonitor = new ContinuousStreamMonitor(
					process.getInputStream(), outputBuffer, displayStreams);
			new Thread(outputStreamMonitor).start();
			ContinuousStreamMonitor errorStreamMonitor = new ContinuousStreamMonitor(
					process.getErrorStream(), errorBuffer, displayStreams);
			new Thread(errorStreamMonitor).start();
			// Only the exit is awaited; the exit status is not examined here.
			process.waitFor();
		} finally {
			if (process != null) {
				try {
					// destroy also runs after a normal exit. Any exception it throws is printed,
					// so it cannot replace an exception coming from the try block.
					process.destroy();
				} catch (Exception finalizeException) {
					System.out
							.println("An exception occured destroying checkout process.");
					System.out.println(finalizeException);
				}
			}
		}
	}

	public void processFix(FixData fix) throws SQLException, InterruptedException, IOException {
		PreparedStatement testFileSelect = connection
				.prepareStatement("select files.qualifiedfilename as filename, files.fileid as fileid from cvs_files files where filename like ?");
		testFileSelect.setString(1, "regress%" + fix.getBugId() + "%.js");

		if (debug) {
			System.out.println("Executing query " + testFileSelect);
		}

		ResultSet testFileResults = testFileSelect.executeQuery();

		// Only the first matching row is used for the checkout. The query has no order by, so
		// which matching file comes first is not fixed.
		if (testFileResults.next()) {
			if (debug) {
				System.out.println("Found a test for bug " + fix.getBugId());
			}
			// The checkout time is the end of the transaction that committed revision 1.1 of the
			// test file, that is, when the file was first added.
			PreparedStatement transactionSelect = connection
					.prepareStatement("select trans.endtime as endtime from cvs_transactions trans natural join cvs_revisions rev where rev.fileid=? and rev.revisionid='1.1'");
			transactionSelect.setInt(1, testFileResults.getInt("fileid"));
			ResultSet transactionResult = transactionSelect.executeQuery();
			if (transactionResult.next()) {
				Date checkoutDate = new Date(transactionResult.getTimestamp(
						"endtime").getTime());
				// shift the commit time by 7 hours and 2 seconds
				checkoutDate = shiftDate(checkoutDate, Calendar.HOUR, 7);
				checkoutDate = shiftDate(checkoutDate, Calendar.SECOND, 2);
				// Drops the first character of the qualified name, so a name starting with a slash
				// reaches cvs without it.
				checkoutFile(fix, testFileResults.getString("filename").substring(1), checkoutDate);
			} else {
				System.out
						.println("Unable to find checkout date for test for bug "
								+ fix.getBugId());
			}
			transactionSelect.close();
		} else {
			System.out.println("Unable to find a test for bug "
					+ fix.getBugId());
		}

		// The query is run a second time only to list every matching file name when debugging. It
		// has no effect on the checkout.
		ResultSet results = testFileSelect.executeQuery();
		if (debug && results.next()) {
			System.out.println("Results for bug " + fix.getBugId());
			do {
				System.out.println(results.getString("filename"));
			} while (results.next());
		}
		testFileSelect.close();
	}

	/**
	 * Scans every file in the fixdata directory under the working directory and returns the first
	 * record whose bug id equals the identifier or the part after its last slash. For example,
	 * fixdata/12345 matches bug 12345. With no slash, lastIndexOf gives -1 and the whole string is
	 * compared again. Returns null when nothing matches.
	 */
	private static FixData getFixData(String identifier) throws IOException {
		ObjectReaderWriter<FixData> reader = new ObjectReaderWriter<FixData>();
		File fixDataDirectory = new File("fixdata");
		for (File fixDataFile : fixDataDirectory.listFiles()) {
			FixData data = reader.read(fixDataFile);
			if (data.getBugId().equals(identifier)
					|| data.getBugId().equals(
							identifier.substring(
									identifier.lastIndexOf('/') + 1, identifier
											.length()))) {
				return data;
			}
		}

		return null;
	}

	public static void main(String[] args) throws Exception {

		String bugId = null;
		String url = null;
		String outputDirectory = null;

		// With two arguments, the database URL comes from the ibugs.databaseurl system property or
		// a built-in default. A third argument replaces both.
		if (args.length == 2) {
			bugId = args[0];
			outputDirectory = args[1];
			url = System.getProperty("ibugs.databaseurl",
					"jdbc:postgresql://dbhost.example:5555/aspectj-october-2006?user=dbuser&password=");
		} else if (args.length == 3) {
			bugId = args[0];
			outputDirectory = args[1];
			url = args[2];
		} else {
			System.out.println("Usage: <bugId> <outputDirectory> [<databaseurl>]");
			return;
		}

		TestCaseFinder finder = new TestCaseFinder(Main.connectToDatabase(url),
				new File(outputDirectory));

		FixData fix = getFixData(bugId);

		if (fix != null) {
			finder.processFix(fix);
		} else {
			System.out
					.println("Unable to find fix data for bug " + bugId);
		}
	}
}
