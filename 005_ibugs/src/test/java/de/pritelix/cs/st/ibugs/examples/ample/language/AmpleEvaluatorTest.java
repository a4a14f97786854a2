/*
 * Checks AmpleEvaluator on one passing and one failing run of bug 10001, whose fixed files include
 * World. The evaluator must name World as the buggy class and end with the summary line for 10001.
 */
package de.pritelix.cs.st.ibugs.examples.ample.language;

import static org.junit.Assert.assertTrue;

import de.pritelix.cs.st.ibugs.RepositoryFiles;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AmpleEvaluatorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void ranksTheFixedClassWithAnUnseenCallFirst() throws Exception {
        final File repository = RepositoryFiles.writeRepository(folder.getRoot());
        RepositoryFiles.write(new File(folder.getRoot(), "results/10001/passing1"),
                "org/aspectj/weaver/World: resolve lookup\norg/aspectj/weaver/Shadow: munge implement\norg/aspectj/ajde/Ajde: init build\n");
        // Same three classes as the passing run; only World's line differs, by the extra entry
        // forget.
        RepositoryFiles.write(new File(folder.getRoot(), "results/10001/failing1"),
                "org/aspectj/weaver/World: resolve forget lookup\norg/aspectj/weaver/Shadow: munge implement\norg/aspectj/ajde/Ajde: init build\n");
        String output = RepositoryFiles.output(() -> AmpleEvaluator.main(new String[] { repository.getPath(), folder.getRoot() + "/results" }));
        assertTrue(output, output.contains("Buggy class: org/aspectj/weaver/World\n"));
        assertTrue(output, output.endsWith("#10001: 0 out of 3\n"));
    }
}
