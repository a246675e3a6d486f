/*
 * Base for command-line tasks: it holds the work and input directories, a data model, the parsed
 * command line and two static loggers. initLog must run before init or parseCommandline, because
 * both use loggers that are null until then. init points both directories at the current
 * directory. parseCommandline may then change the work directory through the output directory
 * option. Subclasses supply the task description and execute.
 */
package nl.evnofen.exchanger.task;

import java.io.File;

import nl.evnofen.exchanger.DataModel;
import nl.evnofen.exchanger.cmd.CommandLineProcessor;
import nl.evnofen.exchanger.cmd.Flags;
import nl.evnofen.exchanger.logging.ProcessLogManager;
import nl.evnofen.exchanger.logging.ProcessLogger;

import org.apache.commons.cli.CommandLine;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;

public abstract class AbstractTask implements ExchangeTask {

    protected static ExchangeTask cTask = null;
    protected CommandLineProcessor iCmdProcessor = null;
    protected CommandLine iCmd = null;
    protected static Logger LOGGER = null;
    private static ProcessLogger PROCESS_LOGGER = null;

    private DataModel iModel = null;
    protected String iWorkDirectory = null;
    protected String iInputDirectory = null;

    /**
     * Initialize the task, setting the work and input directories to the
     * current directory.
     */
    @Override
    public void init() {
        iWorkDirectory = System.getProperty("user.dir");
        iInputDirectory = System.getProperty("user.dir");
        LOGGER.debug("Workdir: {}, InputDir: {}", iWorkDirectory,
                iInputDirectory);

    }

    protected static void initLog() {
        // Log4j is configured before the loggers are fetched, so they use the configuration from
        // the current directory.
        configureLog4j();

        LOGGER = LogManager.getLogger(AbstractTask.class);
        PROCESS_LOGGER = ProcessLogManager.getLogger(AbstractTask.class);

    }

    @Override
    public void parseCommandline(String[] args) {
        PROCESS_LOGGER.start(getTaskDescription() + " - parse commandline");
        iCmdProcessor = new CommandLineProcessor();
        iCmd = iCmdProcessor.parseArguments(args);
        // With the help option the JVM exits with status 0 after printing help, so nothing after
        // this runs.
        if (iCmd.hasOption(Flags.HELP)) {
            iCmdProcessor.printHelp();
            PROCESS_LOGGER.complete(
                    getTaskDescription() + " - parse commandline, display help");
            System.exit(0);
        }

        PROCESS_LOGGER.complete(getTaskDescription() + " - parse commandline");
        // Check if work directory has been set
        if (iCmd.hasOption(Flags.OUTPUT_DIR)) {
            // setWorkDirectory also creates the directory.
            setWorkDirectory(iCmd.getOptionValue(Flags.OUTPUT_DIR));
        }

    }

    /**
     * Configure log4j with the log4j2.properties file in the current directory.
     */
    public static void configureLog4j() {
        String logDirectoryKey = "log.output.directory";
        String logDirectoryValue = System.getProperty("user.dir");
        // Set before the configuration is loaded, so the properties file can refer to the log
        // directory as a system property.
        System.setProperty(logDirectoryKey, logDirectoryValue);

        LoggerContext logContext = (LoggerContext) LogManager.getContext(false);
        // Setting the location makes the context reconfigure itself from that file.
        logContext.setConfigLocation(new File(
                System.getProperty("user.dir") + "/log4j2.properties")
                        .toURI());

        System.out.println("Log config: " + logContext.getConfigLocation());
    }

    public String getWorkDirectory() {
        return iWorkDirectory;
    }

    public void setWorkDirectory(String pWorkDirectory) {
        this.iWorkDirectory = pWorkDirectory;
        File lOutputDir = new File(getWorkDirectory());
        // The result of mkdirs is not checked; an existing directory is left as it is.
        lOutputDir.mkdirs();
    }

    public String getInputDirectory() {
        return this.iInputDirectory;
    }

    public void setInputDirectory(String pInputDirectory) {
        this.iInputDirectory = pInputDirectory;
    }

    public DataModel getModel() {
        return this.iModel;
    }

    public void setModel(DataModel pModel) {
        this.iModel = pModel;
    }

}
