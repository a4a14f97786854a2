/*
 * Reads a serialized map from access types to lists of object models and runs each model whose
 * class name passes an optional pattern through three abstraction steps. It can then strip fields
 * whose names fail a second pattern, and it appends the graph's text form to a per-class .dot file
 * in the result directory. main reads the four settings from system properties, builds the
 * exporter and calls export. The stateCounter field belongs to the exporter, so one run numbers
 * states across all processed models, not per model.
 */
package de.pritelix.cs.st.adabu2.transmodels.cli;

import de.pritelix.cs.st.adabu2.eval.models.RuntimeAccessType;
import de.pritelix.cs.st.adabu2.eval.models.Value;
import de.pritelix.cs.st.adabu2.eval.models.heappath.FieldAccess;
import de.pritelix.cs.st.adabu2.eval.models.heappath.HeapPath;
import de.pritelix.cs.st.adabu2.eval.models.heappath.ThisAccess;
import de.pritelix.cs.st.adabu2.transmodels.MethodInvocationSet;
import de.pritelix.cs.st.adabu2.transmodels.TransitiveObjectModel;
import de.pritelix.cs.st.adabu2.transmodels.TransitiveObjectState;
import de.pritelix.cs.st.adabu2.transmodels.abstraction.MissingFieldsAdder;
import de.pritelix.cs.st.adabu2.transmodels.abstraction.NeverChangingFieldsRemover;
import de.pritelix.cs.st.adabu2.transmodels.abstraction.OldAdabuStateAbstracter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.softevo.util.asm.FieldIdentifier;
import org.softevo.util.asm.MethodIdentifier;
import org.softevo.util.asm.MyType;
import org.softevo.util.datastructures.Graph;
import org.softevo.util.datastructures.GraphNode;
import org.softevo.util.io.ObjectReaderWriter;

public class DotFileExporter {

    /**
     * Keys of the system properties main reads: the two pattern properties are optional, while the
     * model file name and result directory are required.
     */
    public static final String PROP_CLASSNAMEPATTERN = "adabu2.classnamepattern";

    public static final String PROP_FIELDNAMEPATTERN = "adabu2.fieldnamepattern";

    public static final String PROP_MODELFILENAME = "adabu2.modelfilename";

    public static final String PROP_RESULTDIRECTORY = "adabu2.resultdirectory";

    /**
     * Null accepts every field name, and export then skips removeFields entirely.
     */
    private Pattern fieldNamePattern;

    /**
     * Null accepts every class name.
     */
    private Pattern classNamePattern;

    private File resultDirectory;

    private File modelFile;

    /**
     * Next value for the synthetic stateCounter field, never reset within one exporter. Example:
     * models with 3 and then 2 nodes get 0, 1, 2 and then 3, 4.
     */
    private int stateCounter = 0;

    public DotFileExporter(File modelFile, File resultDirectory,
                           Pattern classNamePattern, Pattern fieldNamePattern) {
        super();
        this.modelFile = modelFile;
        this.resultDirectory = resultDirectory;
        this.classNamePattern = classNamePattern;
        this.fieldNamePattern = fieldNamePattern;
    }

    /**
     * A pattern is compiled only when its property is set, so a malformed regex throws
     * PatternSyntaxException here, before any directory is cleaned.
     */
    public static void main(String[] args) throws IOException {
        Pattern classNamePattern = null;
        if (System.getProperty(PROP_CLASSNAMEPATTERN) != null) {
            classNamePattern = Pattern.compile(System
                    .getProperty(PROP_CLASSNAMEPATTERN));
        }

        Pattern fieldNamePattern = null;
        if (System.getProperty(PROP_FIELDNAMEPATTERN) != null) {
            fieldNamePattern = Pattern.compile(System
                    .getProperty(PROP_FIELDNAMEPATTERN));
        }

        File modelFile;
        File resultDirectory;

        // A missing required property prints a hint naming the -D option and returns without
        // exporting.
        if (System.getProperty(PROP_MODELFILENAME) == null) {
            System.out.println("Please specify the model file name with -D"
                    + PROP_MODELFILENAME);
            return;
        } else {
            modelFile = new File(System.getProperty(PROP_MODELFILENAME));
        }
        if (System.getProperty(PROP_RESULTDIRECTORY) == null) {
            System.out.println("Please specify the result directory with -D"
                    + PROP_RESULTDIRECTORY);
            return;
        } else {
            resultDirectory = new File(System.getProperty(PROP_RESULTDIRECTORY));
        }
        DotFileExporter exporter = new DotFileExporter(modelFile, resultDirectory,
                classNamePattern, fieldNamePattern);
        exporter.export();
    }

    /**
     * Uses matches, so the pattern must cover the whole string: Vector does not accept
     * java/util/Vector, but .*Vector does.
     */
    private boolean accept(String string, Pattern pattern) {
        if (pattern == null) {
            return true;
        }
        Matcher matcher = pattern.matcher(string);
        return matcher.matches();
    }

    /**
     * Changes the states of the given model in place. For each node it drops every field whose
     * name the field pattern rejects, then adds one int field, stateCounter, holding a fresh
     * number, so that no two nodes share that field's value.
     */
    private void removeFields(TransitiveObjectModel objectModel) {
        Graph<TransitiveObjectState, MethodInvocationSet> model = objectModel
                .getModel();
        HashSet<HeapPath> pathsToDelete = new HashSet<HeapPath>();
        for (GraphNode<TransitiveObjectState, MethodInvocationSet> node : model
                .getNodes()) {
            // Paths are collected first and removed afterwards, so the field map is not changed
            // while its key set is being iterated.
            pathsToDelete.clear();
            TransitiveObjectState state = node.getData();
            for (HeapPath path : state.getFieldValues().keySet()) {
                // The last element of every path is cast to FieldAccess; a path ending in any
                // other element type throws ClassCastException here.
                FieldAccess fieldAccess = (FieldAccess) path.getLastElement();
                if (!accept(fieldAccess.getFieldIdentifier().getFieldName(),
                        fieldNamePattern)) {
                    pathsToDelete.add(path);
                }
            }
            for (HeapPath path : pathsToDelete) {
                state.removeField(path);
            }
            // Placeholder class, type and method identifiers with -1 positions; every node gets an
            // equal path and only the value differs.
            FieldAccess access = new FieldAccess(null, -1,
                    new FieldIdentifier("NoClass", "stateCounter", "NoType", false),
                    false);
            HeapPath artificialPath = new HeapPath(new ThisAccess(access,
                    new MethodIdentifier("NoClass.NoMethod()V#1"), -1));
            Value value = new Value(stateCounter, new MyType("I"));
            state.setFieldValue(artificialPath, value);
            stateCounter++;
        }
    }

    /**
     * Empties the result directory first, so files appended below start fresh; cleaning fails if
     * the directory does not exist.
     */
    public void export() throws IOException {
        System.out.println("Cleaning result directory " + resultDirectory);
        FileUtils.cleanDirectory(resultDirectory);
        ObjectReaderWriter<HashMap> reader = new ObjectReaderWriter<HashMap>();
        HashMap<?, ?> map = reader.read(modelFile);
        Iterator<?> iterator = map.keySet().iterator();
        // An empty map exports nothing.
        if (!iterator.hasNext()) {
            return;
        }
        Object firstElement = iterator.next();
        while (iterator.hasNext()) {
            iterator.next();
        }
        // Only the first key's type is checked, and the unchecked cast below assumes every entry
        // has the same shape.
        if (!(firstElement instanceof RuntimeAccessType)) {
            return;
        }

        @SuppressWarnings("unchecked")
        HashMap<RuntimeAccessType, Vector<TransitiveObjectModel>> models = (HashMap<RuntimeAccessType, Vector<TransitiveObjectModel>>) map;
        for (RuntimeAccessType accessType : models.keySet()) {
            Vector<TransitiveObjectModel> objectModels = models.get(accessType);
            for (TransitiveObjectModel objectModel : objectModels) {
                // Class names are matched in their raw form, before '/' is replaced with '.' for
                // the file name.
                if (accept(objectModel.getClassName(), classNamePattern)) {
                    // Each step returns a model that the next step takes as input, so the order is
                    // fixed: add missing fields, drop never-changing fields, then abstract the
                    // states.
                    MissingFieldsAdder adder = new MissingFieldsAdder(objectModel);
                    objectModel = adder.createAbstractModel();
                    NeverChangingFieldsRemover remover = new NeverChangingFieldsRemover(
                            objectModel);
                    objectModel = remover.createAbstractModel();
                    OldAdabuStateAbstracter abstracter = new OldAdabuStateAbstracter(
                            objectModel);
                    objectModel = abstracter.createAbstractModel();
                    if (fieldNamePattern != null) {
                        removeFields(objectModel);
                    }
                    // Example: class java/util/Vector goes to java.util.Vector.dot, so every model
                    // of one class shares one file.
                    File resultFile = new File(resultDirectory.getAbsolutePath()
                            + File.separator
                            + objectModel.getClassName().replace('/', '.') + ".dot");
                    // Opened in append mode, so each model of a class adds its graph text plus a
                    // newline to that class's file.
                    FileOutputStream fos = new FileOutputStream(resultFile, true);
                    String modelString = objectModel.getModel().toString();
                    fos.write((modelString + "\n").getBytes());
                    fos.close();
                }
            }
        }

    }
}
