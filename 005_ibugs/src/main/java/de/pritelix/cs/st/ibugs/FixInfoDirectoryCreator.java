package de.pritelix.cs.st.ibugs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;

/**
 * This class creates the fix information directory for a bug-fix.
 * 
 */
public class FixInfoDirectoryCreator {

    private FixData fixData;

    private File fixInfoDirectory;

    private File cacheDirectory;

    public FixInfoDirectoryCreator(FixData fixData, File fixInfoDirectory,
            File cacheDirectory) {
        this.fixData = fixData;
        this.fixInfoDirectory = fixInfoDirectory;
        this.cacheDirectory = cacheDirectory;
    }

    /**
     * The pre directory receives the previous revision of each file and the post directory
     * receives the revision from the fix, both under the file's qualified path.
     */
    private void copyFilesAndPreviousRevisions(Vector<VersionedFile> files,
            File preCommitDirectory, File postCommitDirectory)
            throws IOException {

        for (VersionedFile file : files) {

            VersionedFile previousRevision = file.getPreviousRevision();
            // A previous revision of "1.0" is treated as no earlier revision, so no pre copy is
            // made. If another previous revision is missing from the cache, the exception
            // propagates and aborts the directory.
            if (!"1.0".equals(previousRevision.getRevision())) {
                copyVersionedFile(previousRevision, cacheDirectory,
                        preCommitDirectory, false);
            }
            // Only the post copy tolerates a missing cache entry.
            try {
                copyVersionedFile(file, cacheDirectory, postCommitDirectory,
                        false);
            } catch (FileNotFoundException e) {
                System.out.println("File " + file
                        + " was not copied because it cannot be found. "
                        + "Propably the file was deleted in the transaction "
                        + "and you can safely ignore this.");

            }

        }

    }

    public void createDirectory() throws IOException, InterruptedException,
            ParserConfigurationException, TransformerException {
        // Emptied first so that files from an earlier run do not mix with this one.
        if (fixInfoDirectory.exists()) {
            FileUtils.cleanDirectory(fixInfoDirectory);
        }

        File preCommitDirectory = new File(fixInfoDirectory.getAbsolutePath()
                + File.separator + "pre");
        preCommitDirectory.mkdir();

        File postCommitDirectory = new File(fixInfoDirectory.getAbsolutePath()
                + File.separator + "post");
        postCommitDirectory.mkdir();

        // The lists are written before any copy, so they exist even if a copy fails.
        writeFixInfoFile();
        copyFilesAndPreviousRevisions(fixData.getTestDescriptionFiles(),
                preCommitDirectory, postCommitDirectory);
        copyFilesAndPreviousRevisions(fixData.getTestFiles(),
                preCommitDirectory, postCommitDirectory);
        copyFilesAndPreviousRevisions(fixData.getChangedFiles(),
                preCommitDirectory, postCommitDirectory);

        FixInfoXMLCreator creator = new FixInfoXMLCreator(fixData,
                cacheDirectory);
        Document doc = creator.generateDocument();

        // create a DOMSource for Document
        DOMSource source = new DOMSource(doc);

        // create a StreamResult for file
        FileOutputStream outputStream = new FileOutputStream(new File(
                fixInfoDirectory.getAbsolutePath() + File.separator
                        + "fixinfo.xml"));
        StreamResult sr = new StreamResult(outputStream);

        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer serializer = tf.newTransformer();
        // fixinfo.xml is encoded as ISO-8859-1, while the list files use the platform default
        // charset.
        serializer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
        serializer.setOutputProperty(OutputKeys.INDENT, "yes");
        try {
            serializer.transform(source, sr);
        } finally {
            IOUtils.closeQuietly(outputStream);
        }

    }

    /**
     * Writes a vector to a file. If <code>includeRevision</code> is
     * <code>true</code> then each entry and its revision are written to the
     * file.
     * 
     * @param targetFile
     *            The file to write to.
     * @param files
     *            The vector of files to write.
     * @param includeRevision
     *            If <code>true</code> then the file revision is included.
     * @throws IOException
     *             If an I/O-error occurs during writing.
     */
    private void writeVector(File targetFile, Vector<VersionedFile> files,
            boolean includeRevision) throws IOException {
        FileOutputStream outputStream = null;

        try {

            outputStream = new FileOutputStream(targetFile);

            for (int i = 0; i < files.size(); i++) {

                String fileName;
                VersionedFile file = files.get(i);
                if (includeRevision) {
                    fileName = file.getFullyQualifiedFileName() + "::"
                            + file.getRevision();
                } else {
                    fileName = file.getFullyQualifiedFileName();
                }
                // getBytes uses the platform default charset. Lines end with "\n" on every
                // platform, and an empty vector yields an empty file.
                outputStream.write(fileName.getBytes());
                outputStream.write("\n".getBytes());

            }

        } finally {
            if (outputStream != null) {
                // Errors on close are swallowed, but errors during writing still propagate.
                IOUtils.closeQuietly(outputStream);
            }
        }

    }

    /**
     * Writes the lists of test files, test description files, changed files
     * and all files into the fix information directory.
     * 
     * @throws IOException
     */
    private void writeFixInfoFile() throws IOException {

        writeVector(new File(fixInfoDirectory.getAbsolutePath()
                + File.separator + "testfiles.list"), fixData.getTestFiles(),
                false);
        writeVector(new File(fixInfoDirectory.getAbsolutePath()
                + File.separator + "testdescriptionfiles.list"), fixData
                .getTestDescriptionFiles(), false);
        writeVector(new File(fixInfoDirectory.getAbsolutePath()
                + File.separator + "changedfiles.list"), fixData
                .getChangedFiles(), false);

        // Entries are ordered test, test description, then changed files. A file present in two
        // lists would appear twice.
        Vector<VersionedFile> allFiles = new Vector<VersionedFile>();
        allFiles.addAll(fixData.getTestFiles());
        allFiles.addAll(fixData.getTestDescriptionFiles());
        allFiles.addAll(fixData.getChangedFiles());

        writeVector(new File(fixInfoDirectory.getAbsolutePath()
                + File.separator + "allfiles.list"), allFiles, false);

    }

    /**
     * Copies a versioned file to a new location in the file system.
     * 
     * @param file
     *            The versioned file to copy.
     * @param cacheDirectory
     *            The cache directory.
     * @param targetDirectory
     *            The target directory to copy to.
     * @param preserveFileName
     *            If <code>true</code> then the files name is copied together
     *            with it's revision, otherwise only the file name is copied.
     * @throws IOException
     *             If the file could not be copied.
     */
    public static void copyVersionedFile(VersionedFile file, File cacheDirectory,
            File targetDirectory, boolean preserveFileName) throws IOException {

        // Cache entries are named by qualified name, "::" and revision, e.g. revision 1.4 of
        // "/org.aspectj/modules/weaver/A.java" is
        // "<cache>/org.aspectj/modules/weaver/A.java::1.4".
        File sourceFile = new File(cacheDirectory.getAbsolutePath()
                + File.separator + file.getFullyQualifiedFileName() + "::" + file.getRevision());

        File targetFile;
        if (preserveFileName) {
            targetFile = new File(targetDirectory.getAbsolutePath()
                    + File.separator + file.getFullyQualifiedFileName() + "::"
                    + file.getRevision());
        } else {
            targetFile = new File(targetDirectory.getAbsolutePath()
                    + File.separator + file.getFullyQualifiedFileName());
        }
        // The qualified name contains directories, which must exist under the target before
        // copying.
        targetFile.getParentFile().mkdirs();
        // A missing cache entry raises FileNotFoundException, which the post copy in
        // copyFilesAndPreviousRevisions catches.
        FileUtils.copyFile(sourceFile, targetFile);

    }

}
