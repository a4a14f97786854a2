package de.pritelix.cs.st.ibugs.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Vector;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Copies the 'ajc-test' elements whose titles are selected from a test suite file into a new file
 * that has a single 'suite' root.
 */
public class XMLAjcTestCaseExtractor {

    private File testSuiteFile = null;
    private File targetFile = null;
    private Vector testCaseNames = null;
    private File testModuleDirectory;
    private File mainTestFile;
    
    /**Constructor
     * @param testSuiteFile the File to read the testcase template from.
     * 		if orig file could not be parsed the file is temporarly fixed and will work by chance
     * @param mainTestFile the original test file to as test suite file in the case the 
     * 		test suite file could not be parsed.
     * @param targetFile the File to write the xml output to
     * @param testCaseNames A Vector of testCaseNames (attribute "title" in 'ajc-test' 
     * 		tag) to be contained in the xml output
     * @param testModuleDirectory used to resolve entities of the form 'file://ajcTestSuite.dtd' i.e.
     * 		to find the dtd
     */
    public XMLAjcTestCaseExtractor(File testSuiteFile,File mainTestFile, File targetFile, Vector testCaseNames, File testModuleDirectory) {
        this.testSuiteFile = testSuiteFile;
        this.targetFile = targetFile;
        this.testCaseNames = testCaseNames;
        this.testModuleDirectory = testModuleDirectory;
        this.mainTestFile = mainTestFile;
    }
    
    /** Writes the test cases to the target file 
     * @throws FileNotFoundException */
    public void extract() throws Exception {
        System.out.println("Reading xml test from file "+testSuiteFile+ " fallback "+mainTestFile);
        // A separate suite file is parsed from its text. If that fails and the text has no 'suite'
        // root, it is wrapped in one and parsed again. If that also fails, or the text has a root,
        // the main test file is used.
        if (!mainTestFile.equals(testSuiteFile)) {
        	String fix=FileUtils.readFileToString(testSuiteFile,"ISO-8859-1");
	        try {
	        	writeCompilerTestFile(new ByteArrayInputStream(fix.getBytes("ISO-8859-1")));
	        } catch (Exception e) {
	        	if (fix.indexOf("<suite>")==-1) {
	        		//attempt problem fix as the test is no real xml (no root)
	        		fix="<suite>"+fix+"</suite>";
	        		// An exception from this last fallback is passed on to the caller.
	        		try {
	        			writeCompilerTestFile(new ByteArrayInputStream(fix.getBytes("ISO-8859-1")));
	        		} catch (Exception ex) {
	        			//fallback: use orig test file
	        			writeCompilerTestFile(new FileInputStream(mainTestFile));
	        		}
	        	} else {
	        		//fallback: use orig test file
	        		writeCompilerTestFile(new FileInputStream(mainTestFile));
	        	}
	        }
        } else {
        	//mainTestFile=origTestFile simply use it
        	writeCompilerTestFile(new FileInputStream(mainTestFile));
        }
    }
    
    /**
     * Each call recreates targetFile, so a later attempt overwrites whatever a failed attempt
     * wrote. The output is indented ISO-8859-1 with a doctype of ../tests/ajcTestSuite.dtd.
     */
    protected void writeCompilerTestFile(InputStream testFile) throws SAXException, TransformerConfigurationException, IOException {
        OutputStreamWriter fileWriter = new OutputStreamWriter(new FileOutputStream(targetFile), "ISO-8859-1");
        PrintWriter printWriter = new PrintWriter(fileWriter);
        StreamResult streamResult = new StreamResult(printWriter);
        SAXTransformerFactory tf = (SAXTransformerFactory)SAXTransformerFactory.newInstance();
        TransformerHandler handler = tf.newTransformerHandler();
        Transformer serializer = handler.getTransformer();
        serializer.setOutputProperty(OutputKeys.ENCODING,"ISO-8859-1");
        serializer.setOutputProperty(OutputKeys.INDENT,"yes");
        serializer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM,"../tests/ajcTestSuite.dtd");
        handler.setResult(streamResult);
        handler.startDocument();
        // The root is opened before parsing because the copied tests become its children. The
        // input's own root is never copied, since CopyHandler forwards only events inside a
        // selected test.
        handler.startElement( "", "", "suite", new AttributesImpl());
        XMLReader reader = XMLReaderFactory.createXMLReader();
        reader.setEntityResolver(new SimpleEntityResolver());
        reader.setContentHandler(new CopyHandler(handler, testCaseNames));
        InputSource source = new InputSource(testFile);
        // Relative entity references resolve against testSuiteFile, even when the bytes come from
        // a string or from mainTestFile.
        source.setSystemId(testSuiteFile.toString());
        try {
            reader.parse(source);
            handler.endElement("", "", "suite");
            handler.endDocument();
            fileWriter.flush();
        } finally {
            fileWriter.close();
        }
    }
    
    /** This class writes out the start and end element events of the
     * 'ajc-test' elements whose attribute "title" is in the testCaseNames,
     * including the elements nested inside them.
     */
    static private class CopyHandler extends DefaultHandler {
        private TransformerHandler handler;
        private Vector testCaseNames;
        /**
         * Non-null while inside a selected 'ajc-test'. Every event in that state is forwarded.
         */
        private String testCurrentlyParsed = null;
        /**
         * @param handler
         *                The transformer to transform to.
         */
        public CopyHandler(TransformerHandler handler, Vector testCaseNames) {
            this.handler = handler;
            this.testCaseNames = testCaseNames;
        }
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (testCurrentlyParsed != null) {
                handler.endElement(uri,localName, qName);
                // The closing tag is forwarded before the state is reset, so it is copied too. The
                // first closing 'ajc-test' ends copying.
                if (localName.equals("ajc-test")) testCurrentlyParsed = null;
            }
        }
        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
            if (testCurrentlyParsed != null) {
                handler.startElement(uri, localName, qName, atts);
            } else {
                // Titles match case-insensitively. A test with no title never matches, because
                // equalsIgnoreCase(null) is false. A title that occurs several times in the suite
                // is copied each time.
                if (localName.equals("ajc-test")) { 
                    for (int i = 0; i < testCaseNames.size(); i++) {
                        String name = testCaseNames.get(i).toString();
                        if (name.equalsIgnoreCase(atts.getValue("title"))) {
                            testCurrentlyParsed = name;
                            handler.startElement(uri, localName, qName, atts);
                            return;
                        }
                    }
                }
            }
        }
    }
    private class SimpleEntityResolver implements EntityResolver {
        public InputSource resolveEntity(java.lang.String publicId, java.lang.String systemId) throws SAXException,java.io.IOException {
            if (systemId.startsWith("file://")) systemId = systemId.substring(7);
            if (systemId.endsWith("ajcTestSuite.dtd")) {
                InputSource newSource = new InputSource(new FileInputStream(testModuleDirectory.getAbsolutePath()+File.separator+"ajcTestSuite.dtd"));
                newSource.setSystemId(systemId);
                return newSource;
            }
            InputSource newSource = new InputSource(new FileInputStream(systemId));
            newSource.setSystemId(systemId);
            return newSource;
        }
    }
    
    /**Command line entry; writes the named test cases of the suite to the target file, the dtd
     * being looked up in the suite's folder.
     * @param args arg[0]=test suite file, arg[1]=targetFile arg[2..n]:test case 
     * 		names of test cases to extract
     */
    public static void main(String[] args) throws Exception {
        // At least one test case name is required.
        if (args.length < 3) {
            System.out.println("Usage: <testSuiteFile> <targetFile> <testCaseName>*");
            return;
        }
        File testSuiteFile = new File(args[0]);
        File targetFile = new File(args[1]);
        // The capacity equals the number of names, e.g. 5 args give 3.
        Vector testCaseNames = new Vector(args.length - 2);
        for (int i = 2; i < args.length; i++) {
            testCaseNames.add(args[i]);
        }
        new XMLAjcTestCaseExtractor(testSuiteFile, testSuiteFile, targetFile, testCaseNames,
                testSuiteFile.getAbsoluteFile().getParentFile()).extract();
    }
}
