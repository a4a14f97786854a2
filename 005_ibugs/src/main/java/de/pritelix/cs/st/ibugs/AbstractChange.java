package de.pritelix.cs.st.ibugs;

import java.io.File;

/**
 * A change of one file or directory in the working copy.
 */
public abstract class AbstractChange implements IChange {

    protected File changedFile;

    public AbstractChange(File changedFile) {
        this.changedFile = changedFile;
    }

    public File getChangedFile() {
        return changedFile;
    }
}
