package de.pritelix.cs.st.ibugs.svn;

import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.wc.ISVNEventHandler;
import org.tmatesoft.svn.core.wc.SVNEvent;

/**
 * Prints the progress of the commit operations of svnkit.
 */
public class CommitEventHandler implements ISVNEventHandler {

    public void handleEvent(SVNEvent event, double progress) {
        // An event about the whole operation, such as commit_completed, carries no file but the revision.
        System.out.println("Commit: " + event.getAction() + " "
                + (event.getFile() != null ? event.getFile() : "revision " + event.getRevision()));
    }

    public void checkCancelled() throws SVNCancelException {
    }
}
