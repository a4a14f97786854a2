/*
 * Schedules one file or directory for deletion in a Subversion working copy via SVNKit; instances
 * sort in descending path order.
 */
package de.pritelix.cs.st.ibugs;

import java.io.File;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNWCClient;

/**
 * This class represents a deletion change in the changeset.
 * 
 */
public class DeleteChange extends AbstractChange implements Comparable<DeleteChange> {

    public DeleteChange(File changedFile) {
        super(changedFile);
    }
    
    public void scheduleChange(SVNClientManager clientManager)
            throws SVNException {
        SVNWCClient wcClient = clientManager.getWCClient();
        // Forced, so local modifications do not block the deletion, and not a dry run.
        wcClient.doDelete(this.changedFile, true, false);
    }
    
    @Override
    public String toString() {
        return "Deleted " + changedFile;
    }

    public int compareTo(DeleteChange o) {
        // The operands are swapped relative to AddChange, so sorting puts "a/b" before "a".
        return o.changedFile.compareTo(this.changedFile);
    }
}
