/*
 * Loads a bug repository from the XML file named by the first argument and prints each bug none of
 * whose fixed files has "test" in its name, followed by those fixed files.
 */
package de.pritelix.cs.st.ibugs;

import de.pritelix.cs.st.ibugs.util.xml.Bug;
import de.pritelix.cs.st.ibugs.util.xml.BugRepository;
import de.pritelix.cs.st.ibugs.util.xml.DigesterCreator;
import de.pritelix.cs.st.ibugs.util.xml.FileInformation;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.apache.commons.digester.Digester;
import org.xml.sax.SAXException;

public class FilterForFixesWithOnlyTests {

    /**
     * Prints all bugs whose fixed files all contain "test" in their name.
     */
    public static void main(String[] args) throws IOException, SAXException {
        // args[0] is required; calling with no argument throws ArrayIndexOutOfBoundsException.
        File file = new File(args[0]);
        Digester digester = DigesterCreator.getRepositoryDigester();
        BugRepository repository = (BugRepository)digester.parse(file);
        Iterator iter = repository.getBugs().keySet().iterator();
        while (iter.hasNext()) {
            String bugId = iter.next().toString();
            Bug bug = repository.getBugs().get(bugId);
            boolean foundNonTestFile = false;
            Iterator<FileInformation> fixedFileIterator = bug.getFixedFiles().getFixedFiles().iterator();
            while (fixedFileIterator.hasNext()) {
                FileInformation info = fixedFileIterator.next();
                // The match is case-sensitive, so a name such as "FooTest.java" with no lowercase
                // "test" elsewhere in it counts as a non-test file.
                if (info.getName().indexOf("test") == -1) {
                    foundNonTestFile = true;
                }
            }
            // A bug with no fixed files at all also reaches this branch, because the flag stays
            // false.
            if (!foundNonTestFile) {
                System.out.println("No fixed files found for bug " + bugId);
                fixedFileIterator = bug.getFixedFiles().getFixedFiles().iterator();
                while (fixedFileIterator.hasNext()) {
                    System.out.println(fixedFileIterator.next());
                }

            }
        }
        
    }

}
