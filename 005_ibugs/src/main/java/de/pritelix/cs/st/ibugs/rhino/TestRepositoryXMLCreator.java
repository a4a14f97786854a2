/*
 * Builds an XML bug repository document for a chosen set of fixes and writes it to a stream. main
 * connects to the database named by the first argument, and readFixes loads the serialized FixData
 * records from the fixdata directory, keeping those whose bug id was passed. generateDaFile then
 * adds one bug element per fix, filled from the property, fingerprint and tag tables, the earliest
 * bug description, the matching regression test file and the document built by FixInfoXMLCreator.
 * The same prepared statements are reused for every fix with new parameters and closed once the
 * loop ends, before the document is serialized.
 */
package de.pritelix.cs.st.ibugs.rhino;

import de.pritelix.cs.st.ibugs.FixData;
import de.pritelix.cs.st.ibugs.FixInfoXMLCreator;
import de.pritelix.cs.st.ibugs.Main;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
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

import org.softevo.util.io.ObjectReaderWriter;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * This example generates a DOM document, imports it into a
 * serializer and then writes it to STDOUT.
 */
public class TestRepositoryXMLCreator {

  /**
   * The directory to work in.
   */
  public static final String BASE_DIRECTORY_NAME = "output";

  /**
   * The fix to operate on.
   */
  private Vector<FixData> fixes = null;

  /**
   * The connection to the database.
   */
  private Connection database;

  /**
   * Debug flag.
   */
  private boolean debug = false;

  /**
   * Constructor.
   * @param fixes . The fix to operate on
   * @param database . The connection to the database
   */
  public TestRepositoryXMLCreator(final Vector<FixData> fixes,
                                  final Connection database) {
    // The vector is stored as given rather than copied, so later changes the caller makes to it
    // show up in the next generated document.
    this.fixes = fixes;
    this.database = database;
  }

  /**
   * Joins the bug ids into a parenthesised, comma-separated list. Fixes 12 and 34 give (12,34),
   * one fix gives (12) and no fixes give (). The counter tracks the position so that no comma
   * follows the last id.
   */
  private String getBugIds() {
    StringBuffer result = new StringBuffer("(");
    int counter = 0;
    for (FixData data : fixes) {
      result.append(data.getBugId());
      if (counter < fixes.size() - 1) {
        result.append(',');
      }
      counter++;
    }

    result.append(')');
    return result.toString();

  }

  /**
   * Creeates the document.
   * @param out . THe stream to print the document on.
   * @throws ParserConfigurationException .
   * @throws SQLException .
   * @throws FileNotFoundException .
   * @throws IOException .
   * @throws SAXException .
   * @throws TransformerException .
   * @throws InterruptedException .
   */
  public void generateDaFile(final PrintStream out)
		  throws ParserConfigurationException, SQLException,
		  FileNotFoundException, IOException, SAXException,
		  TransformerException, InterruptedException {
	Document targetDocument = null;
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    DocumentBuilder builder = factory.newDocumentBuilder();
    DOMImplementation impl = builder.getDOMImplementation();

    // A fresh DOM document with root bugrepository, no namespace and no doctype collects every bug
    // element.
    targetDocument = impl.createDocument(null, "bugrepository", null);

    Element root = targetDocument.getDocumentElement();

    PreparedStatement commitMessageSelectStatement = database
    .prepareStatement("select message from cvs_transactions where transaktionid=?");
    // The subquery finds the earliest bug_when for the bug, so only the first description is
    // selected. The bug id is bound twice, once for each placeholder.
    PreparedStatement bugReportSelectStatement = database.prepareStatement("select descriptions.thetext as bugreport " +
    		"from bugzilla_longdescs descriptions where descriptions.bug_id=? and descriptions.bug_when=" +
    		"(select min(descriptions2.bug_when) " +
    		"from bugzilla_longdescs descriptions2 where descriptions2.bug_id=?)");
    PreparedStatement propertiesSelectStatement = database.prepareStatement("select property_name, property_value " +
                "from ibugs_properties where bug_id=?");
    PreparedStatement fingerprintSelectStatement = database.prepareStatement("select fingerprint2, fingerprint3 " +
        "from ibugs_fingerprints where bug_id=?");
    PreparedStatement tagSelectStatement = database.prepareStatement("select tag_name from ibugs_tags where bug_id=?");
    // Each pass rebinds the shared statements to the current fix before running them.
    // bugReportSelectStatement is bound later, just before it runs.
    for (FixData data : fixes) {
      if (debug) {
        System.out.println("Processing fix " + data.getBugId());
      }
      propertiesSelectStatement.setString(1, data.getBugId());
      fingerprintSelectStatement.setString(1, data.getBugId());
      tagSelectStatement.setString(1, data.getBugId());
      commitMessageSelectStatement.setString(1, data.getTransaktionId());
      // Directory of this fix under the output base directory, relative to the working directory.
      // It is handed to FixInfoXMLCreator below.
      File fixDirectory = new File(BASE_DIRECTORY_NAME + File.separator
                                   + data.getBugId());
      Element fixElement = targetDocument.createElement("bug");
      root.appendChild(fixElement);
      fixElement.setAttribute("id", data.getBugId());
      fixElement.setAttribute("transactionid", data.getTransaktionId());

      // Each property row becomes its own property child with name and value attributes. A bug
      // with no rows gets no property children.
      ResultSet properties = propertiesSelectStatement.executeQuery();
      while (properties.next()) {
        Element propertiesElement = targetDocument.createElement("property");
        propertiesElement.setAttribute("name", properties.getString("property_name"));
        propertiesElement.setAttribute("value", properties.getString("property_value"));
        fixElement.appendChild(propertiesElement);
      }

      ResultSet fingerPrints = fingerprintSelectStatement.executeQuery();
      // Only the first fingerprint row and the first tag row are used. When no row exists, the
      // matching elements are left out entirely.
      if (fingerPrints.next()) {
        Element conciseFingerprint = targetDocument.createElement("concisefingerprint");
        conciseFingerprint.setTextContent(fingerPrints.getString("fingerprint2"));
        fixElement.appendChild(conciseFingerprint);
        Element fullFingerprint = targetDocument.createElement("fullfingerprint");
        fullFingerprint.setTextContent(fingerPrints.getString("fingerprint3"));
        fixElement.appendChild(fullFingerprint);
      }
      ResultSet tag = tagSelectStatement.executeQuery();
      if (tag.next()) {
        Element tagElement = targetDocument.createElement("tag");
        tagElement.setTextContent(tag.getString("tag_name"));
        fixElement.appendChild(tagElement);
      }

      // The bugreport element is added even when empty. It gets text only when a description row
      // exists and its text is not null.
      Element bugReportElement = targetDocument.createElement("bugreport");
      fixElement.appendChild(bugReportElement);

      bugReportSelectStatement.setString(1, data.getBugId());
      bugReportSelectStatement.setString(2, data.getBugId());


      if (debug) {
        System.out.println("Selecting bug report.");
      }
      ResultSet results = bugReportSelectStatement.executeQuery();
      if (debug) {
        System.out.println("Done selecting bug report.");
      }

      if (results.next() && results.getString("bugreport") != null) {
        bugReportElement.setTextContent(results.getString("bugreport"));
      }

      // A null result means no regression test file matched, so the bug element then has no
      // testsforfix child.
      Element failingTestsElement = getFailingTestsElement(targetDocument, data);

      if (failingTestsElement != null) {
    	  fixElement.appendChild(failingTestsElement);
      }

      // attach the fix info document
      FixInfoXMLCreator infoXMLCreator = new FixInfoXMLCreator(data, new File(fixDirectory.getPath()));
      Document infoDocument = infoXMLCreator.generateDocument();
      Element infoElement = infoDocument.getDocumentElement();
      // importNode copies the fix info root and all its descendants into this document. This is
      // needed because DOM does not allow appending a node owned by another document.
      fixElement.appendChild(targetDocument.importNode(infoElement, true));
    }
    commitMessageSelectStatement.close();
    bugReportSelectStatement.close();
    propertiesSelectStatement.close();
    fingerprintSelectStatement.close();
    tagSelectStatement.close();

    //directly write the documentelement
    StreamResult streamResult = new StreamResult(out);
    // An identity transformer serializes the whole DOM to the given stream, declared as ISO-8859-1
    // and indented.
    TransformerFactory tf = TransformerFactory.newInstance();
    Transformer serializer = tf.newTransformer();
    serializer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
    serializer.setOutputProperty(OutputKeys.INDENT, "yes");
    DOMSource domSource = new DOMSource(targetDocument);
    serializer.transform(domSource, streamResult);
}

/**
 * Builds a testsforfix element of type new that lists one test file for the fix, found with the
 * file name pattern regress%<bugId>%.js. Only the first row is used, and the statement is closed
 * on both branches. Returns null when no file matches.
 */
protected Element getFailingTestsElement(Document targetDocument, FixData data)
        throws SQLException {
	Element element = targetDocument.createElement("testsforfix");
    element.setAttribute("id", data.getBugId());
    element.setAttribute("type", "new");

    PreparedStatement testSelectQuery = database.prepareStatement("select qualifiedfilename from cvs_files where filename like ?;");
    testSelectQuery.setString(1, "regress%" + data.getBugId() + "%.js");
    ResultSet results = testSelectQuery.executeQuery();
    if (results.next()) {
      String fileName = results.getString("qualifiedfilename");
      testSelectQuery.close();

      // Remove relative path info
      if(fileName.startsWith("/")) {
	      fileName = fileName.substring(1);
      }

      Element testElement = targetDocument.createElement("test");
      element.appendChild(testElement);
      testElement.setAttribute("file", fileName);

      return element;
    } else {
      testSelectQuery.close();
      return null;
    }
}

/**
 * Parses a test results XML file and copies the SIZE, PASSING and FAILING attributes of its root
 * onto a new element named tagName, with the file path as its file attribute. The element is
 * created in targetDocument but not attached, so the caller must append it.
 */
protected Element getTestCasesElement(final File testResultsFile,
                                    final Document targetDocument,
                                    final DocumentBuilder builder,
                                    final String tagName)
                                    throws FileNotFoundException, IOException,
                                    SAXException {
  Document newTestsDocument = builder.parse(testResultsFile);
  Element rootNode = newTestsDocument.getDocumentElement();
  Element testCasesElement = targetDocument.createElement(tagName);
  testCasesElement.setAttribute("file", testResultsFile.toString());
  testCasesElement.setAttribute("size", rootNode.getAttribute("SIZE"));
  testCasesElement.setAttribute("passing", rootNode.getAttribute("PASSING"));
  testCasesElement.setAttribute("failing", rootNode.getAttribute("FAILING"));
  return testCasesElement;
}

  public static void main(final String[] args) throws Exception {
    Connection database = null;
    try {
      // The first argument is the database URL, and at least one bug id must follow. The finally
      // block closes the connection whether generation succeeds or throws.
      if (args.length > 1) {
        database = Main.connectToDatabase(args[0]);
        TestRepositoryXMLCreator creator = new TestRepositoryXMLCreator(readFixes(args),
                                                                        database);
        creator.generateDaFile(System.out);
      } else {
        System.out.println("Usage: <databaseurl> <bugId>+");
      }
    } finally {
      if (database != null) {
        database.close();
      }
    }
  }

  /**
   * Deserializes every file in the fixdata directory, then keeps the fixes whose bug id appears
   * among the arguments. The result follows the directory listing order, not the argument order,
   * and an argument repeated on the command line counts once because of the HashSet.
   */
  protected static Vector<FixData> readFixes(final String[] args) throws IOException {
    Vector<FixData> fixes = new Vector<FixData>();
    ObjectReaderWriter<FixData> reader = new ObjectReaderWriter<FixData>();
    File[] fixFiles = new File("fixdata").listFiles();
    for (int counter = 0; counter < fixFiles.length; counter++) {
      fixes.add(reader.read(fixFiles[counter]));
    }
    HashSet<String> interestingFixes = new HashSet<String>();
    for (String arg : args) {
      interestingFixes.add(arg);
    }

    Vector<FixData> result = new Vector<FixData>();
    for (FixData data : fixes) {
      if (interestingFixes.contains(data.getBugId())) {
        result.add(data);
      }
    }

    return result;
  }
}
