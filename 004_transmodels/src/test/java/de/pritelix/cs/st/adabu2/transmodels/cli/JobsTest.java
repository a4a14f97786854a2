/*
 * Runs each command-line job of the package on one trace written before every test and checks the
 * files or text it produces. ModelMiner writes the models of each class; VOSetModelMiner files the
 * models by the access types of a serialized visible object set. DotFileExporter, XGMMLConverter
 * and ModelFileDisplayer then read those outputs, so mineClassModels and mineVisibleObjectModels
 * produce the input that the later tests convert. DotFileExporter is configured through system
 * properties, which are cleared after each run.
 */
package de.pritelix.cs.st.adabu2.transmodels.cli;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.pritelix.cs.st.adabu2.eval.AbstractTraceFileReader;
import de.pritelix.cs.st.adabu2.eval.Printed;
import de.pritelix.cs.st.adabu2.eval.TraceWriter;
import de.pritelix.cs.st.adabu2.eval.models.RuntimeAccessType;
import de.pritelix.cs.st.adabu2.eval.models.State;
import de.pritelix.cs.st.adabu2.eval.models.UnknownObjectState;
import de.pritelix.cs.st.adabu2.eval.models.VisibleObjectSet;
import de.pritelix.cs.st.adabu2.transmodels.TransitiveObjectModel;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.softevo.util.io.ObjectReaderWriter;

/**
 * Runs the programs on a trace of two objects of a/b/C: object 1's constructor
 * writes a, then m reads a and writes b, twice; object 2's constructor writes
 * nothing, then m reads a = 0 and writes b = 1.
 */
public class JobsTest {

    static final String MAIN = "a/b/Main.main()V#9", INIT = "a/b/C.<init>()V#1", M = "a/b/C.m()V#1";

    /**
     * Object 1's expected model: an empty start state, <init> sets a: 5, the first m adds b: 6,
     * and the second m changes nothing, so it loops on state 2.
     */
    static final String OBJECT_1 = "digraph G {\n  0 [label=\"\"];\n  1 [label=\"a: 5\"];\n"
            + "  2 [label=\"a: 5,b: 6\"];\n  0 -> 1 [label=\"<init>\"];\n  1 -> 2 [label=\"m\"];\n"
            + "  2 -> 2 [label=\"m\"];\n}\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File trace;

    @Before
    public void writeTrace() throws Exception {
        // The file is named, so later jobs can find it under the temporary root.
        trace = folder.newFile("trace");
        TraceWriter writer = new TraceWriter(trace, 1).start(MAIN, AbstractTraceFileReader.ID_STATIC).created(1, "a/b/C");
        writer.call(INIT, 1).write("a/b/C.a:I", 1, 5).returnVoid().end(INIT);
        // Calling m twice with the same values is what gives object 1's self-loop.
        for (int i = 0; i < 2; i++) {
            writer.call(M, 1).read("a/b/C.a:I", 1, 5).write("a/b/C.b:I", 1, 6).returnVoid().end(M);
        }
        // Object 2 is created only after object 1's calls; because its constructor writes nothing,
        // the a: 0 that m reads shows in its first state, and <init> loops on state 0.
        writer.created(2, "a/b/C").call(INIT, 2).returnVoid().end(INIT);
        writer.call(M, 2).read("a/b/C.a:I", 2, 0).write("a/b/C.b:I", 2, 1).returnVoid().end(M);
        writer.returnVoid().end(MAIN).close();
    }

    private File mineClassModels() throws Exception {
        File directory = new File(folder.getRoot(), "models");
        // ModelMiner takes the trace, a class name pattern and an output folder, and names each
        // class file with dots, as in a.b.C.
        ModelMiner.main(new String[] {trace.getPath(), "a/b/.*", directory.getPath()});
        return new File(directory, "a.b.C");
    }

    private File mineVisibleObjectModels() throws Exception {
        HashMap<RuntimeAccessType, State> objects = new HashMap<RuntimeAccessType, State>();
        // this maps to object 1 and param1 to object 2, so each access type should receive exactly
        // one object's models.
        objects.put(new RuntimeAccessType("this"), new UnknownObjectState(1));
        objects.put(new RuntimeAccessType("param1"), new UnknownObjectState(2));
        File visibleObjects = folder.newFile("vos.ser");
        // The set is wrapped in a Vector because VOSetModelMiner reads a serialized Vector of
        // sets.
        new ObjectReaderWriter<Vector<VisibleObjectSet>>().write(
                new Vector<VisibleObjectSet>(Arrays.asList(new VisibleObjectSet(objects))), visibleObjects);
        File models = new File(folder.getRoot(), "models.ser");
        VOSetModelMiner.main(new String[] {trace.getPath(), visibleObjects.getPath(), models.getPath()});
        return models;
    }

    @Test
    public void modelMinerWritesTheModelsOfEachClass() throws Exception {
        File file = mineClassModels();
        // One class was traced, so exactly one file is written.
        assertArrayEquals(new String[] {"a.b.C"}, file.getParentFile().list());
        HashSet<String> models = new HashSet<String>();
        for (TransitiveObjectModel model : new ObjectReaderWriter<HashSet<TransitiveObjectModel>>().read(file)) {
            // Prefixing the object id makes the set comparison independent of the order in which
            // the models are read.
            models.add(model.getObjectId() + "\n" + model);
        }
        assertEquals(new HashSet<String>(Arrays.asList("1\n" + OBJECT_1, "2\ndigraph G {\n  0 [label=\"a: 0\"];\n"
                + "  1 [label=\"a: 0,b: 1\"];\n  0 -> 0 [label=\"<init>\"];\n  0 -> 1 [label=\"m\"];\n}\n")), models);
    }

    @Test
    public void voSetModelMinerFilesTheModelsByAccessType() throws Exception {
        HashMap<RuntimeAccessType, Vector<TransitiveObjectModel>> models =
            new ObjectReaderWriter<HashMap<RuntimeAccessType, Vector<TransitiveObjectModel>>>().read(
                    mineVisibleObjectModels());
        // One entry for this and one for param1.
        assertEquals(2, models.size());
        assertEquals(OBJECT_1, models.get(new RuntimeAccessType("this")).get(0).toString());
        assertEquals(Integer.valueOf(2), models.get(new RuntimeAccessType("param1")).get(0).getObjectId());
    }

    @Test
    public void dotFileExporterWritesTheAbstractModelsOfAClass() throws Exception {
        // The exporter reads its input and output paths from system properties rather than
        // arguments; they are cleared in finally so that later tests start without them.
        System.setProperty(DotFileExporter.PROP_MODELFILENAME, mineVisibleObjectModels().getPath());
        System.setProperty(DotFileExporter.PROP_RESULTDIRECTORY, folder.newFolder("dot").getPath());
        try {
            DotFileExporter.main(new String[0]);
        } finally {
            System.clearProperty(DotFileExporter.PROP_MODELFILENAME);
            System.clearProperty(DotFileExporter.PROP_RESULTDIRECTORY);
        }
        String dot = FileUtils.readFileToString(new File(folder.getRoot(), "dot/a.b.C.dot"));
        // the missing b of object 1's second state is added as 0, a never changes and is dropped
        assertTrue(dot, dot.contains("  0 [label=\"\"];\n  1 [label=\"b: 0\"];\n  2 [label=\"b: 1\"];\n"));
        // Splitting on the graph header and subtracting one counts the graphs, so the file holds
        // two.
        assertEquals(2, dot.split("digraph G \\{").length - 1);
    }

    @Test
    public void xgmmlConverterWritesOneFilePerModelAndFiltersAbstractModels() throws Exception {
        // Without options there is one XML file per model; with -abstract and -filter only object
        // 1's model is kept, as a.b.C_0.xml.
        File models = mineClassModels();
        File target = folder.newFolder("xml");
        XGMMLConverter.main(new String[] {"-source", models.getPath(), "-target", target.getPath()});
        assertEquals(2, target.list().length);
        // Clearing the folder keeps the first run's files from being counted in the second.
        FileUtils.cleanDirectory(target);
        XGMMLConverter.main(new String[] {"-source", models.getPath(), "-target", target.getPath(),
            "-abstract", "-filter"});
        assertArrayEquals(new String[] {"a.b.C_0.xml"}, target.list());
        String xml = FileUtils.readFileToString(new File(target, "a.b.C_0.xml"));
        assertTrue(xml, xml.contains("<att name=\"objectId\" value=\"1\"/>")
                && xml.contains("<att name=\"b\" value=\"0\"/>") && xml.contains("<edge source=\"1\" target=\"2\">"));
    }

    @Test
    public void modelFileDisplayerPrintsCountsAndTheStatePositions() throws Throwable {
        File models = mineVisibleObjectModels();
        String text = Printed.by(() -> ModelFileDisplayer.main(new String[] {models.getPath(), "true", "true"}));
        // Object 1 has states 0, 1 and 2 with edges <init>, m and the m loop; object 2 has two
        // states and two edges.
        assertTrue(text, text.contains("Nodes: 3 Edges: 3") && text.contains("Nodes: 2 Edges: 2"));
        assertTrue(text, text.contains("Abstract model:\ndigraph G {\n  0 [label=\"\"];\n  1 [label=\"b: 0\"]"));
        // start and final state are nodes of the models, the abstract ones too
        assertFalse(text, text.contains("state: -1") || text.contains("state: null"));
        // Four matches mean two models, each printed as concrete and abstract, with every one
        // starting at state 0.
        assertEquals(4, text.split("Starting state: 0\nFinal state: ").length - 1);
    }
}
