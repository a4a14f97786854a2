/*
 * Checks fix generation end to end on a tiny shop program whose checkout and quote fail on a null
 * item unless open ran first. trace hand-writes the tracer's event stream for a passing or a
 * failing run. models turns each trace into heap-path models by running UsedObjectsMiner and then
 * HeapPathModelMiner. fix compiles the program, writes a shell test script, hands both model files
 * to FixGenerator and returns what it prints. The tests compare how many fixes each strategy
 * generates and how many of them pass the failing test, and the last test drives FixRunner
 * directly.
 */
package de.pritelix.cs.st.adabu2.pachika.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.pritelix.cs.st.adabu2.eval.TraceWriter;
import de.pritelix.cs.st.adabu2.pachika.instrument.FixRunner;
import de.pritelix.cs.st.adabu2.pachika.instrument.JavaClass;
import de.pritelix.cs.st.adabu2.pachika.instrument.Programs;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Shop.checkout calls price, which calls total on the cart; Shop.quote calls total directly. total
 * dereferences the cart's item, which only the passing test sets (through open and init).
 */
public class FixGeneratorTest {

    /**
     * ShopTest calls open only when its first argument is "passing", and its second argument picks
     * quote, with any other value picking checkout; so "failing checkout" leaves Cart.item null
     * and total throws.
     */
    private static final String[] SHOP = {
            "package shop;\npublic class Item { public int price() { return 5; } }\n",
            "package shop;\npublic class Cart {\n    private Item item;\n    public void init() { item = new Item(); }\n"
                    + "    public int total() { return item.price(); }\n}\n",
            "package shop;\npublic class Shop {\n    private Cart cart = new Cart();\n"
                    + "    public void open() { cart.init(); }\n    public int checkout() {\n        int sum = price();\n"
                    + "        return sum;\n    }\n    int price() { return cart.total(); }\n"
                    + "    public int quote() { return cart.total(); }\n}\n",
            "package shop;\npublic class ShopTest {\n    public static void main(String[] args) {\n"
                    + "        Shop shop = new Shop();\n        if (args[0].equals(\"passing\")) { shop.open(); }\n"
                    + "        System.out.println(\"checkout \" + (args[1].equals(\"quote\") ? shop.quote() : shop.checkout()));\n"
                    + "    }\n}\n" };

    private static final String MAIN = "shop/ShopTest.main([Ljava/lang/String;)V#9", CART = "shop/Shop.cart:Lshop/Cart;",
            ITEM = "shop/Cart.item:Lshop/Item;", TOTAL = "shop/Cart.total()I#1", PRICE = "shop/Shop.price()I#0";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes the trace of the test's run as the tracer does: shop 1, its cart 2 and, in the passing
     * run, the item 3; in the failing run total reads a null item and every method ends with a
     * NullPointerException.
     */
    private static void trace(File file, boolean passing, String method) throws Exception {
        // Both runs share this prefix: the Shop constructor (object 1) creates Cart 2 and stores
        // it in cart, so param0.cart resolves to 2 in every later call.
        TraceWriter w = new TraceWriter(file, 1).start(MAIN, -2).created(1, "shop.Shop").call("shop/Shop.<init>()V#1", 1)
                .created(2, "shop.Cart").call("shop/Cart.<init>()V#1", 2).returnVoid().end("shop/Cart.<init>()V#1")
                .write(CART, 1, 2).returnVoid().end("shop/Shop.<init>()V#1");
        if (passing) {
            // Only the passing run calls open, which reads cart and lets init create Item 3 and
            // store it in item; the fixes must make up for this step.
            w.call("shop/Shop.open()V#1", 1).read(CART, 1, 2).call("shop/Cart.init()V#1", 2).created(3, "shop.Item")
                    .call("shop/Item.<init>()V#1", 3).returnVoid().end("shop/Item.<init>()V#1").write(ITEM, 2, 3)
                    .returnVoid().end("shop/Cart.init()V#1").returnVoid().end("shop/Shop.open()V#1");
        }
        String called = "shop/Shop." + method + "()I#1";
        boolean direct = method.equals("quote");
        // Frames are listed in unwinding order, innermost first; quote calls total directly, so
        // its list has three frames and checkout's has four, with PRICE between total and
        // checkout.
        String[] ending = direct ? new String[] {TOTAL, called, MAIN} : new String[] {TOTAL, PRICE, called, MAIN};
        w.call(called, 1);
        if (!direct) {
            w.call(PRICE, 1);
        }
        // The item read yields object 3 in the passing run and -3 in the failing one, where no
        // Item was ever created.
        w.read(CART, 1, 2).call(TOTAL, 2).read(ITEM, 2, passing ? 3 : -3);
        if (passing) {
            w.call("shop/Item.price()I#1", 3).event(57, 5).end("shop/Item.price()I#1");
        }
        // Ending the frames in this order keeps each end matched with the most recent open call;
        // the failing run writes one exception event per frame, four for checkout and three for
        // quote.
        for (String ended : ending) {
            if (passing) {
                (ended.equals(MAIN) ? w.returnVoid() : w.event(57, 5)).end(ended);
            } else {
                w.event(37, "java/lang/NullPointerException");
            }
        }
        w.close();
    }

    /** @return the models of the run, mined as the user does: UsedObjectsMiner, then HeapPathModelMiner */
    private File models(boolean passing, String method) throws Exception {
        File trace = folder.newFile(), usedObjects = folder.newFile(), models = folder.newFile();
        trace(trace, passing, method);
        // The pattern escapes the dot, so "shop/Shop\\.checkout.*" matches the chosen Shop method
        // with any signature suffix and no other class.
        UsedObjectsMiner.main(new String[] {"-traceFile", trace.getPath(), "-methodPattern", "shop/Shop\\." + method + ".*",
                "-outputFile", usedObjects.getPath()});
        // The second miner takes the first miner's used-objects file as input, so these two calls
        // must run in this order.
        HeapPathModelMiner.main(new String[] {"-traceFile", trace.getPath(), "-voFile", usedObjects.getPath(),
                "-outputFile", models.getPath()});
        return models;
    }

    /**
     * @return what the start prints for the strategy on the shop program, with the failing test
     *         as test command
     */
    private String fix(String strategy, String method) throws Exception {
        File root = folder.getRoot();
        File classes = Programs.compile(folder.newFolder("classes"), SHOP);
        File script = new File(root, "test.sh");
        // The script always runs ShopTest with "failing", so it fails until a fix takes effect;
        // "$@" places any JVM options the caller passes before -cp.
        FileUtils.writeStringToFile(script, "exec " + Programs.JAVA + " \"$@\" -cp " + classes + " shop.ShopTest failing "
                + method + "\n", "UTF-8");
        // FixGenerator reads the javac and agent jar locations from these system properties; the
        // finally block clears them so later tests in the same JVM do not see them.
        System.setProperty("adabu2.javac", System.getProperty("java.home") + "/bin/javac");
        System.setProperty("adabu2.agentjar", Programs.agentJar(root).getPath());
        try {
            // Models of both runs are mined fresh on each call, and the heap path param0.cart
            // names the receiver's cart, the object whose state differs between the runs.
            return Programs.printed(FixGenerator.class, "-failingModels", models(false, method).getPath(),
                    "-passingModels", models(true, method).getPath(), "-methodToFix", "shop/Shop." + method + "()I#1",
                    "-heapPath", "param0.cart", "-strategy",
                    strategy, "-classPath", classes.getPath(), "-testCommand", "sh " + script, "-workingDirectory",
                    root.getPath(), "-tmpDirectory", folder.newFolder("tmp").getPath(), "-compileClassPath",
                    Programs.CLASS_PATH);
        } finally {
            System.clearProperty("adabu2.javac");
            System.clearProperty("adabu2.agentjar");
        }
    }

    @Test
    public void returnDefaultValueAtTheLineOfTheCallPasses() throws Exception {
        String printed = fix("returnDefaultValue", "checkout");
        // Passing the printed text as the message shows the whole output when the count line
        // differs.
        assertTrue(printed, printed.startsWith("1 fixes generated, 1 passed the test."));
        assertTrue(printed.contains("public class Returner extends AbstractModifier"));
        assertTrue(printed.contains("instructions.get(1)"));
    }

    @Test
    public void methodInsertionCallsInitAtEachLine() throws Exception {
        String printed = fix("methodInsertion", "checkout");
        // methodInsertion tries more candidates than jungMethodInsertion here, four against two,
        // yet in both cases exactly one passes.
        assertTrue(printed, printed.startsWith("4 fixes generated, 1 passed the test."));
        assertTrue(printed.contains("\"shop/Cart\" , \"init\" , \"()V\""));
        assertTrue(printed.contains("instructions.get(1)"));
    }

    @Test
    public void jungMethodInsertionCallsInitAtTheLineOfTheCall() throws Exception {
        String printed = fix("jungMethodInsertion", "checkout");
        assertTrue(printed, printed.startsWith("2 fixes generated, 1 passed the test."));
        // Splitting on the quoted name yields one more part than there are occurrences inside the
        // text; for example "a\"init\"b" splits into two parts, so exactly one init call is
        // generated.
        assertEquals(1, printed.split("\"init\"").length - 1);
    }

    @Test
    public void jungMethodInsertionCallsInitBeforeADirectCall() throws Exception {
        String printed = fix("jungMethodInsertion", "quote");
        assertTrue(printed, printed.startsWith("2 fixes generated, 1 passed the test."));
        // With quote there is no price frame between the called method and total, yet the result
        // is still two fixes with a single init call.
        assertEquals(1, printed.split("\"init\"").length - 1);
    }

    /**
     * The second fix, of the same name as the first, does not compile; a passing test does not make
     * it a fix.
     */
    @Test
    public void fixThatDoesNotCompileDoesNotPass() throws Exception {
        // The script exits 0, so the test command passes for any fix, and only compilation
        // separates the two fixes.
        File script = folder.newFile("pass.sh");
        FileUtils.writeStringToFile(script, "exit 0\n", "UTF-8");
        JavaClass compiles = new JavaClass("fix", "Returner", "package fix;\npublic class Returner { }\n");
        JavaClass broken = new JavaClass("fix", "Returner", "package fix;\npublic class Returner { int x = y; }\n");
        System.setProperty("adabu2.javac", System.getProperty("java.home") + "/bin/javac");
        try {
            // Both classes are fix.Returner; processFixes returns only the compiling one, so the
            // broken source is dropped even though its test command succeeded.
            assertEquals(Arrays.asList(compiles), new FixRunner("sh " + script, folder.getRoot(), folder.newFolder("tmp"),
                    Arrays.asList(compiles, broken), Programs.CLASS_PATH).processFixes());
        } finally {
            System.clearProperty("adabu2.javac");
        }
    }
}
