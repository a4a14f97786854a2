/*
 * Command-line tool that reads one Java-serialized HashSet of object models and writes each model
 * as its own XGMML file in a target directory. Models can be abstracted first, and graphs with
 * fewer than three nodes can be skipped. createOptions defines the required source and target
 * options and the two flags. main parses them, deserializes the set and hands each kept model to
 * XGMMLSerializer; a parse failure is logged and the help text is printed instead.
 */
package de.pritelix.cs.st.adabu2.transmodels.cli;

import de.pritelix.cs.st.adabu2.transmodels.TransitiveObjectModel;
import de.pritelix.cs.st.adabu2.transmodels.XGMMLSerializer;
import de.pritelix.cs.st.adabu2.transmodels.abstraction.MissingFieldsAdder;
import de.pritelix.cs.st.adabu2.transmodels.abstraction.NeverChangingFieldsRemover;
import de.pritelix.cs.st.adabu2.transmodels.abstraction.OldAdabuStateAbstracter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashSet;

import javax.xml.transform.TransformerConfigurationException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * Converts serialized {@see TransitiveObjectModel}s to XGMML.
 *
 * The input is a serialized {@see HashSet} over {@see TransitiveObjectModel}s.
 * Each model will be converted and written to the target location.
 *
 */
public class XGMMLConverter {

    /**
     * Used only to report command-line parse failures.
     */
    private static final Logger logger = Logger.getLogger(XGMMLConverter.class);

    /**
     * Same three-step pipeline as the other tools, each step taking the previous step's output.
     */
    private static TransitiveObjectModel abstractModel(TransitiveObjectModel input) {
        MissingFieldsAdder adder = new MissingFieldsAdder(input);
        TransitiveObjectModel objectModel = adder.createAbstractModel();
        NeverChangingFieldsRemover remover = new NeverChangingFieldsRemover(objectModel);
        objectModel = remover.createAbstractModel();
        OldAdabuStateAbstracter abstracter = new OldAdabuStateAbstracter(objectModel);
        objectModel = abstracter.createAbstractModel();
        return objectModel;
    }

    /**
     * Example: source models.ser, target directory /out and counter 3 give /out/models.ser_3.xml.
     */
    private static String getTargetFileName(final File sourceFile,
                                            final File targetDirectory, final int counter) {
        StringBuffer targetFileName = new StringBuffer(targetDirectory
                .getAbsolutePath());
        targetFileName.append(File.separator);
        targetFileName.append(sourceFile.getName());
        targetFileName.append("_" + counter + ".xml");
        return targetFileName.toString();
    }

    /**
     * The main entry point to this utility.
     *
     * @param args the command line arguments
     * @throws IOException
     * @throws TransformerConfigurationException
     * @throws SAXException
     * @throws ClassNotFoundException
     */
    public static void main(String[] args) throws IOException, ClassNotFoundException,
            TransformerConfigurationException, SAXException {
        Options options = createOptions();
        CommandLineParser parser = new PosixParser();
        try {
            CommandLine cmdLine = parser.parse(options, args);
            File sourceFile = new File(cmdLine.getOptionValue("source"));
            File targetDirectory = new File(cmdLine.getOptionValue("target"));

            FileInputStream fis = null;
            try {
                fis = new FileInputStream(sourceFile);
                ObjectInputStream ois = new ObjectInputStream(fis);
                Object input = ois.readObject();
                // Any other top-level object produces no files and no message.
                if (input instanceof HashSet) {
                    HashSet<TransitiveObjectModel> models = (HashSet<TransitiveObjectModel>) input;
                    // Counts only written models, so skipped models leave no gaps in the file
                    // numbers.
                    int i = 0;
                    for (TransitiveObjectModel transitiveObjectModel : models) {
                        if (cmdLine.hasOption("abstract")) {
                            transitiveObjectModel = abstractModel(transitiveObjectModel);
                        }
                        // When both flags are set the node count is read after abstraction, so the
                        // filter judges the abstracted graph; models of one or two nodes are then
                        // skipped.
                        if (!cmdLine.hasOption("filter")
                                || transitiveObjectModel.getModel().getNumberOfNodes() > 2) {
                            String targetFileName = getTargetFileName(sourceFile,
                                    targetDirectory, i);
                            File targetFile = new File(targetFileName);
                            FileOutputStream fos = null;
                            // Each output stream is closed in finally even when serialization
                            // throws.
                            try {
                                fos = new FileOutputStream(targetFile);
                                XGMMLSerializer.serializeModel(fos, transitiveObjectModel);
                            } finally {
                                if (fos != null) {
                                    IOUtils.closeQuietly(fos);
                                }
                            }
                            i++;
                        }
                    }
                }
            } finally {
                // closeQuietly also covers the null stream left when opening the source file
                // fails.
                IOUtils.closeQuietly(fis);
            }
        } catch (ParseException parseException) {
            logger.fatal(parseException);
            printHelp(options);
        }
    }

    public static void printHelp(Options options) {
        HelpFormatter formatter = new HelpFormatter();
        // The usage line shows the command name miner.
        formatter.printHelp("miner", options);
    }

    private static Options createOptions() {
        Options options = new Options();
        // OptionBuilder holds its settings statically until create is called, so each group of
        // calls must end with create before the next option's settings begin.
        OptionBuilder.isRequired();
        OptionBuilder.withArgName("file");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Source file name");
        options.addOption(OptionBuilder.create("source"));
        OptionBuilder.isRequired();
        OptionBuilder.withArgName("directory");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Target directory name");
        options.addOption(OptionBuilder.create("target"));
        OptionBuilder.withDescription("Filter models with less than three nodes");
        options.addOption(OptionBuilder.create("filter"));
        OptionBuilder.withDescription("Abstract models");
        options.addOption(OptionBuilder.create("abstract"));
        return options;
    }
}
