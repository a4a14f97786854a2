/*
 * Checks MicroPatternResultsComparator, run with a bug id, the results folder and repository.xml,
 * on bugId_pre-fix and bugId_post-fix files of comma-separated class rows. compare gives World and
 * WorldTest different rows before and after, while Shadow keeps its row. Bug 10001 lists World and
 * WorldTest among its fixed files; 99999 is not in the repository.
 */
package de.pritelix.cs.st.ibugs.examples.micropatterns;

import static org.junit.Assert.assertTrue;

import de.pritelix.cs.st.ibugs.RepositoryFiles;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MicroPatternResultsComparatorTest {

    /**
     * Nine lines ahead of the class rows, identical in both files.
     */
    private static final String HEADER = "h\nh\nh\nh\nh\nh\nh\nh\nh\n";

    /**
     * The same row before and after, so Shadow shows no difference.
     */
    private static final String UNCHANGED = "org.aspectj.weaver.Shadow,3,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,1\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** World and WorldTest have Box before the fix of the bug and Sink after it. */
    private String compare(final String bugId) throws Exception {
        final File repository = RepositoryFiles.writeRepository(folder.getRoot());
        // The two rows differ only in the column that holds the single 1.
        String before = ",3,0,0,0,0,1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0\n";
        String after = ",3,0,0,0,0,0,0,0,0,0,0,0,0,0,0,1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0\n";
        RepositoryFiles.write(new File(folder.getRoot(), bugId + "_pre-fix"), HEADER + UNCHANGED
                + "org.aspectj.weaver.World" + before + "org.aspectj.weaver.WorldTest" + before);
        RepositoryFiles.write(new File(folder.getRoot(), bugId + "_post-fix"), HEADER + UNCHANGED
                + "org.aspectj.weaver.World" + after + "org.aspectj.weaver.WorldTest" + after);
        return RepositoryFiles.output(() -> MicroPatternResultsComparator.main(new String[] { bugId, folder.getRoot().getPath(), repository.getPath() }));
    }

    @Test
    public void printsTheFixedClassWhosePatternsChanged() throws Exception {
        String output = compare("10001");
        assertTrue(output, output.contains("Differences for class org.aspectj.weaver.World: New patterns:Sink\nMissing patterns:Box\n"));
        assertTrue(output, output.endsWith("10001: org.aspectj.weaver.World org.aspectj.weaver.WorldTest \n"));
    }

    @Test
    public void aBugMissingFromTheRepositoryIsNotFound() throws Exception {
        assertTrue(compare("99999").endsWith("99999: NOT FOUND: \n"));
    }
}
