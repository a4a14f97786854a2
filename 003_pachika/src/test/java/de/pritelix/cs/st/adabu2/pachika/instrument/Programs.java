package de.pritelix.cs.st.adabu2.pachika.instrument;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.tools.ToolProvider;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Test helper: compiles small programs, writes an agent jar for them, runs them in a JVM of their
 * own and captures what a main prints.
 */
public class Programs {

    public static final String CLASS_PATH = System.getProperty("java.class.path");

    public static final String JAVA = System.getProperty("java.home") + "/bin/java";

    /**
     * Compiles the sources ("package p; ... class C ...") into the folder.
     */
    public static File compile(File folder, String... sources) throws Exception {
        List<String> arguments = new Vector<String>();
        arguments.add("-cp");
        arguments.add(CLASS_PATH);
        arguments.add("-d");
        arguments.add(folder.getPath());
        for (String source : sources) {
            Matcher matcher = Pattern.compile("package ([\\w.]+);.*?class (\\w+)", Pattern.DOTALL).matcher(source);
            matcher.find();
            File file = new File(folder, matcher.group(1).replace('.', '/') + "/" + matcher.group(2) + ".java");
            FileUtils.writeStringToFile(file, source, "UTF-8");
            arguments.add(file.getPath());
        }
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, arguments.toArray(new String[0])));
        return folder;
    }

    /**
     * @return a jar that holds only the manifest naming the agent, whose classes are on the class path
     */
    public static File agentJar(File folder) throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("Premain-Class", Instrumenter.class.getName());
        File jar = new File(folder, "agent.jar");
        new JarOutputStream(new FileOutputStream(jar), manifest).close();
        return jar;
    }

    /**
     * @return the output of the command followed by "exit " and its exit value
     */
    public static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = IOUtils.toString(process.getInputStream(), "UTF-8");
        return output + "exit " + process.waitFor();
    }

    /**
     * @return what the main of the class prints
     */
    public static String printed(Class<?> mainClass, String... arguments) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            mainClass.getMethod("main", String[].class).invoke(null, (Object) arguments);
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }
}
