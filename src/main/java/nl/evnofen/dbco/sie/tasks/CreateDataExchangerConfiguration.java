/*
 * Fills a supplied properties configuration with the input files, mapping file and service
 * endpoint, then saves it as config.properties in a given directory. Every setter must run before
 * execute, because execute reads each field without checks; the passed configuration is modified
 * in place. After execute, getConfigurationFile returns the written file, which can then be handed
 * to RunDataExchanger.setConfigurationFile.
 */
package nl.evnofen.dbco.sie.tasks;

import java.io.File;

import nl.evnofen.exchanger.logging.ProcessLogManager;
import nl.evnofen.exchanger.logging.ProcessLogger;
import nl.evnofen.exchanger.task.ExchangeTask;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.io.FileHandler;

public class CreateDataExchangerConfiguration implements ExchangeTask
{
    private static final ProcessLogger PROCESS_LOGGER = ProcessLogManager.getLogger(CreateDataExchangerConfiguration.class);

    private PropertiesConfiguration iConfiguration;
    /**
     * Null until execute runs; it is set before the save, so it names the target file even when
     * saving fails.
     */
    private File iConfigurationFile;

    private String iConfigDirectory;
    private String[] iInputFiles;
    private String iMappingFile;
    private String iTwinfieldCluster;

    public void setConfiguration(PropertiesConfiguration pConfiguration)
    {
        iConfiguration = pConfiguration;
    }

    public void setConfigDirectory(String pConfigDirectory)
    {
        iConfigDirectory = pConfigDirectory;
    }

    public void setInputFiles(String[] pInputFiles)
    {
        iInputFiles = pInputFiles;
    }

    public void setMappingFile(String pMappingFile)
    {
        iMappingFile = pMappingFile;
    }

    public void setTwinfieldCluster(String pTwinfieldCluster)
    {
        iTwinfieldCluster = pTwinfieldCluster;
    }

    public File getConfigurationFile()
    {
        return iConfigurationFile;
    }

    @Override
    public String getTaskDescription()
    {
        return "Create data exchanger configuration";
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

        // The directory is joined with a forward slash, so "conf" yields "conf/config.properties";
        // a relative directory resolves against the working directory.
        iConfigurationFile = new File(iConfigDirectory + "/config.properties");

        iConfiguration.setProperty("input.files", iInputFiles);
        iConfiguration.setProperty("input.mapping", iMappingFile);

        // The cluster value is used as a base, so a cluster of "B" gives
        // "B/webservices/processxml.asmx?wsdl".
        iConfiguration.setProperty("api.url", String.format("%s/webservices/processxml.asmx?wsdl", iTwinfieldCluster));

        try
        {
            FileHandler lHandler = new FileHandler(iConfiguration);
            lHandler.save(iConfigurationFile);
        }
        catch(ConfigurationException e)
        {
            // Wrapped unchecked because execute declares no checked exceptions; the completion log
            // line is then not written.
            throw new RuntimeException(e);
        }

        PROCESS_LOGGER.complete(getTaskDescription());
    }

    @Override
    public void parseCommandline(String[] args)
    {
        throw new UnsupportedOperationException("Method parseCommandline not supported");
    }
}
