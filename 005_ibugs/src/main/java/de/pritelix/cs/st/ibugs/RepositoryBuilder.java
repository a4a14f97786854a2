/*
 * Replays selected bug fixes into a local Subversion repository. run loads all fixes through
 * FixDataExtractor, keeps those whose bug id is in the include set and sorts them by transaction
 * begin time. For each fix it applies the pre-fix snapshot and then the post-fix snapshot through
 * processRevision. Each application compares the snapshot with the shared working copy and copies
 * the snapshot over it. It then registers additions and deletions with external svn commands, and
 * updates, commits and tags through SVNKit. The working copy is reused, so each revision's changes
 * are computed against the state the previous one left, and the processing order matters.
 */
package de.pritelix.cs.st.ibugs;

import de.pritelix.cs.st.ibugs.svn.CommitEventHandler;
import de.pritelix.cs.st.ibugs.svn.UpdateEventHandler;
import de.pritelix.cs.st.ibugs.svn.WCEventHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.io.FileUtils;
import org.softevo.util.io.ContinuousStreamMonitor;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNCopySource;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

public class RepositoryBuilder implements Runnable {
  /**
   * This is the root that holds, for each bug id, the pre-fix and post-fix snapshot directories
   * that are copied into the working copy.
   */
  private File versionDataDirectory;

  /**
   * This is the checked-out trunk that each processed revision overwrites, so its content carries
   * over from one revision to the next.
   */
  private File workingCopy;

  /**
   * Bug ids are read one per line from the input list; fixes whose id is absent are dropped before
   * processing.
   */
  private HashSet<String> fixesToInclude;

  private Connection database;

  private File repositoryDirectory;

  public RepositoryBuilder(Connection database,
      HashSet<String> fixesToInclude, File repositoryDirectory,
      File workingCopyDirectory, File versionDataDirectory) {
    super();
    this.database = database;
    this.fixesToInclude = fixesToInclude;
    this.workingCopy = workingCopyDirectory;
    this.versionDataDirectory = versionDataDirectory;
    this.repositoryDirectory = repositoryDirectory;
  }

  private Vector<FixData> filterFixes(Vector<FixData> fixData) {
    Vector<FixData> result = new Vector<FixData>(fixData.size());
    for (FixData data : fixData) {
      if (this.fixesToInclude.contains(data.getBugId())) {
        result.add(data);
      }
    }
    return result;
  }

  public void run() {
    try {
      System.out.println("Extracting fix data from database.");
      FixDataExtractor fixDataExtractor = new FixDataExtractor(this.database);
      Vector<FixData> fixData = fixDataExtractor.getFixData();
      System.out.println("Overall fixes in database " + fixData.size());
      fixData = filterFixes(fixData);
      System.out.println("Number of fixes to include in repository: "
          + fixData.size());

      // Fixes are replayed in order of transaction begin time; equal times compare as 0, and
      // Collections.sort is stable, so such fixes keep their extraction order.
      Collections.sort(fixData, new Comparator<FixData>() {

        public int compare(FixData firstFix, FixData secondFix) {
          if (firstFix.getTransaction().getBeginTime().before(
              secondFix.getTransaction().getBeginTime())) {
            return -1;
          } else if (firstFix.getTransaction().getBeginTime().after(
              secondFix.getTransaction().getBeginTime())) {
            return 1;
          } else {
            return 0;
          }
        }
      });

      SVNClientManager svnClientManager = createSVNClientManager();
      SVNURL repositoryURL = SVNURL.parseURIDecoded("file://"
          + this.repositoryDirectory.getAbsolutePath());
      SVNURL trunkURL = repositoryURL.appendPath("trunk", false);

      for (FixData data : fixData) {
        if (this.fixesToInclude.contains(data.getBugId())) {
          System.out.println("Processing fix " + data.getBugId()
              + " transaction " + data.getTransaktionId());
          System.out.println("Processing pre-fix version.");
          File newRevisionDirectory = new File(this.versionDataDirectory
              .getAbsolutePath()
              + File.separator
              + data.getBugId()
              + File.separator + "pre-fix");
          // Pre-fix is committed and tagged before post-fix, so for bug 42 the tag PRE-FIX_42
          // holds the state before the fix and POST-FIX_42 the state after it.
          processRevision(svnClientManager, repositoryURL, trunkURL, data,
              newRevisionDirectory, "PRE-FIX_" + data.getBugId());
          System.out.println("Processing post-fix version.");
          newRevisionDirectory = new File(this.versionDataDirectory
              .getAbsolutePath()
              + File.separator
              + data.getBugId()
              + File.separator + "post-fix");
          processRevision(svnClientManager, repositoryURL, trunkURL, data,
              newRevisionDirectory, "POST-FIX_" + data.getBugId());

        } else {
          System.out.println("Ignoring fix " + data.getBugId());
        }
      }
    } catch (Exception processingException) {
      System.out.println("An exception occured creating the repository");
      processingException.printStackTrace(System.out);
    }
  }

  /**
   * Brings the working copy to the snapshot in newRevisionDirectory and registers added and
   * removed files with svn. It then updates, commits the whole working copy and tags HEAD of trunk
   * as tagName.
   */
  private void processRevision(SVNClientManager svnClientManager,
      SVNURL repositoryURL, SVNURL trunkURL, FixData data,
      File newRevisionDirectory, String tagName) throws IOException,
      SVNException {
    // Changes must be computed before the merge, because afterwards the new files already exist in
    // the working copy and would no longer be found as additions. Deleted files survive the merge,
    // since it only copies, so they are still present for svn delete.
    Vector<IChange> changes = getChanges(this.workingCopy, newRevisionDirectory);
    mergeDirectories(newRevisionDirectory, this.workingCopy);

    for (IChange change : changes) {
      change.scheduleChange(svnClientManager);
    }

    // Schedule all add/delete changes to the repository
    Vector<AbstractChange> addChanges = new Vector<AbstractChange>();
    for (IChange change : changes) {
      if (change instanceof AddChange) {
        addChanges.add((AddChange) change);
      }
    }

    System.out.println("Number of add changes: " + addChanges.size());
    if (addChanges.size() > 0) {
      // counter runs from 2 to size+1 and indexes counter-2, so with 3 adds it visits indices 0, 1
      // and 2; each file gets its own svn process.
      for (int counter = 2; counter < addChanges.size() + 2; counter++) {
        String[] cmdLine = new String[3];
        cmdLine[0] = "svn";
        cmdLine[1] = "add";
        cmdLine[2] = addChanges.get(counter - 2).getChangedFile().toString();
        runSVN(cmdLine);
      }
    }

    Vector<AbstractChange> deleteChanges = new Vector<AbstractChange>();
    for (IChange change : changes) {
      if (change instanceof DeleteChange) {
        System.out.println("Deleting "
            + ((AbstractChange) change).getChangedFile());
        deleteChanges.add((DeleteChange) change);
      }
    }

    System.out.println("Number of delete changes: " + deleteChanges.size());
    if (deleteChanges.size() > 0) {
      // This uses the same indexing as the add loop, with one svn delete per file.
      for (int counter = 2; counter < deleteChanges.size() + 2; counter++) {
        String[] cmdLine = new String[3];
        cmdLine[0] = "svn";
        cmdLine[1] = "delete";
        cmdLine[2] = deleteChanges.get(counter - 2).getChangedFile().toString();
        runSVN(cmdLine);
      }
    }
    svnClientManager.getUpdateClient().setIgnoreExternals(false);
    System.out.println("Updating working copy.");
    // A failed update is retried once after 2 seconds; a second failure propagates out and ends
    // run.
    try {
      svnClientManager.getUpdateClient().doUpdate(this.workingCopy,
          SVNRevision.HEAD, true);
    } catch (Exception updateException) {
      System.out
          .println("First attempt for update failed. Will sleep for 2 seconds and give it another try.");
      try {
        Thread.sleep(2000);
      } catch (InterruptedException e) {
        // Too bad...
      }
      svnClientManager.getUpdateClient().doUpdate(this.workingCopy,
          SVNRevision.HEAD, true);
    }

    System.out.println("Commiting changes to repository.");
    // Commits the whole working copy recursively; for bug 42 the message is Changes for bug #42.
    SVNCommitInfo commitInfo = svnClientManager.getCommitClient().doCommit(
        new File[] { this.workingCopy }, false,
        "Changes for bug #" + data.getBugId(), false, true);
    System.out.println(commitInfo);

    // Create a tag for our version.
    System.out.println("Creating tag " + tagName);
    SVNURL tagURL = repositoryURL.appendPath("tags", false).appendPath(tagName,
        false);

    // The tag is a repository-side copy of trunk at HEAD to tags/<tagName>, so it includes the
    // commit just made.
    svnClientManager.getCopyClient().doCopy(new SVNCopySource[] { new SVNCopySource(
        SVNRevision.HEAD, SVNRevision.HEAD, trunkURL) }, tagURL,
        false, false, false, "Creating tag " + tagName, null);
  }

  private void runMultipleSVN(Vector<AbstractChange> changes, String operation) {
    int chunkSize = 20;
    if (changes.size() > 0) {
      int rest = changes.size() % chunkSize;
      int numberOfChunks = changes.size() / chunkSize;
      Iterator<AbstractChange> changeIterator = changes.iterator();
      for (int counter = 0; counter < numberOfChunks; counter++) {
        Vector<String> cmdLine = new Vector<String>();
        cmdLine.add("svn");
        cmdLine.add(operation);
        for (int fileCounter = 0; fileCounter < chunkSize; fileCounter++) {
          cmdLine.add(changeIterator.next().getChangedFile().toString());
        }
      }
    }
  }

  /**
   * Runs svn inside the working copy with an empty environment array, so the child gets no
   * environment variables. Monitor threads drain both output streams into buffers that are
   * dropped, so the child cannot block on a full pipe. The exit code is only printed, and an
   * interrupt records -1.
   */
  private void runSVN(String[] cmdLine) throws IOException {
    Process svnProcess = Runtime.getRuntime().exec(cmdLine, new String[0],
        this.workingCopy);
    new Thread(new ContinuousStreamMonitor(svnProcess.getInputStream(),
        new StringBuffer())).start();
    new Thread(new ContinuousStreamMonitor(svnProcess.getErrorStream(),
        new StringBuffer())).start();
    int result;
    try {
      result = svnProcess.waitFor();
    } catch (InterruptedException wakeUp) {
      System.out.println("Got woken up!");
      result = -1;
    }
    System.out.println("Result: " + result);
  }

  protected SVNClientManager createSVNClientManager() {
    FSRepositoryFactory.setup();
    SVNClientManager result = SVNClientManager.newInstance(SVNWCUtil
        .createDefaultOptions(true), null, null);
    result.getCommitClient().setEventHandler(new CommitEventHandler());
    result.getUpdateClient().setEventHandler(new UpdateEventHandler());
    result.getWCClient().setEventHandler(new WCEventHandler());
    return result;
  }

  /**
   * Recursively copies sourceDirectory over targetDirectory, creating missing directories and
   * overwriting existing files. Files that exist only in the target are left in place. A directory
   * that cannot be created only triggers a warning.
   */
  protected void mergeDirectories(File sourceDirectory, File targetDirectory)
      throws IOException {
    File[] children = sourceDirectory.listFiles();
    for (int counter = 0; counter < children.length; counter++) {
      File targetFile = new File(targetDirectory.getAbsolutePath()
          + File.separator + children[counter].getName());
      if (children[counter].isDirectory()) {
        if (!(targetFile.exists()) && !targetFile.mkdirs()) {
          System.out.println("Warning: Failed to create directory "
              + targetFile + " while copying files.");
        }
        mergeDirectories(children[counter], targetFile);
      } else {
        // preserveFileDate is false, so each copy gets the current time as its modification date.
        FileUtils.copyFile(children[counter], targetFile, false);
      }
    }
  }

  /**
   * Returns all additions before all deletions, each group sorted by its change type's own
   * ordering. Every path names a location in the working copy, where svn will act on it.
   */
  protected Vector<IChange> getChanges(File workingCopyDirectory,
      File newRevisionDirectory) {
    // New files for workingCopy->newRevision. Skip SVN specific information!
    Vector<File> files = new Vector<File>();
    Vector<IChange> result = new Vector<IChange>();

    addNewFiles(workingCopyDirectory, newRevisionDirectory, files);
    Vector<AddChange> changes = new Vector<AddChange>();
    files = filterIgnoredFiles(files);
    for (File file : files) {
      changes.add(new AddChange(file));
    }
    Collections.sort(changes);
    result.addAll(changes);

    files = new Vector<File>();
    Vector<DeleteChange> deleteChanges = new Vector<DeleteChange>();
    // When the directory itself is named .svn, no deletions are searched for.
    if (!workingCopyDirectory.getName().equals(".svn")) {
      addDeletedFiles(workingCopyDirectory, newRevisionDirectory, files);
      files = filterIgnoredFiles(files);
      for (File file : files) {
        deleteChanges.add(new DeleteChange(file));
      }
    }
    Collections.sort(deleteChanges);
    result.addAll(deleteChanges);

    return result;
  }

  /**
   * Drops any path containing .svn anywhere, for example /wc/src/.svn/entries, so svn metadata
   * never becomes an add or a delete.
   */
  protected Vector<File> filterIgnoredFiles(Vector<File> files) {
    Vector<File> result = new Vector<File>(files.size());
    for (File file : files) {
      if (file.toString().indexOf(".svn") == -1) {
        result.add(file);
      }
    }
    return result;
  }

  /**
   * Walks the working copy side: an entry with no same-named peer in the new revision is deleted,
   * and for a directory its whole subtree is listed after it, parents before children. Entries
   * present on both sides are descended into only if they are directories.
   */
  protected void addDeletedFiles(File oldDirectory, File newDirectory,
      Vector<File> deletedFiles) {
    File[] oldChildren = oldDirectory.listFiles();
    for (int counter = 0; counter < oldChildren.length; counter++) {
      File peerFile = new File(newDirectory.getAbsolutePath() + File.separator
          + oldChildren[counter].getName());
      if (!peerFile.exists()) {
        deletedFiles.add(oldChildren[counter]);
        if (oldChildren[counter].isDirectory()) {
          addAllDeletedFilesInDirectory(oldChildren[counter], deletedFiles);
        }
      } else {
        if (oldChildren[counter].isDirectory()) {
          addDeletedFiles(oldChildren[counter], peerFile, deletedFiles);
        }
      }
    }
  }

  protected void addAllDeletedFilesInDirectory(File oldDirectory,
      Vector<File> files) {
    File[] children = oldDirectory.listFiles();
    for (int counter = 0; counter < children.length; counter++) {
      files.add(children[counter]);
      if (children[counter].isDirectory()) {
        addAllDeletedFilesInDirectory(children[counter], files);
      }
    }
  }

  /**
   * Walks the new revision but records working copy paths, because svn add runs there after the
   * merge. Example: a new revision directory a holding b.java, with no a in working copy /wc,
   * records /wc/a and then /wc/a/b.java.
   */
  protected void addNewFiles(File oldDirectory, File newDirectory,
      Vector<File> newFiles) {
    File[] newChildren = newDirectory.listFiles();
    for (int counter = 0; counter < newChildren.length; counter++) {
      File peerFile = new File(oldDirectory.getAbsolutePath() + File.separator
          + newChildren[counter].getName());
      if (!peerFile.exists()) {
        newFiles.add(peerFile);
        if (newChildren[counter].isDirectory()) {
          addAllNewFilesInDirectory(peerFile, newChildren[counter], newFiles);
        }
      } else {
        if (newChildren[counter].isDirectory()) {
          addNewFiles(peerFile, newChildren[counter], newFiles);
        }
      }
    }
  }

  /**
   * oldDirectory is the working-copy counterpart of directory; the two are walked in step, so each
   * new entry is recorded under its working-copy path.
   */
  protected void addAllNewFilesInDirectory(File oldDirectory, File directory,
      Vector<File> files) {
    File[] children = directory.listFiles();
    for (int counter = 0; counter < children.length; counter++) {
      files.add(new File(oldDirectory.getAbsolutePath() + File.separator
          + children[counter].getName()));
      if (children[counter].isDirectory()) {
        addAllNewFilesInDirectory(new File(oldDirectory + File.separator
            + children[counter].getName()), children[counter], files);
      }
    }
  }

  public static void main(String[] args) throws Exception {
    System.out.println("Meep");
    // Exactly one argument is expected: the file that lists the bug ids to include.
    if (args.length != 1) {
      System.out.println("Usage: <filewithfixestoinclude>");
    } else {
      Connection database = connectToDatabase();
      System.out.println("Reading good versions list from file " + args[0]);
      HashSet<String> fixesToInclude = readGoodVersionList(args[0]);
      // The repository, working copy and snapshot root come from system properties, each with a
      // built-in default.
      RepositoryBuilder builder = new RepositoryBuilder(database,
          fixesToInclude, new File(System.getProperty("ibugs.repository", "/scratch2/dbuser/realbugs/repository")),
          new File(System.getProperty("ibugs.workingcopy", "/scratch2/dbuser/realbugs/workingcopy/trunk")), new File(
              System.getProperty("ibugs.outputdirectory", "/scratch2/dbuser/realbugs/output")));
      builder.run();
      database.close();
    }
  }

  /**
   * Each line is taken verbatim as a bug id, without trimming, and repeated lines collapse into
   * one entry.
   */
  private static HashSet<String> readGoodVersionList(String fileName)
      throws IOException {
    HashSet<String> result = new HashSet<String>();
    BufferedReader reader = new BufferedReader(new InputStreamReader(
        new FileInputStream(fileName)));
    String currentLine;
    do {
      currentLine = reader.readLine();
      if (currentLine != null) {
        result.add(currentLine);
      }
    } while (currentLine != null);
    reader.close();
    return result;
  }

  /**
   * Connection settings come from the ibugs.databaseurl, ibugs.databaseuser and
   * ibugs.databasepassword system properties.
   */
  private static Connection connectToDatabase() throws ClassNotFoundException,
      SQLException {
    Class.forName("org.postgresql.Driver");
    return DriverManager.getConnection(
        System.getProperty("ibugs.databaseurl", "jdbc:postgresql://dbhost.example:5555/aspectj-october-2006"),
        System.getProperty("ibugs.databaseuser", "dbuser"), System.getProperty("ibugs.databasepassword", ""));
  }
}
