package de.pritelix.cs.st.adabu2.pachika.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.pritelix.cs.st.adabu2.eval.CallStack;
import de.pritelix.cs.st.adabu2.eval.InvokedMethod;
import de.pritelix.cs.st.adabu2.eval.models.Value;
import de.pritelix.cs.st.adabu2.eval.models.heappath.FieldAccess;
import de.pritelix.cs.st.adabu2.eval.models.heappath.HeapPath;
import de.pritelix.cs.st.adabu2.eval.models.heappath.ThisAccess;
import de.pritelix.cs.st.adabu2.pachika.instrument.Programs;
import de.pritelix.cs.st.adabu2.transmodels.MethodInvocation;
import de.pritelix.cs.st.adabu2.transmodels.TransitiveObjectModel;
import de.pritelix.cs.st.adabu2.transmodels.TransitiveObjectState;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.softevo.util.asm.FieldIdentifier;
import org.softevo.util.asm.MethodIdentifier;
import org.softevo.util.io.ObjectReaderWriter;

/**
 * Shop.checkout calls price, which calls total on the cart; total dereferences the cart's item,
 * which only the passing test sets (through open and init).
 */
public class FixGeneratorTest {

    private static final String[] SHOP = {
            "package shop;\npublic class Item { public int price() { return 5; } }\n",
            "package shop;\npublic class Cart {\n    private Item item;\n    public void init() { item = new Item(); }\n"
                    + "    public int total() { return item.price(); }\n}\n",
            "package shop;\npublic class Shop {\n    private Cart cart = new Cart();\n"
                    + "    public void open() { cart.init(); }\n    public int checkout() {\n        int sum = price();\n"
                    + "        return sum;\n    }\n    int price() { return cart.total(); }\n}\n",
            "package shop;\npublic class ShopTest {\n    public static void main(String[] args) {\n"
                    + "        Shop shop = new Shop();\n        if (args[0].equals(\"passing\")) { shop.open(); }\n"
                    + "        System.out.println(\"checkout \" + shop.checkout());\n    }\n}\n" };

    private static final MethodIdentifier CHECKOUT = new MethodIdentifier("shop/Shop", "checkout", "()I", 1);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static TransitiveObjectState cart(int itemId) {
        TransitiveObjectState state = new TransitiveObjectState(2);
        state.setFieldValue(new HeapPath(item()), new Value(itemId, "Lshop/Item;"));
        return state;
    }

    private static FieldAccess item() {
        return new FieldAccess(null, 2, new FieldIdentifier("shop/Cart", "item", "Lshop/Item;", false), false);
    }

    private static MethodInvocation call(String name, String descriptor, Set<HeapPath> read, Set<HeapPath> written,
            String... stack) {
        MethodIdentifier method = new MethodIdentifier("shop/Cart", name, descriptor, 1);
        CallStack callStack = new CallStack(1);
        callStack.push(new InvokedMethod(new MethodIdentifier("shop/ShopTest", "main", "([Ljava/lang/String;)V", 9), 0));
        for (String caller : stack) {
            callStack.push(new InvokedMethod(new MethodIdentifier("shop/Shop", caller, "()I", 1), 1));
        }
        return new MethodInvocation(method, read, written, callStack);
    }

    /**
     * Writes the models of the cart (at this.cart of checkout) as HeapPathModelMiner does: in the
     * passing run init sets the item and total reads it; in the failing run total reads null.
     */
    private static void writeModels(File failingFile, File passingFile) throws Exception {
        Set<HeapPath> none = Collections.<HeapPath> emptySet();
        Set<HeapPath> item = Collections.singleton(new HeapPath(new ThisAccess(item(), CHECKOUT, 2)));
        TransitiveObjectModel passing = new TransitiveObjectModel("shop/Cart", 2);
        passing.addTransition(cart(-3), cart(7), call("init", "()V", none, item, "open"));
        passing.addTransition(cart(7), cart(7), call("total", "()I", item, none, "checkout", "price"));
        TransitiveObjectModel failing = new TransitiveObjectModel("shop/Cart", 2);
        failing.addTransition(cart(-3), cart(-3), call("total", "()I", item, none, "checkout", "price"));
        HeapPath thisCart = new HeapPath(new ThisAccess(new FieldAccess(null, 1, new FieldIdentifier("shop/Shop", "cart",
                "Lshop/Cart;", false), false), CHECKOUT, 1));
        for (TransitiveObjectModel model : new TransitiveObjectModel[] { failing, passing }) {
            HashMap<HeapPath, TransitiveObjectModel> models = new HashMap<HeapPath, TransitiveObjectModel>();
            models.put(thisCart, model);
            HashMap<MethodIdentifier, Vector<HashMap<HeapPath, TransitiveObjectModel>>> file = new HashMap<MethodIdentifier, Vector<HashMap<HeapPath, TransitiveObjectModel>>>();
            file.put(CHECKOUT, new Vector<HashMap<HeapPath, TransitiveObjectModel>>(Collections.singleton(models)));
            new ObjectReaderWriter<HashMap<MethodIdentifier, Vector<HashMap<HeapPath, TransitiveObjectModel>>>>().write(
                    file, model == failing ? failingFile : passingFile);
        }
    }

    /**
     * @return what the start prints for the strategy on the shop program, with the failing test
     *         as test command
     */
    private String fix(String strategy) throws Exception {
        File root = folder.getRoot();
        File classes = Programs.compile(folder.newFolder("classes"), SHOP);
        File script = new File(root, "test.sh");
        FileUtils.writeStringToFile(script, "exec " + Programs.JAVA + " \"$@\" -cp " + classes + " shop.ShopTest failing\n",
                "UTF-8");
        writeModels(new File(root, "failing.ser"), new File(root, "passing.ser"));
        System.setProperty("adabu2.javac", System.getProperty("java.home") + "/bin/javac");
        System.setProperty("adabu2.agentjar", Programs.agentJar(root).getPath());
        try {
            return Programs.printed(FixGenerator.class, "-failingModels", root + "/failing.ser", "-passingModels", root
                    + "/passing.ser", "-methodToFix", "shop/Shop.checkout()I#1", "-heapPath", "this.cart", "-strategy",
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
        String printed = fix("returnDefaultValue");
        assertTrue(printed, printed.startsWith("1 fixes generated, 1 passed the test."));
        assertTrue(printed.contains("public class Returner extends AbstractModifier"));
        assertTrue(printed.contains("instructions.get(1)"));
    }

    @Test
    public void methodInsertionCallsInitAtEachLine() throws Exception {
        String printed = fix("methodInsertion");
        assertTrue(printed, printed.startsWith("2 fixes generated, 1 passed the test."));
        assertTrue(printed.contains("\"shop/Cart\" , \"init\" , \"()V\""));
        assertTrue(printed.contains("instructions.get(1)"));
    }

    @Test
    public void jungMethodInsertionCallsInitAtTheLineOfTheCall() throws Exception {
        String printed = fix("jungMethodInsertion");
        assertTrue(printed, printed.startsWith("1 fixes generated, 1 passed the test."));
        assertEquals(1, printed.split("\"init\"").length - 1);
    }
}
