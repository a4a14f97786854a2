/*
 * Builds a DOM document describing the files touched by one fix, with one file element per
 * changed, test description or test file. generateDocument finds both revisions of each file in a
 * cache directory and marks the file changed, new or deleted. For text files it also embeds
 * content: the diff of the two cached revisions, which getDiffString gets by running the external
 * diff tool, or the full text of a new file. main reads a serialized FixData, builds the document
 * and writes it to standard output.
 */
package de.pritelix.cs.st.ibugs;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.softevo.util.io.ContinuousStreamMonitor;
import org.softevo.util.io.ObjectReaderWriter;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FixInfoXMLCreator {
	/**
	 * These are the values of each file element's state attribute; every file starts as changed
	 * and is switched to new or deleted below.
	 */
	public static final String ST_NEW = "new";

	public static final String ST_CHANGED = "changed";

	public static final String ST_DELETED = "deleted";

	/**
	 * Each cached revision lives under this directory at the path <fully qualified
	 * name>::<revision>.
	 */
	private File cacheDirectory;

	private FixData fixData;

	public FixInfoXMLCreator(FixData fixData, File cacheDirectory) {
		super();
		this.fixData = fixData;
		this.cacheDirectory = cacheDirectory;
	}

	/**
	 * The suffix test ignores case, so Foo.JAVA counts as text while a .jar or .class file does
	 * not; only text files get a diff or content embedded.
	 */
	private boolean isTextFile(String fileName) {
		fileName = fileName.toLowerCase();
		if (!(fileName.endsWith(".java") || fileName.endsWith(".xml")
				|| fileName.endsWith(".aj") || fileName.endsWith(".lst"))) {
			return false;
		}
		return true;
	}

	public Document generateDocument() throws ParserConfigurationException,
			IOException, InterruptedException {
		Document xmldoc = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		DOMImplementation impl = builder.getDOMImplementation();

		xmldoc = impl.createDocument(null, "fixedFiles", null);

		Element root = xmldoc.getDocumentElement();
		Vector<VersionedFile> changedFiles = new Vector<VersionedFile>();
		// The lists are appended in this order and duplicates are kept, so a file in two lists
		// yields two elements.
		changedFiles.addAll(this.fixData.getChangedFiles());
		changedFiles.addAll(this.fixData.getTestDescriptionFiles());
		changedFiles.addAll(this.fixData.getTestFiles());

		for (VersionedFile file : changedFiles) {
			Element fileElement = xmldoc.createElement("file");
			root.appendChild(fileElement);
			fileElement.setAttributeNS(null, "name", file
					.getFullyQualifiedFileName());
			fileElement.setAttributeNS(null, "revision", file.getRevision());
			fileElement.setAttributeNS(null, "state",
					FixInfoXMLCreator.ST_CHANGED);
			VersionedFile previousRevision = file.getPreviousRevision();
			// Example: cache /c and file org/A.java at 1.4 with previous 1.3 give
			// /c/org/A.java::1.3 and /c/org/A.java::1.4.
			File previousRevisionFile = new File(this.cacheDirectory
					.getAbsolutePath()
					+ File.separator
					+ previousRevision.getFullyQualifiedFileName()
					+ "::" + previousRevision.getRevision());
			File newRevisionFile = new File(this.cacheDirectory
					.getAbsolutePath()
					+ File.separator
					+ file.getFullyQualifiedFileName()
					+ "::" + file.getRevision());
			// No previous version exists. Just indicate that it is a new file
			if (!"1.0".equals(previousRevision.getRevision())) {
				// If the new revision is missing from the cache, the file is recorded as deleted
				// and no diff is stored.
				if (newRevisionFile.exists()) {
					if (this.isTextFile(file.getFullyQualifiedFileName())) {
						String diff = FixInfoXMLCreator.getDiffString(
								previousRevisionFile, newRevisionFile);
						fileElement.setTextContent(diff);
					}
				} else {
					fileElement.setAttribute("state",
							FixInfoXMLCreator.ST_DELETED);
				}
			} else {
				fileElement.setAttributeNS(null, "state",
						FixInfoXMLCreator.ST_NEW);
				if (this.isTextFile(file.getFullyQualifiedFileName())) {
					// A new file has nothing to diff against, so its whole text is embedded; the
					// cached new revision must exist, otherwise reading it throws an IOException.
					fileElement.setTextContent(FileUtils.readFileToString(
							newRevisionFile, "ISO-8859-1"));
				}
			}
		}
		return xmldoc;

	}

	/**
	 * Runs the external diff program on the two paths and returns its standard output, which a
	 * separate monitor thread collects while the process runs.
	 */
	public static String getDiffString(File oldRevision, File newRevision)
			throws IOException, InterruptedException {
		Process diffProcess = Runtime.getRuntime().exec(
				new String[] { "diff", oldRevision.toString(),
						newRevision.toString() });

		StringBuffer diffOutput = new StringBuffer();
		ContinuousStreamMonitor outputStreamMonitor = new ContinuousStreamMonitor(
				diffProcess.getInputStream(), diffOutput, false);
		Thread monitorThread = new Thread(outputStreamMonitor);
		monitorThread.start();
		diffProcess.waitFor();
		// The monitor thread is joined, so output still buffered after diff exits is returned too.
		monitorThread.join();

		return diffOutput.toString();
	}

	public static void main(String[] args) throws IOException,
			InterruptedException, ParserConfigurationException, TransformerException {
		ObjectReaderWriter<FixData> reader = new ObjectReaderWriter<FixData>();
		// args[0] is a file holding a serialized FixData, and args[1] is the cache directory.
		FixData data = reader.read(new File(args[0]));
		FixInfoXMLCreator instance = new FixInfoXMLCreator(data, new File(
				args[1]));
		// The document goes to stdout, encoded and indented like fixinfo.xml.
		Transformer serializer = TransformerFactory.newInstance().newTransformer();
		serializer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
		serializer.setOutputProperty(OutputKeys.INDENT, "yes");
		serializer.transform(new DOMSource(instance.generateDocument()),
				new StreamResult(System.out));
	}
}
