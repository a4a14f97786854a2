package de.pritelix.cs.st.ibugs;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.wc.SVNClientManager;

/**
 * A change of the working copy that is scheduled with Subversion before a commit.
 */
public interface IChange {

    public void scheduleChange(SVNClientManager clientManager)
            throws SVNException;
}
