/*
 * Runs FilterForFixesWithOnlyTests from its main on the shared repository.xml and compares
 * everything it prints. Of bugs 10001 to 10003, only 10002 may appear, because its one fixed file
 * lies under modules/tests; the file's revision and state follow it.
 */
package de.pritelix.cs.st.ibugs;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FilterForFixesWithOnlyTestsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void listsOnlyTheBugWhoseFixChangesTestsAlone() throws Exception {
        final File repository = RepositoryFiles.writeRepository(folder.getRoot());
        String output = RepositoryFiles.output(() -> FilterForFixesWithOnlyTests.main(new String[] { repository.getPath() }));
        assertEquals("No fixed files found for bug 10002\n/org.aspectj/modules/tests/ajcTests.xml 1.90 (changed)\n", output);
    }
}
