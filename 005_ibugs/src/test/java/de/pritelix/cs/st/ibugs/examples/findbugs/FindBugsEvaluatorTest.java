/*
 * Checks FindBugsEvaluator on reports named bugId_pre-fix.xml or bugId_post-fix.xml in a results
 * folder, read together with the shared repository.xml. evaluate writes bug 10001's pre-fix
 * report, with 2 warnings for World, runs the evaluator and returns what it printed. Each test
 * therefore writes its own extra reports before calling it.
 */
package de.pritelix.cs.st.ibugs.examples.findbugs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.pritelix.cs.st.ibugs.RepositoryFiles;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FindBugsEvaluatorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String evaluate() throws Exception {
        final File repository = RepositoryFiles.writeRepository(folder.getRoot());
        RepositoryFiles.write(new File(folder.getRoot(), "results/10001_pre-fix.xml"), "<BugCollection><FindBugsSummary>"
                + "<PackageStats package=\"org.aspectj.weaver\"><ClassStats class=\"org.aspectj.weaver.World\" bugs=\"2\"/></PackageStats>"
                + "</FindBugsSummary></BugCollection>");
        return RepositoryFiles.output(() -> FindBugsEvaluator.main(new String[] { repository.getPath(), folder.getRoot() + "/results" }));
    }

    @Test
    public void reportsWhetherAFixedClassHasWarnings() throws Exception {
        // Ajde and Shadow, the fixed classes of 10003, both have 0 warnings, so 10003 must print
        // :0 while 10001 prints :1.
        RepositoryFiles.write(new File(folder.getRoot(), "results/10003_pre-fix.xml"), "<BugCollection><FindBugsSummary>"
                + "<PackageStats package=\"org.aspectj.ajde\"><ClassStats class=\"org.aspectj.ajde.Ajde\" bugs=\"0\"/></PackageStats>"
                + "<PackageStats package=\"org.aspectj.weaver\"><ClassStats class=\"org.aspectj.weaver.Shadow\" bugs=\"0\"/></PackageStats>"
                + "</FindBugsSummary></BugCollection>");
        String output = evaluate();
        assertTrue(output, output.contains("Stats for fixed class org.aspectj.weaver.World 2\n10001 :1\n"));
        assertTrue(output, output.contains("Stats for fixed class org.aspectj.weaver.Shadow 0\n10003 :0\n"));
    }

    @Test
    public void aReportWithoutSummaryGetsNoStatsOfAnotherReport() throws Exception {
        RepositoryFiles.write(new File(folder.getRoot(), "results/10001_post-fix.xml"), "<BugCollection/>");
        String output = evaluate();
        assertTrue(output, output.contains("10001_post-fix.xml is null."));
        // Splitting on 10001 :1 yields one piece more than its occurrences, so exactly one
        // occurrence is required. The report without a summary must not be scored with the pre-fix
        // report's numbers.
        assertEquals(output, 1, output.split("10001 :1").length - 1);
    }
}
