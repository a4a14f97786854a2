package de.pritelix.cs.st.ibugs;

import java.io.Serializable;

/**
 * One revision of a file in the CVS repository, e.g. "/org.aspectj/modules/weaver/A.java" at
 * "1.4".
 */
public class VersionedFile implements Serializable {

    private String fullyQualifiedFileName;

    private String revision;

    public VersionedFile(String fullyQualifiedFileName, String revision) {
        this.fullyQualifiedFileName = fullyQualifiedFileName;
        this.revision = revision;
    }

    public String getFullyQualifiedFileName() {
        return fullyQualifiedFileName;
    }

    public String getRevision() {
        return revision;
    }

    /**
     * The CVS predecessor: the last number of the revision less one, so "1.5" gives "1.4" and
     * "1.1" gives "1.0", which callers read as "no earlier revision".
     */
    public VersionedFile getPreviousRevision() {
        int lastDot = revision.lastIndexOf('.');
        int last = Integer.parseInt(revision.substring(lastDot + 1));
        return new VersionedFile(fullyQualifiedFileName, revision.substring(0,
                lastDot + 1) + (last - 1));
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof VersionedFile)) {
            return false;
        }
        VersionedFile other = (VersionedFile) obj;
        return fullyQualifiedFileName.equals(other.fullyQualifiedFileName)
                && revision.equals(other.revision);
    }

    @Override
    public int hashCode() {
        return fullyQualifiedFileName.hashCode() * 31 + revision.hashCode();
    }

    @Override
    public String toString() {
        return fullyQualifiedFileName + "::" + revision;
    }
}
