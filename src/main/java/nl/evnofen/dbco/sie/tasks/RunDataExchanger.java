package nl.evnofen.dbco.sie.tasks;

import java.io.File;

import nl.evnofen.exchanger.Application;
import nl.evnofen.exchanger.logging.ProcessLogManager;
import nl.evnofen.exchanger.logging.ProcessLogger;
import nl.evnofen.exchanger.task.ExchangeTask;

/**
 * Runs the exchanger Application inside this JVM with the given properties file.
 */
public class RunDataExchanger implements ExchangeTask
{
    private static final ProcessLogger PROCESS_LOGGER = ProcessLogManager.getLogger(RunDataExchanger.class);

    private File iConfigurationFile;

    public void setConfigurationFile(File pConfigurationFile)
    {
        iConfigurationFile = pConfigurationFile;
    }

    @Override
    public String getTaskDescription()
    {
        return "Run data exchanger";
    }

    @Override
    public void init()
    {
        // Do nothing.
    }

    @Override
    public void execute()
    {
        PROCESS_LOGGER.start(getTaskDescription());

        // The configuration file must be set first; a null file fails here. The path is made
        // absolute before it is passed as "-config", and its folder is passed as "-outputDir",
        // where the responses are looked for.
        Application.main(new String[]{"-config", iConfigurationFile.getAbsolutePath(),
                "-outputDir", iConfigurationFile.getAbsoluteFile().getParent()});

        PROCESS_LOGGER.complete(getTaskDescription());
    }

    @Override
    public void parseCommandline(String[] args)
    {
        throw new UnsupportedOperationException("Method parseCommandline not supported");
    }
}
