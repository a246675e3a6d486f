/*
 * Parses the command-line flags, points log4j at the chosen output directory, and loads the
 * properties file. It then logs in to Twinfield and runs one sync pipeline twice, first for
 * Moneybird invoices and then for TimeChimp invoices. The target and cluster are set once and kept
 * for both runs. Logging must be configured before the logger is fetched, and the session is
 * logged out in finally only when login returned one.
 */
package nl.evnofen.dbco.sie;

import java.io.File;

import nl.evnofen.dbco.sie.cmd.CommandLineProcessor;
import nl.evnofen.dbco.sie.cmd.Flags;
import nl.evnofen.dbco.sie.pipelines.SyncSalesInvoices;
import nl.evnofen.dbco.sie.tasks.invoice.GetMoneybirdSalesInvoices;
import nl.evnofen.dbco.sie.tasks.invoice.GetTimeChimpSalesInvoices;
import nl.evnofen.dbco.sie.twinfield.TwinfieldAuthenticationService;
import nl.evnofen.dbco.sie.twinfield.TwinfieldSession;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;

/**
 * Entry point for the Sales Invoice Exchanger.
 *
 */
public class Application {
    /**
     * Assigned in main only after configureLog4j has run, so it is null until then.
     */
    private static Logger LOGGER;

    public static void main(String[] args) {
        CommandLineProcessor lCmdProcessor = new CommandLineProcessor();
        CommandLine lCmd = lCmdProcessor.parseArguments(args);
        // With help asked for, nothing else happens: no logging setup, no configuration read and
        // no login.
        if (lCmd.hasOption(Flags.HELP)) {
            lCmdProcessor.printHelp();
            return;
        }

        String lLog4jConfigFile = lCmd.getOptionValue(Flags.LOG4J);
        // Without an output flag, logs go to ./output, resolved against the working directory.
        String lOutputDirectory = lCmd.getOptionValue(Flags.OUTPUT, "./output");
        configureLog4j(lLog4jConfigFile, lOutputDirectory);
        LOGGER = LogManager.getLogger(Application.class);

        // The default path is relative, so it resolves only when the program runs from a directory
        // that contains src/main/resources.
        String lConfigFileName = lCmd.getOptionValue(Flags.CONFIG, "./src/main/resources/config.properties");
        ConfigurationReader lConfigurationReader = new ConfigurationReader();
        PropertiesConfiguration lConfiguration = lConfigurationReader.readConfiguration(lConfigFileName);

        TwinfieldSession lSession = null;
        TwinfieldAuthenticationService lAuthenticationService = new TwinfieldAuthenticationService();
        try {
            lSession = lAuthenticationService.login();

            SyncSalesInvoices lSyncSalesInvoices = new SyncSalesInvoices(lConfiguration);
            // init creates the database access object once, and both runs below share it.
            lSyncSalesInvoices.init();
            lSyncSalesInvoices.setSyncTo("Twinfield");
            lSyncSalesInvoices.setTwinfieldCluster(lSession.getCluster());

            lSyncSalesInvoices.setSyncFrom("Moneybird");
            lSyncSalesInvoices.setGetSalesInvoicesTask(new GetMoneybirdSalesInvoices());
            // execute lower-cases the source name to pick its token and mapping keys, so
            // setSyncFrom must come before each execute.
            lSyncSalesInvoices.execute();

            lSyncSalesInvoices.setSyncFrom("TimeChimp");
            lSyncSalesInvoices.setGetSalesInvoicesTask(new GetTimeChimpSalesInvoices());
            lSyncSalesInvoices.execute();
        } catch (Exception e) {
            LOGGER.error(e);
        } finally {
            if (lSession != null) {
                lAuthenticationService.logout(lSession);
            }
        }
    }

    /**
     * Sets log.output.directory as a system property before log4j loads its configuration, so the
     * configuration can refer to the absolute directory.
     */
    private static void configureLog4j(String pLog4jConfigFile, String pOutputDirectory) {
        // Set the log output directory property
        String lLogDirectoryKey = "log.output.directory";
        String lLogDirectoryValue = new File(pOutputDirectory).getAbsolutePath();
        System.setProperty(lLogDirectoryKey, lLogDirectoryValue);

        // Configure log4j
        LoggerContext lLogContext = (LoggerContext) LogManager.getContext(false);
        // An explicit file becomes the configuration location; otherwise reconfigure reloads the
        // default configuration, which can then see the property just set.
        if (pLog4jConfigFile != null) {
            lLogContext.setConfigLocation(new File(pLog4jConfigFile).toURI());
        } else {
            lLogContext.reconfigure();
        }
    }
}
