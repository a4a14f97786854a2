/*
 * Runs each model miner's main on the account trace from AccountTrace and checks what the miner
 * prints or serializes. Printed output is inspected as text. Serialized output is read back with
 * ObjectReaderWriter and flattened by calls into one map per method call, from heap path text to
 * object id or value text. usedObjects produces the used-objects file that HeapPathModelMiner and
 * HeapPathDeepModelMiner need, so the tests of those miners mine it first.
 */
package de.pritelix.cs.st.adabu2.pachika.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.softevo.util.io.ObjectReaderWriter;

import de.pritelix.cs.st.adabu2.eval.Printed;
import de.pritelix.cs.st.adabu2.transmodels.TransitiveObjectModel;
import de.pritelix.cs.st.adabu2.transmodels.cli.XGMMLConverter;

public class MinerCliTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String trace() throws Exception {
        // Each call writes a fresh trace file into the temporary folder, so no two tests share a
        // trace.
        return AccountTrace.write(folder.newFile()).getPath();
    }

    /** For each call of the method, its paths (as text) and their objects (value text or model id). */
    private Vector<Map<String, String>> calls(File file, String method) throws Exception {
        // The file holds a map keyed by method; keys are compared through toString, and the calls
        // of every matching key are appended in the order of their stored vectors.
        Map<?, ?> data = (Map<?, ?>) new ObjectReaderWriter<Object>().read(file);
        Vector<Map<String, String>> result = new Vector<Map<String, String>>();
        for (Object key : data.keySet()) {
            if (key.toString().equals(method)) {
                for (Object call : (Vector<?>) data.get(key)) {
                    Map<String, String> paths = new HashMap<String, String>();
                    for (Map.Entry<?, ?> entry : ((Map<?, ?>) call).entrySet()) {
                        Object value = entry.getValue();
                        // Models are reduced to their object id so the tests can compare against
                        // the trace's ids 3, 5 and 7; any other value falls back to its toString.
                        paths.put(entry.getKey().toString(), value instanceof TransitiveObjectModel
                                ? ((TransitiveObjectModel) value).getObjectId().toString() : value.toString());
                    }
                    result.add(paths);
                }
            }
        }
        return result;
    }

    private File usedObjects(String trace, String... simple) throws Throwable {
        // The file name is vo0 without -simple and vo1 with it, so a test can mine both variants
        // into the same folder without one overwriting the other.
        File vo = new File(folder.getRoot(), "vo" + simple.length);
        String[] args = {"-traceFile", trace, "-methodPattern", "a/b/Account\\..*", "-outputFile", vo.getPath()};
        // Only the first extra flag is passed on, as a seventh argument after the six fixed ones.
        UsedObjectsMiner.main(simple.length == 0 ? args : new String[] {args[0], args[1], args[2], args[3],
                args[4], args[5], simple[0]});
        return vo;
    }

    @Test
    public void objectSetModelMinerPrintsTheModelsOfTheGivenObjects() throws Throwable {
        String trace = trace();
        String models = Printed.by(() -> ObjectSetModelMiner.main(new String[] {"-traceFile", trace, "-objectIds", "3,7",
                "-verbose"}));
        // Account 3's balance of 25 is the sum of its deposits of 10 and 15; without deep mining,
        // the owner's age field never appears.
        assertTrue(models.contains("balance: 25,owner: 5"));
        assertTrue(models.contains("balance: 20\"") && !models.contains("age:"));
        // Only the text after the first "Model for type" is checked; there the abstracted state
        // shows balance and owner as 1 instead of the concrete 25 and 5.
        String abstracted = Printed.by(() -> ObjectSetModelMiner.main(new String[] {"-traceFile", trace, "-objectIds",
                "3,7", "-verbose", "-abstract"})).split("Model for type", 2)[1];
        assertTrue(abstracted.contains("balance: 1,owner: 1\""));
        assertFalse(abstracted.contains("balance: 25"));
    }

    @Test
    public void objectSetDeepModelMinerFollowsTheOwnerAndSkipsFinalizers() throws Throwable {
        String trace = trace();
        String models = Printed.by(() -> ObjectSetDeepModelMiner.main(new String[] {"-traceFile", trace, "-objectIds",
                "3,7", "-verbose", "-finalizerMethodPattern", ".*close.*"}));
        // The state with balance 10, owner 5 and owner.age 31 exists only between the birthday and
        // the second deposit of 15; close matches the finalizer pattern and is left out.
        assertTrue(models.contains("balance: 10,owner: 5,owner.age: 31\""));
        assertTrue(models.contains("birthday") && models.contains("balance: 20\""));
        assertFalse(models.contains("close"));
    }

    @Test
    public void usedObjectsMinerWritesTheObjectsOfEachCallByHeapPath() throws Throwable {
        String trace = trace();
        Vector<Map<String, String>> setOwner = calls(usedObjects(trace), "a/b/Account.setOwner(La/b/Owner;)V");
        assertEquals(1, setOwner.size());
        // param1 is the owner passed in, and param0.owner is also 5, reached through the account.
        assertEquals("3", setOwner.get(0).get("param0"));
        assertEquals("5", setOwner.get(0).get("param1"));
        assertEquals("5", setOwner.get(0).get("param0.owner"));
        Vector<Map<String, String>> deposits = calls(usedObjects(trace, "-simple"), "a/b/Account.deposit(I)V");
        assertEquals(3, deposits.size());
        // Deposits come in trace order: to 3, to 7, then to 3 again; the last one happens after
        // setOwner, so its param0.owner is 5.
        assertEquals("7", deposits.get(1).get("param0"));
        assertEquals("5", deposits.get(2).get("param0.owner"));
    }

    @Test
    public void heapPathModelMinerWritesTheModelOfEachUsedObject() throws Throwable {
        String trace = trace();
        File models = folder.newFile();
        HeapPathModelMiner.main(new String[] {"-traceFile", trace, "-voFile", usedObjects(trace).getPath(),
                "-outputFile", models.getPath()});
        Map<String, String> setOwner = calls(models, "a/b/Account.setOwner(La/b/Owner;)V").get(0);
        assertEquals("3", setOwner.get("param0"));
        assertEquals("5", setOwner.get("param1"));
        assertEquals("7", calls(models, "a/b/Account.deposit(I)V").get(1).get("param0"));
    }

    @Test
    public void heapPathDeepModelMinerWritesDeepModels() throws Throwable {
        String trace = trace();
        File models = folder.newFile();
        HeapPathDeepModelMiner.main(new String[] {"-traceFile", trace, "-voFile",
                usedObjects(trace, "-simple").getPath(), "-outputFile", models.getPath(), "-heapPathLength", "2"});
        Map<?, ?> data = (Map<?, ?>) new ObjectReaderWriter<Object>().read(models);
        for (Object calls : data.values()) {
            for (Object call : (Vector<?>) calls) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) call).entrySet()) {
                    TransitiveObjectModel model = (TransitiveObjectModel) entry.getValue();
                    // Every param0 model of account 3 is checked; with a heap path length of 2,
                    // the deep model reaches owner.age through owner.
                    if (entry.getKey().toString().equals("param0") && model.getObjectId() == 3) {
                        assertTrue(model.toVerboseString().contains("owner.age: 31"));
                    }
                }
            }
        }
        assertEquals("5", calls(models, "a/b/Account.deposit(I)V").get(2).get("param0.owner"));
    }

    @Test
    public void allInterestingModelsMinerWritesOneFilePerClass() throws Throwable {
        File results = folder.newFolder();
        AllInterestingModelsMiner.main(new String[] {"-typePattern", "a/b/.*", "-traceFile", trace(),
                "-resultDirectory", results.getPath(), "-heapPathLength", "2"});
        // The result directory gets one serialized set per class that matches the type pattern,
        // Account and Owner, hence two files; the Account set holds two entries.
        Set<?> accounts = (Set<?>) new ObjectReaderWriter<Object>().read(new File(results, "a.b.Account.ser"));
        assertEquals(2, accounts.size());
        assertEquals(2, results.list().length);
        File xml = folder.newFolder();
        // XGMMLConverter turns the Owner set into exactly one file in the target directory.
        XGMMLConverter.main(new String[] {"-source", results + "/a.b.Owner.ser", "-target", xml.getPath()});
        assertEquals(1, xml.list().length);
    }

    @Test
    public void aMissingRequiredOptionPrintsTheHelpAndMinesNothing() throws Throwable {
        String trace = trace();
        File models = new File(folder.getRoot(), "models");
        String help = Printed.by(() -> HeapPathModelMiner.main(new String[] {"-traceFile", trace, "-outputFile",
                models.getPath()}));
        // Without -voFile the miner prints its usage and never creates the output file.
        assertTrue(help.contains("usage: HeapPathModelMiner") && help.contains("-voFile"));
        assertFalse(models.exists());
    }
}
