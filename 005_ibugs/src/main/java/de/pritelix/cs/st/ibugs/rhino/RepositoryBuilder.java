/*
 * Builds a Subversion repository from per-bug pre-fix and post-fix snapshots on disk, committing
 * and tagging each one in transaction order. run reads fix records from the database, keeps those
 * whose bug id is in the include set, sorts them by transaction begin time, and calls
 * processRevision twice for each. processRevision diffs the working copy against a snapshot
 * directory and copies the snapshot over the working copy. It then runs external svn add and svn
 * delete for the differences, updates, commits, and copies trunk to a tag. The working copy is
 * shared state carried from one snapshot to the next, so the call order decides what each commit
 * contains.
 */
package de.pritelix.cs.st.ibugs.rhino;

import de.pritelix.cs.st.ibugs.AbstractChange;
import de.pritelix.cs.st.ibugs.AddChange;
import de.pritelix.cs.st.ibugs.DeleteChange;
import de.pritelix.cs.st.ibugs.FixData;
import de.pritelix.cs.st.ibugs.IChange;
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
     * Root of the per-bug snapshots; below it each bug id has a pre-fix and a post-fix
     * subdirectory.
     */
    private File versionDataDirectory;
    /**
     * Checked-out trunk working copy; every snapshot is merged into it and committed from it, so
     * it holds the last merged snapshot when the next one is processed.
     */
    private File workingCopy;
    /**
     * Bug ids read verbatim from the include file; membership is tested by exact string equality
     * against FixData bug ids.
     */
    private HashSet<String> fixesToInclude;
    private Connection database;
    private File repositoryDirectory;

    public RepositoryBuilder(Connection database,
                             HashSet<String> fixesToInclude,
                             File repositoryDirectory,
                             File workingCopyDirectory,
                             File versionDataDirectory) {
        this.database = database;
        this.fixesToInclude = fixesToInclude;
        this.workingCopy = workingCopyDirectory;
        this.versionDataDirectory = versionDataDirectory;
        this.repositoryDirectory = repositoryDirectory;
    }

    /**
     * Keeps the fixes whose bug id is in the include set, preserving input order; an empty include
     * set yields an empty vector and so no commits.
     */
    private Vector<FixData> filterFixes(Vector<FixData> fixData) {
        Vector<FixData> result = new Vector<FixData>(fixData.size());
        for (FixData data : fixData) {
            if (this.fixesToInclude.contains(data.getBugId())) {
                result.add(data);
            }
        }
        return result;
    }


    /**
     * Perform a one time build for all results.
     */
    public void run() {

        try {
            System.out.println("Extracting fix data from database.");
            FixDataExtractor fixDataExtractor = new FixDataExtractor(database);
            Vector<FixData> fixData = fixDataExtractor.getNewFixData();

            System.out.println("Overall fixes in database " + fixData.size());
            fixData = filterFixes(fixData);
            System.out.println("Number of fixes to include in repository: "
                    + fixData.size());

            // sort the vector w.r.t. creation time so inserting the fixes into
            // the repository will occur in
            // the correct time order
            Collections.sort(fixData, new Comparator<FixData>() {
                // Orders by transaction begin time, earliest first; equal times compare as 0, and
                // because Collections.sort is stable such fixes keep their order from the
                // database.
                public int compare(FixData firstFix, FixData secondFix) {
                    if (firstFix.getTransaction().getBeginTime().before(
                            secondFix.getTransaction().getBeginTime())) {
                        return -1;
                    } else if (firstFix.getTransaction().getBeginTime().after(
                            secondFix.getTransaction().getBeginTime())) {
                        return 1;
                    } else
                        return 0;
                }
            });
            SVNClientManager svnClientManager = createSVNClientManager();
            SVNURL repositoryURL = SVNURL.parseURIDecoded("file://"
                    + this.repositoryDirectory.getAbsolutePath());
            SVNURL trunkURL = repositoryURL.appendPath("trunk", false);

            for (FixData data : fixData) {
                // Fixes outside the include set are logged and skipped.
                if (this.fixesToInclude.contains(data.getBugId())) {
                    System.out.println("Processing fix "
                            + data.getBugId()
                            + " transaction "
                            + data.getTransaktionId());
                } else {
                    System.out.println("Ignoring fix " + data.getBugId());
                    continue;
                }
                System.out.println("Processing pre-fix version.");

                // The snapshot path is <versionDataDirectory>/<bugId>/pre-fix, e.g. bug 4711 reads
                // .../4711/pre-fix and is tagged PRE-FIX_4711.
                File newRevisionDirectory = new File(
                        this.versionDataDirectory.getAbsolutePath()
                                + File.separator + data.getBugId()
                                + File.separator + "pre-fix");
                // The pre-fix snapshot is committed first, so the post-fix commit that follows
                // differs from it by the changes between the two snapshots.
                processRevision(svnClientManager,
                                repositoryURL,
                                trunkURL,
                                data,
                                newRevisionDirectory,
                                "PRE-FIX_" + data.getBugId());

                System.out.println("Processing post-fix version.");
                newRevisionDirectory = new File(
                        this.versionDataDirectory.getAbsolutePath()
                                + File.separator + data.getBugId()
                                + File.separator + "post-fix");
                processRevision(svnClientManager,
                                repositoryURL,
                                trunkURL,
                                data,
                                newRevisionDirectory,
                                "POST-FIX_" + data.getBugId());
            }
        } catch (Exception processingException) {
            // Any failure ends the whole build: fixes after the failing one are not processed, and
            // the exception is printed, not rethrown.
            System.out.println("An exception occured creating the repository");
            processingException.printStackTrace(System.out);
        }

    }

    /**
     * Turns the working copy into the given snapshot and records it as one commit plus one tag
     * named tagName.
     */
    private void processRevision(SVNClientManager svnClientManager,
                                 SVNURL repositoryURL,
                                 SVNURL trunkURL,
                                 FixData data,
                                 File newRevisionDirectory,
                                 String tagName) throws IOException,
            SVNException {
        // The diff must be taken before mergeDirectories, because after the copy every snapshot
        // file already exists in the working copy and no addition would be found. Merging only
        // adds or overwrites files, so files missing from the snapshot are removed through svn
        // delete further down.
        Vector<IChange> changes = getChanges(this.workingCopy,
                newRevisionDirectory);
        mergeDirectories(newRevisionDirectory, this.workingCopy);
        for (IChange change : changes) {
            // Each change schedules itself with the client manager before the external svn
            // commands run.
            change.scheduleChange(svnClientManager);
        }

        Vector<AbstractChange> addChanges = new Vector<AbstractChange>();
        for (IChange change : changes) {
            if (change instanceof AddChange) {
                addChanges.add((AddChange) change);
            }
        }

        System.out.println("Number of add changes: " + addChanges.size());
        if (addChanges.size() > 0) {
            // counter runs from 2 to size+1, so counter - 2 indexes the additions from 0 to
            // size-1, one svn process per file; e.g. 3 additions give counters 2, 3, 4 and indices
            // 0, 1, 2.
            for (int counter = 2; counter < addChanges.size() + 2; counter++) {
                String[] cmdLine = new String[3];
                cmdLine[0] = "svn";
                cmdLine[1] = "add";
                // The path is the working-copy location recorded by addNewFiles, and the process
                // runs inside the working copy.
                cmdLine[2] = addChanges.get(counter - 2).getChangedFile()
                        .toString();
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
        System.out
                .println("Number of delete changes: " + deleteChanges.size());
        if (deleteChanges.size() > 0) {
            // Same indexing as for additions: one svn delete per path, including every entry below
            // a deleted directory, since addDeletedFiles lists them all.
            for (int counter = 2; counter < deleteChanges.size() + 2; counter++) {
                String[] cmdLine = new String[3];
                cmdLine[0] = "svn";
                cmdLine[1] = "delete";
                cmdLine[2] = deleteChanges.get(counter - 2).getChangedFile()
                        .toString();
                runSVN(cmdLine);

            }
        }
        // The update follows externals.
        svnClientManager.getUpdateClient().setIgnoreExternals(false);
        System.out.println("Updating working copy.");
        // The update is tried twice with a 2 second pause; a second failure propagates out of
        // processRevision and ends run. An interrupt during the pause is ignored and the retry
        // starts at once.
        try {
            svnClientManager.getUpdateClient().doUpdate(this.workingCopy,
                                                        SVNRevision.HEAD,
                                                        true);
        } catch (Exception updateException) {
            System.out
                    .println("First attempt for update failed. Will sleep for 2 seconds and give it another try.");
            try {
                Thread.sleep(2000);
            } catch (InterruptedException wakeUp) {
            }
            svnClientManager.getUpdateClient().doUpdate(this.workingCopy,
                                                        SVNRevision.HEAD,
                                                        true);
        }
        System.out.println("Commiting changes to repository.");
        // Commits the whole working copy tree with a message naming the bug, e.g. "Changes for bug
        // #4711".
        SVNCommitInfo commitInfo = svnClientManager.getCommitClient()
                .doCommit(new File[] { this.workingCopy },
                          false,
                          "Changes for bug #" + data.getBugId(),
                          false,
                          true);
        System.out.println(commitInfo);
        System.out.println("Creating tag " + tagName);
        // The tag URL is <repository>/tags/<tagName>, e.g. .../tags/POST-FIX_4711.
        SVNURL tagURL = repositoryURL.appendPath("tags", false).appendPath(
                tagName, false);
        // A repository-side copy of trunk at HEAD, the revision just committed, into the tag URL.
        svnClientManager.getCopyClient().doCopy(
                                                new SVNCopySource[] { new SVNCopySource(
                                                SVNRevision.HEAD,
                                                SVNRevision.HEAD,
                                                trunkURL) },
                                                tagURL,
                                                false,
                                                false,
                                                false,
                                                "Creating tag " + tagName,
                                                null);
    }

    private void runMultipleSVN(Vector<AbstractChange> changes, String operation) {
        int chunkSize = 20;
        if (changes.size() > 0) {
            int rest = changes.size() % chunkSize;
            int numberOfChunks = changes.size() / chunkSize;
            int counter;
            Iterator<AbstractChange> changeIterator = changes.iterator();
            for (counter = 0; counter < numberOfChunks; counter++) {
                Vector<String> cmdLine = new Vector<String>();
                cmdLine.add("svn");
                cmdLine.add(operation);
                int fileCounter = 0;
                for (fileCounter = 0; fileCounter < chunkSize; fileCounter++) {
                    cmdLine.add(changeIterator.next().getChangedFile()
                            .toString());
                }
            }

        }

    }

    /**
     * Runs an external command inside the working copy with an empty environment and waits for it
     * to finish. Both output streams are drained on separate threads, so the child cannot stall on
     * a full pipe. The exit code is only printed, so a failing svn command does not stop the
     * build; an interrupt while waiting is reported as -1.
     */
    private void runSVN(String[] cmdLine) throws IOException {
        Process svnProcess = Runtime.getRuntime().exec(cmdLine,
                                                          new String[0],
                                                          this.workingCopy);
        new Thread(new ContinuousStreamMonitor(
                svnProcess.getInputStream(), new StringBuffer())).start();
        new Thread(new ContinuousStreamMonitor(
                svnProcess.getErrorStream(), new StringBuffer())).start();
        int result = -1;
        try {
            result = svnProcess.waitFor();
        } catch (InterruptedException wakeUp) {
            System.out.println("Got woken up!");
            result = -1;
        }
        System.out.println("Result: " + result);
    }

    /**
     * Create the SVNClientManager object.
     *
     * @return the client manager with the event handlers attached.
     */
    protected SVNClientManager createSVNClientManager() {
        FSRepositoryFactory.setup();
        // Uses default options in read-only mode and passes no username or password.
        SVNClientManager result = SVNClientManager.newInstance(SVNWCUtil
                .createDefaultOptions(true), null, null);
        // Attaches event handlers to the commit, update and working-copy clients.
        result.getCommitClient().setEventHandler(new CommitEventHandler());

        result.getUpdateClient().setEventHandler(new UpdateEventHandler());
        result.getWCClient().setEventHandler(new WCEventHandler());
        return result;
    }

    /**
     * Merges the directory tree "sourceDirectory" into the target directory
     * "targetDirectory".
     *
     * @param sourceDirectory
     *                The source directory.
     * @param targetDirectory
     *                The target directory.
     * @throws IOException
     *                if copying a file fails.
     */
    protected void mergeDirectories(File sourceDirectory, File targetDirectory)
            throws IOException {
        // sourceDirectory must be an existing directory, since only then does listFiles return an
        // array. Target files are overwritten and nothing in the target is deleted; with
        // preserveFileDate false, the copies get the current modification time.
        File[] children = sourceDirectory.listFiles();

        for (int counter = 0; counter < children.length; counter++) {
            File targetFile = new File(targetDirectory.getAbsolutePath()
                    + File.separator + children[counter].getName());
            if (children[counter].isDirectory()) {
                // A directory that cannot be created only produces a warning, and the merge
                // continues into it.
                if (!targetFile.exists()) {
                    if (!targetFile.mkdirs()) {
                        System.out.println("Warning: Failed to create directory "
                                + targetFile + " while copying files.");
                    }
                }
                mergeDirectories(children[counter], targetFile);
            } else {
                FileUtils.copyFile(children[counter], targetFile, false);
            }
        }
    }

    /**
     * Calculates the changes which have to be performed in the working copy.
     *
     * @param workingCopyDirectory
     *                the directory to the working copy.
     *
     * @param newRevisionDirectory
     *                the directory with the new revision data.
     *
     * @return A list of all changes which have to be performed in the working
     *         copy.
     */
    protected Vector<IChange> getChanges(File workingCopyDirectory,
                                         File newRevisionDirectory) {
        Vector<File> files = new Vector<File>();

        // The result lists all AddChanges first, then all DeleteChanges, each group sorted by its
        // own natural ordering.
        Vector<IChange> result = new Vector<IChange>();
        // Collects working-copy paths for snapshot entries that do not exist in the working copy
        // yet.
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
        // Deletions are not scanned when the working copy directory itself is named .svn, so a
        // Subversion administrative directory is never treated as deleted content.
        boolean scanForDeletedFiles = !workingCopyDirectory.getName().equals(
                ".svn");
        if (scanForDeletedFiles) {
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

    protected Vector<File> filterIgnoredFiles(Vector<File> files) {
        Vector<File> result = new Vector<File>(files.size());
        for (File file : files) {
            // Drops any path containing ".svn" anywhere as a substring, e.g. /wc/src/.svn/entries
            // is dropped and /wc/src/Main.js is kept.
            if (file.toString().indexOf(".svn") == -1) {
                result.add(file);
            }
        }
        return result;
    }

    /**
     * Walks the old tree and records each child that has no same-named entry in the new tree, plus
     * everything below it when it is a directory. Children present in both trees are recursed into
     * when the old one is a directory. E.g. wc/a/b.js with no a in the snapshot records wc/a and
     * wc/a/b.js. .svn entries found this way are dropped later by filterIgnoredFiles.
     */
    protected void addDeletedFiles(File oldDirectory,
                                   File newDirectory,
                                   Vector<File> deletedFiles) {
        File[] oldChildren = oldDirectory.listFiles();

        for (int counter = 0; counter < oldChildren.length; counter++) {
            File peerFile = new File(newDirectory.getAbsolutePath()
                    + File.separator + oldChildren[counter].getName());
            if (!peerFile.exists()) {
                deletedFiles.add(oldChildren[counter]);
                if (oldChildren[counter].isDirectory()) {
                    // if the current file is a directory, we add all files
                    // recursively in the directory.
                    addAllDeletedFilesInDirectory(oldChildren[counter],
                                                  deletedFiles);
                }
            } else {
                if (oldChildren[counter].isDirectory()) {
                    addDeletedFiles(oldChildren[counter],
                                    peerFile,
                                    deletedFiles);
                }
            }
        }
    }

    /**
     * Adds every descendant, each directory before its own contents.
     */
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
     * Mirrors addDeletedFiles but walks the new tree and records the working-copy peer path, so
     * that svn add later runs on files that exist there after the merge. E.g. snapshot/x/y.js with
     * no wc/x records wc/x and wc/x/y.js.
     */
    protected void addNewFiles(File oldDirectory,
                               File newDirectory,
                               Vector<File> newFiles) {
        File[] newChildren = newDirectory.listFiles();

        for (int counter = 0; counter < newChildren.length; counter++) {
            File peerFile = new File(oldDirectory.getAbsolutePath()
                    + File.separator + newChildren[counter].getName());
            if (!peerFile.exists()) {
                newFiles.add(peerFile);
                if (newChildren[counter].isDirectory()) {
                    // we have to add all files in this directory.
                    addAllNewFilesInDirectory(peerFile,
                                              newChildren[counter],
                                              newFiles);
                }
            } else {
                if (newChildren[counter].isDirectory()) {
                    addNewFiles(peerFile, newChildren[counter], newFiles);

                }
            }
        }
    }

    /**
     * Records a working-copy path for every descendant of a new directory, building each path
     * under oldDirectory, which does not exist yet at this point.
     */
    protected void addAllNewFilesInDirectory(File oldDirectory,
                                             File directory,
                                             Vector<File> files) {
        File[] children = directory.listFiles();

        for (int counter = 0; counter < children.length; counter++) {
            files.add(new File(oldDirectory.getAbsolutePath() + File.separator
                    + children[counter].getName()));
            if (children[counter].isDirectory()) {
                addAllNewFilesInDirectory(new File(oldDirectory + File.separator + children[counter]
                                                                                     .getName()), children[counter], files);
            }
        }

    }

    /**
     * Expects exactly one argument: a file of bug ids to include. The directories are the
     * ibugs.repository, ibugs.workingcopy and ibugs.outputdirectory system properties.
     */
    public static void main(String[] args) throws Exception {
		System.out.println("Meep");
        // Exactly one argument is required; otherwise the usage line is printed and nothing else
        // runs.
        if (args.length != 1) {
            System.out.println("Usage: <filewithfixestoinclude>");
        } else {

            Connection database = connectToDatabase();
            System.out.println("Reading good versions list from file "
                    + args[0]);
            HashSet<String> fixesToInclude = readGoodVersionList(args[0]);
            // The repository, working-copy and snapshot roots come from system properties;
            // ibugs.outputdirectory supplies the snapshot root that run reads.
            RepositoryBuilder builder = new RepositoryBuilder(
                    database,
                    fixesToInclude,
                    new File(System.getProperty("ibugs.repository", "/scratch2/jdoe/rhino/repository")),
                    new File(System.getProperty("ibugs.workingcopy", "/scratch2/jdoe/rhino/workingcopy/trunk")),
                    new File(System.getProperty("ibugs.outputdirectory", "/scratch2/jdoe/rhino/output")));
            // run executes on the current thread and catches its own exceptions, so the connection
            // is closed after it returns.
            builder.run();
            database.close();
        }
    }

    /**
     * Reads one bug id per line, taken verbatim with no trimming; a blank line adds an empty id
     * and duplicates collapse in the set.
     */
    private static HashSet<String> readGoodVersionList(String fileName)
            throws IOException {
        HashSet<String> result = new HashSet<String>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(fileName)));
        String currentLine = null;
        do {
            currentLine = reader.readLine();
            if (currentLine != null)
                result.add(currentLine);
        } while (currentLine != null);
        reader.close();
        return result;
    }

    /**
     * Loads the PostgreSQL JDBC driver and connects with URL, user and password taken from system
     * properties, falling back to built-in defaults.
     */
    private static Connection connectToDatabase() throws ClassNotFoundException, SQLException {
        Class.forName("org.postgresql.Driver");
        return DriverManager.getConnection(
                                           System.getProperty("ibugs.databaseurl", "jdbc:postgresql://dbserver.example:6666/RHINO_OCT2007"),
                                           System.getProperty("ibugs.databaseuser", "<username>"),
                                           System.getProperty("ibugs.databasepassword", "<password>"));

    }
}
