/*
 * Compiles small programs at run time and runs each in a separate JVM with the instrumentation
 * agent, which picks the modifier class named by the adabu2.modifier property. The first test
 * builds a modifier with BasicModifierGenerator, compiles it along with the program, and checks
 * the program's output with and without a log and without the property. The second test runs
 * MethodCallInjector on a bind test. Each expected string ends with the process exit line that
 * Programs.run appends to the output.
 */
package de.pritelix.cs.st.adabu2.pachika.instrument;

import static org.junit.Assert.assertEquals;

import de.pritelix.cs.st.adabu2.eval.CallStack;
import de.pritelix.cs.st.adabu2.eval.models.Value;
import de.pritelix.cs.st.adabu2.eval.models.heappath.FieldAccess;
import de.pritelix.cs.st.adabu2.eval.models.heappath.HeapPath;
import de.pritelix.cs.st.adabu2.eval.models.heappath.ThisAccess;
import de.pritelix.cs.st.adabu2.transmodels.MethodInvocation;

import java.io.File;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.softevo.util.asm.FieldIdentifier;
import org.softevo.util.asm.MethodIdentifier;

public class AgentTest {

    /**
     * report calls deposit first and then dereferences log, which main sets only when an argument
     * is given; so, left unchanged, a run with no arguments fails on log.
     */
    private static final String ACCOUNT = "package demo;\n"
            + "public class Account {\n"
            + "    private Log log;\n"
            + "    private int balance;\n"
            + "    public void deposit() { balance += 1; }\n"
            + "    public void triple() { balance *= 3; }\n"
            + "    public int report() {\n"
            + "        deposit();\n"
            + "        return log.size() + balance;\n"
            + "    }\n"
            + "    public static void main(String[] args) {\n"
            + "        Account account = new Account();\n"
            + "        if (args.length > 0) { account.log = new Log(); }\n"
            + "        System.out.println(\"report \" + account.report());\n"
            + "    }\n"
            + "}\n"
            + "class Log { int size() { return 10; } }\n";

    /**
     * The class, field and method names are the ones MethodCallInjector acts on, and the four
     * assignments give testAnonymousBind enough lines before its println.
     */
    private static final String[] BIND_TEST = {
            "package org.apache.mina.common;\npublic class IoAcceptor { }\n",
            "package org.apache.mina.common.support;\npublic class BaseIoAcceptor extends org.apache.mina.common.IoAcceptor {\n"
                    + "    public void bind() { System.out.println(\"bind\"); }\n}\n",
            "package org.apache.mina.transport;\npublic class AbstractBindTest {\n"
                    + "    org.apache.mina.common.IoAcceptor acceptor = new org.apache.mina.common.support.BaseIoAcceptor();\n"
                    + "    public void testAnonymousBind() {\n        int a = 1;\n        int b = 2;\n        int c = 3;\n"
                    + "        int d = 4;\n        System.out.println(\"after\");\n    }\n"
                    + "    public static void main(String[] args) { new AbstractBindTest().testAnonymousBind(); }\n}\n" };

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static MethodInvocation call(String name) {
        // Only the method name differs between the calls built here; both heap path sets start
        // empty and the call stack is built from -1.
        return new MethodInvocation(new MethodIdentifier("demo/Account", name, "()V", 1), new HashSet<HeapPath>(),
                new HashSet<HeapPath>(), new CallStack(-1));
    }

    /**
     * After the line start of "return log.size() + balance" the modifier calls deposit and triple,
     * in this order, and returns 0 if log is null.
     */
    @Test
    public void generatedModifierChangesTheProgram() throws Exception {
        MethodIdentifier report = new MethodIdentifier("demo/Account", "report", "()I", 1);
        BasicModifierGenerator generator = new BasicModifierGenerator("DemoModifier", report);
        generator.addMethodCallBlock(new HeapPath(new ThisAccess(null, report, 1)), call("deposit"), 5);
        generator.addMethodCallBlock(new HeapPath(new ThisAccess(null, report, 1)), call("triple"), 5);
        HeapPath log = new HeapPath(new ThisAccess(new FieldAccess(null, 1, new FieldIdentifier("demo/Account", "log",
                "Ldemo/Log;", false), false), report, 1));
        generator.addReturnDefaultValueBlock(log, new Value(7, "Ldemo/Log;"), report, 5);
        // The generated modifier is compiled together with the program, so the agent can load it
        // by name from the same class path.
        File classes = Programs.compile(folder.getRoot(), ACCOUNT, generator.generateClass().getContent());

        String agent = "-javaagent:" + Programs.agentJar(folder.getRoot());
        String classPath = classes + File.pathSeparator + Programs.CLASS_PATH;
        String modifier = "-Dadabu2.modifier=de.pritelix.cs.st.adabu2.pachika.instrument.DemoModifier";
        // With a log, report's own deposit makes balance 1, the inserted deposit makes it 2 and
        // triple makes it 6; adding log.size() of 10 gives the expected 16.
        assertEquals("report 16\nexit 0", Programs.run(Programs.JAVA, agent, modifier, "-cp", classPath, "demo.Account", "x"));
        // Without an argument, log is null, so the return-default block makes report return 0
        // instead of failing on log.
        assertEquals("report 0\nexit 0", Programs.run(Programs.JAVA, agent, modifier, "-cp", classPath, "demo.Account"));
        // Without the property, the agent prints this message and the JVM exits with 255; no
        // report line is printed.
        assertEquals("Property adabu2.modifier not set. Please specifiy the fully qualified classname of a modifier.\n"
                + "exit 255", Programs.run(Programs.JAVA, agent, "-cp", classPath, "demo.Account", "x"));
    }

    /**
     * MethodCallInjector calls bind on the acceptor after node 15 of the void testAnonymousBind, the
     * end of its fourth line.
     */
    @Test
    public void methodCallInjectorCallsBind() throws Exception {
        File classes = Programs.compile(folder.getRoot(), BIND_TEST);
        // "bind" printed before "after" shows that the call is inserted ahead of the println, and
        // the program still exits with 0.
        assertEquals("bind\nafter\nexit 0", Programs.run(Programs.JAVA, "-javaagent:" + Programs.agentJar(folder.getRoot()),
                "-Dadabu2.modifier=" + MethodCallInjector.class.getName(), "-cp",
                classes + File.pathSeparator + Programs.CLASS_PATH, "org.apache.mina.transport.AbstractBindTest"));
    }
}
