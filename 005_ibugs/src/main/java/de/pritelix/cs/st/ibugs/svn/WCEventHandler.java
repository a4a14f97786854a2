package de.pritelix.cs.st.ibugs.svn;

import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.wc.ISVNEventHandler;
import org.tmatesoft.svn.core.wc.SVNEvent;

/**
 * Prints the progress of the working copy operations of svnkit.
 */
public class WCEventHandler implements ISVNEventHandler {

    public void handleEvent(SVNEvent event, double progress) {
        System.out.println("WC: " + event.getAction() + " " + event.getFile());
    }

    public void checkCancelled() throws SVNCancelException {
    }
}
