/*
 * Checks that this package's RepositoryBuilder and the rhino package's one, each run from main on
 * a one-line bug list, commit the pre-fix and post-fix folders of bug 12345 to trunk and tag each
 * state. setUp skips the test unless an svn executable is on the PATH. It writes one transaction,
 * file and revision row, the two folders and the bug list, creates a local repository with trunk
 * and tags, checks out trunk and passes all locations as system properties. clearProperties
 * removes those properties afterwards. The two tests differ only in the table that links bug 12345
 * to transaction 7.
 */
package de.pritelix.cs.st.ibugs;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;

/**
 * Both repository builders, run from their main on one fix: pre-fix {A.java, Old.java}, post-fix
 * {A.java changed, New.java}, into a new repository with trunk/ and tags/ and a checkout of trunk.
 */
public class RepositoryBuilderTest {

    /**
     * Every property setUp sets, so that clearProperties can remove them and no setting leaks into
     * the next test.
     */
    private static final String[] PROPERTIES = { "ibugs.databaseurl", "ibugs.repository", "ibugs.workingcopy",
            "ibugs.outputdirectory" };

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SVNURL repository;

    private String bugList;

    @Before
    public void setUp() throws Exception {
        boolean svnInstalled = false;
        for (String directory : System.getenv("PATH").split(File.pathSeparator)) {
            // An executable svn file in any PATH entry is enough; without one, Assume skips the
            // test rather than failing it.
            svnInstalled |= new File(directory, "svn").canExecute();
        }
        Assume.assumeTrue("the builders run the svn command line", svnInstalled);
        TestDatabase.clear();
        TestDatabase.execute("insert into cvs_transactions values (7, '2006-01-10 09:00:00', '2006-01-10 09:01:00', 'fix')");
        TestDatabase.execute("insert into cvs_files values (1, '/A.java', 'A.java')");
        TestDatabase.execute("insert into cvs_revisions values (1, '1.2', 7, '2006-01-10 09:00:00', null, 'Exp')");
        File output = folder.newFolder("output");
        // pre-fix has A and Old, post-fix a changed A and New, so the second commit must modify
        // one file, add one and delete one.
        FileUtils.writeStringToFile(new File(output, "12345/pre-fix/A.java"), "int a = 1;", "UTF-8");
        FileUtils.writeStringToFile(new File(output, "12345/pre-fix/Old.java"), "old", "UTF-8");
        FileUtils.writeStringToFile(new File(output, "12345/post-fix/A.java"), "int a = 2;", "UTF-8");
        FileUtils.writeStringToFile(new File(output, "12345/post-fix/New.java"), "new", "UTF-8");
        File bugListFile = new File(folder.getRoot(), "bugs.txt");
        FileUtils.writeStringToFile(bugListFile, "12345\n", "UTF-8");
        bugList = bugListFile.getPath();

        FSRepositoryFactory.setup();
        File repositoryDirectory = new File(folder.getRoot(), "repository");
        File workingCopy = new File(folder.getRoot(), "workingcopy/trunk");
        repository = SVNRepositoryFactory.createLocalRepository(repositoryDirectory, true, false);
        SVNClientManager svn = SVNClientManager.newInstance();
        // Both folders are made in one commit, revision 1, so the builder's first commit is
        // revision 2.
        svn.getCommitClient().doMkDir(new SVNURL[] { repository.appendPath("trunk", false),
                repository.appendPath("tags", false) }, "Layout");
        svn.getUpdateClient().doCheckout(repository.appendPath("trunk", false), workingCopy, SVNRevision.HEAD,
                SVNRevision.HEAD, true);

        System.setProperty("ibugs.databaseurl", TestDatabase.URL);
        System.setProperty("ibugs.repository", repositoryDirectory.getPath());
        System.setProperty("ibugs.workingcopy", workingCopy.getPath());
        System.setProperty("ibugs.outputdirectory", output.getPath());
    }

    @After
    public void clearProperties() {
        for (String property : PROPERTIES) {
            System.clearProperty(property);
        }
    }

    @Test
    public void aspectjFixIsCommittedAndTagged() throws Exception {
        TestDatabase.execute("insert into bugzilla_bugs values (12345, 'normal')");
        TestDatabase.execute("insert into cb_valid values (12345, 7)");
        RepositoryBuilder.main(new String[] { bugList });
        assertRepositoryHoldsFix();
    }

    @Test
    public void rhinoFixIsCommittedAndTagged() throws Exception {
        TestDatabase.execute("insert into tmp_bugsandtransactionthatfixesthisparticularbug values (12345, 7)");
        de.pritelix.cs.st.ibugs.rhino.RepositoryBuilder.main(new String[] { bugList });
        assertRepositoryHoldsFix();
    }

    /**
     * Reads the log from revision 2 to HEAD (-1) with changed paths, which leaves out the layout
     * commit. Changed paths are copied into a TreeMap so they print in path order, each as type
     * letter and path, plus <source@revision for a copy. The four expected entries are the pre-fix
     * commit (revision 2), its tag copied from trunk@2, the post-fix commit (revision 4) and its
     * tag copied from trunk@4.
     */
    private void assertRepositoryHoldsFix() throws Exception {
        StringBuilder log = new StringBuilder();
        for (Object entry : SVNRepositoryFactory.create(repository).log(new String[] { "" }, null, 2, -1, true,
                false)) {
            log.append(((SVNLogEntry) entry).getMessage()).append(":");
            Map<?, ?> paths = new TreeMap<Object, Object>(((SVNLogEntry) entry).getChangedPaths());
            for (Object path : paths.values()) {
                SVNLogEntryPath change = (SVNLogEntryPath) path;
                log.append(" ").append(change.getType()).append(change.getPath());
                if (change.getCopyPath() != null) {
                    log.append("<").append(change.getCopyPath()).append("@").append(change.getCopyRevision());
                }
            }
            log.append("\n");
        }
        assertEquals("Changes for bug #12345: A/trunk/A.java A/trunk/Old.java\n"
                + "Creating tag PRE-FIX_12345: A/tags/PRE-FIX_12345</trunk@2\n"
                + "Changes for bug #12345: M/trunk/A.java A/trunk/New.java D/trunk/Old.java\n"
                + "Creating tag POST-FIX_12345: A/tags/POST-FIX_12345</trunk@4\n", log.toString());
    }
}
