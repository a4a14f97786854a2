/*
 * Schedules one file for addition in a Subversion working copy via SVNKit; instances sort in
 * ascending path order.
 */
package de.pritelix.cs.st.ibugs;

import java.io.File;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNWCClient;

/**
 * This class represents an add change in the changeset.
 * 
 */
public class AddChange extends AbstractChange implements Comparable<AddChange> {

    public AddChange(File changedFile) {
        super(changedFile);
    }

    public void scheduleChange(SVNClientManager clientManager)
            throws SVNException {
        System.out.println("Scheduling add change for file " + changedFile);
        SVNWCClient wcClient = clientManager.getWCClient();
        // Arguments are force=false, mkdir=false, climbUnversionedParents=true, recursive=false:
        // unversioned parent directories are added as well, but a directory's contents are not.
        wcClient.doAdd(this.changedFile, false, false, true, false);
    }

    @Override
    public String toString() {
        return "Added " + changedFile;
    }

    public int compareTo(AddChange o) {
        return this.changedFile.compareTo(o.changedFile);
    }

}
