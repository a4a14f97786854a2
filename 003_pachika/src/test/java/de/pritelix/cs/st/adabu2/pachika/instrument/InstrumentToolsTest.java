/*
 * Runs the main methods of the instrument tools on known class files and checks what they print,
 * in one case also compiling the printed source.
 */
package de.pritelix.cs.st.adabu2.pachika.instrument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InstrumentToolsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static String classFile(Class<?> cls) throws Exception {
        // Resolves the compiled class file of a class on the test class path through its resource
        // URL, giving the path that the tools take as input.
        return new File(cls.getResource(cls.getSimpleName() + ".class").toURI()).getPath();
    }

    @Test
    public void mainListsTheNodesOfEachMethod() throws Exception {
        String[] lines = Programs.printed(Main.class, classFile(InstrumentBlock.class)).split("\n");
        // Node type names follow the line holding the method's name, each indented with a tab; the
        // first three are a label, a line number and a variable instruction.
        int method = java.util.Arrays.asList(lines).indexOf("getInsertPosition");
        assertTrue(method > 0);
        assertEquals("\torg.objectweb.asm.tree.LabelNode", lines[method + 1]);
        assertEquals("\torg.objectweb.asm.tree.LineNumberNode", lines[method + 2]);
        assertEquals("\torg.objectweb.asm.tree.VarInsnNode", lines[method + 3]);
    }

    @Test
    public void instrumenterMainMakesTheClassOfThePropertyPublic() throws Exception {
        // Hidden is declared without an access modifier, so the public in the printout comes from
        // Instrumenter.
        System.setProperty("adabu2.testclassfile", classFile(Hidden.class));
        try {
            String printed = Programs.printed(Instrumenter.class);
            assertTrue(printed, printed.contains("public class de/pritelix/cs/st/adabu2/pachika/instrument/Hidden"));
        } finally {
            System.clearProperty("adabu2.testclassfile");
        }
    }

    @Test
    public void visibilityMainClearsProtectedAndSetsPublic() throws Exception {
        // The whole output is compared exactly, both lines in order.
        assertEquals("1010000100100\n1010000100001\n", Programs.printed(ClassVisibilityClassAdapter.class));
    }

    @Test
    public void generatedExampleCompiles() throws Exception {
        String source = Programs.printed(BasicModifierGenerator.class);
        // The printed example must compile and yield MethodCallInjector's class file under its
        // package folder.
        assertTrue(source.contains("instructions.get(15)"));
        Programs.compile(folder.getRoot(), source);
        assertTrue(new File(folder.getRoot(), "de/pritelix/cs/st/adabu2/pachika/instrument/MethodCallInjector.class").isFile());
    }
}

class Hidden {
}
