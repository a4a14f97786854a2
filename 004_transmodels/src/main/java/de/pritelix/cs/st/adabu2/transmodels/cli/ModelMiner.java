/*
 * Mines one object model per traced object whose type matches a regex, groups the models by class
 * name, and serializes each group as a HashSet into its own file. Arguments are the trace file,
 * the type pattern, the result directory and an optional maximum heap path length that defaults to
 * 2. The result directory is created if missing and emptied otherwise, before any group is
 * written.
 */
package de.pritelix.cs.st.adabu2.transmodels.cli;

import de.pritelix.cs.st.adabu2.transmodels.TransitiveModelMiner;
import de.pritelix.cs.st.adabu2.transmodels.TransitiveObjectModel;
import de.pritelix.cs.st.adabu2.transmodels.TypeTransitiveModelMiner;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.softevo.util.io.ObjectReaderWriter;

public class ModelMiner {

    public static void main(String[] args) throws IOException {
        // Fewer than three arguments prints usage; a fourth argument that is not an integer makes
        // parseInt throw NumberFormatException.
        if (args.length < 3) {
            System.out
                    .println("Usage: <traceFile> <acceptedTypePattern> <resultDirectoryName> [<maxHeapPathLength>]");
        } else {
            File traceFile = new File(args[0]);
            if (!traceFile.exists()) {
                System.out.println("Trace file " + traceFile + " does not exist.");
                return;
            }
            Pattern typePattern = Pattern.compile(args[1]);
            String resultDirectoryName = args[2];

            int maxHeapPathLength = 2;
            if (args.length > 3) {
                maxHeapPathLength = Integer.parseInt(args[3]);
            }

            TransitiveModelMiner miner = new TypeTransitiveModelMiner(traceFile,
                    maxHeapPathLength, typePattern);

            System.out.println("Processing trace " + traceFile);
            // readTrace is called before getModels so the collection holds models built from the
            // processed trace.
            miner.readTrace();
            Collection<TransitiveObjectModel> models = miner.getModels();
            // Models with equal class names share one set; the set relies on the models' equals
            // and hashCode, so models equal under those collapse to one.
            HashMap<String, HashSet<TransitiveObjectModel>> classNameToModelMap = new HashMap<String, HashSet<TransitiveObjectModel>>();
            for (TransitiveObjectModel transitiveObjectModel : models) {
                String className = transitiveObjectModel.getClassName();
                HashSet<TransitiveObjectModel> classModels = classNameToModelMap
                        .get(className);
                if (classModels == null) {
                    classModels = new HashSet<TransitiveObjectModel>();
                    classNameToModelMap.put(className, classModels);
                }
                classModels.add(transitiveObjectModel);
            }

            File resultDirectory = new File(resultDirectoryName);
            if (!resultDirectory.exists()) {
                System.out.println("Creating directory " + resultDirectory);
                resultDirectory.mkdirs();
            } else {
                System.out.println("Cleaning directory " + resultDirectory);
                FileUtils.cleanDirectory(resultDirectory);
            }

            for (String className : classNameToModelMap.keySet()) {
                // The file is named after the class with '/' turned into '.' and no extension, so
                // java/util/Vector gives java.util.Vector.
                File resultFile = new File(resultDirectoryName + File.separator
                        + className.replace('/', '.'));
                HashSet<TransitiveObjectModel> classModels = classNameToModelMap
                        .get(className);
                ObjectReaderWriter<HashSet<TransitiveObjectModel>> writer = new ObjectReaderWriter<HashSet<TransitiveObjectModel>>();
                // Catching Throwable lets a group that fails to serialize be reported while the
                // loop goes on to the remaining classes.
                try {
                    writer.write(classModels, resultFile);
                } catch (Throwable exception) {
                    System.out
                            .println("Unable to serialize some models: " + exception);
                }
            }
        }
    }

}
