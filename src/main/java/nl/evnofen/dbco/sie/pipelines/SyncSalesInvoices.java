/*
 * Runs one source-to-Twinfield invoice sync as an exchange task. It reads the ids already
 * synchronized for the source and passes them to the fetch task. It builds a data-exchanger
 * configuration from the fetched files, runs the exchanger, and then scans the response files to
 * record which invoices succeeded. The setters choose source, target, fetch task and cluster, and
 * init must run before execute because it creates the DAO from db.config. The source name is used
 * as given for the database, and lower-cased for property keys and the output subdirectory.
 */
package nl.evnofen.dbco.sie.pipelines;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmNode;

import nl.evnofen.dbco.sie.db.InvoiceDao;
import nl.evnofen.dbco.sie.tasks.CreateDataExchangerConfiguration;
import nl.evnofen.dbco.sie.tasks.RunDataExchanger;
import nl.evnofen.dbco.sie.tasks.invoice.GetSalesInvoicesTask;
import nl.evnofen.exchanger.io.DocumentReader;
import nl.evnofen.exchanger.logging.ProcessLogManager;
import nl.evnofen.exchanger.logging.ProcessLogger;
import nl.evnofen.exchanger.saxon.ProcessorFactory;
import nl.evnofen.exchanger.task.ExchangeTask;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.PrefixFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

public class SyncSalesInvoices implements ExchangeTask {
    private static final ProcessLogger PROCESS_LOGGER = ProcessLogManager.getLogger(SyncSalesInvoices.class);
    private PropertiesConfiguration iConfiguration;
    private InvoiceDao iInvoiceDao;

    private GetSalesInvoicesTask iGetSalesInvoices;
    private String iSyncFrom;
    private String iSyncTo;
    private String iTwinfieldCluster;

    public SyncSalesInvoices(PropertiesConfiguration pConfiguration) {
        iConfiguration = pConfiguration;
    }

    public void setGetSalesInvoicesTask(GetSalesInvoicesTask pGetSalesInvoices) {
        iGetSalesInvoices = pGetSalesInvoices;
    }

    public void setSyncFrom(String pSyncFrom) {
        iSyncFrom = pSyncFrom;
    }

    public void setSyncTo(String pSyncTo) {
        iSyncTo = pSyncTo;
    }

    public void setTwinfieldCluster(String pTwinfieldCluster) {
        iTwinfieldCluster = pTwinfieldCluster;
    }

    @Override
    public String getTaskDescription() {
        // For example, the result is "Synchronize Moneybird sales invoices to Twinfield". It marks
        // both the start and the end of the run in the process log.
        return String.format("Synchronize %s sales invoices to %s", iSyncFrom, iSyncTo);
    }

    @Override
    public void parseCommandline(String[] args) {
        // This task is set up through its constructor and setters, so this call always throws.
        throw new UnsupportedOperationException("Method parseCommandline not supported");
    }

    @Override
    public void init() {
        iInvoiceDao = new InvoiceDao(iConfiguration.getString("db.config"));
    }

    @Override
    public void execute() {
        PROCESS_LOGGER.start(getTaskDescription());
        // For example, Moneybird becomes moneybird, which selects the keys moneybird.token and
        // moneybird.mapping and the subdirectory <output>/moneybird.
        String lSyncFrom = iSyncFrom.toLowerCase();
        // The same directory is scanned for response files after the exchanger has run.
        String lOutputDirectory = iConfiguration.getString("log.output.directory");

        List<Long> lPreviousSynchronizedInvoices = iInvoiceDao.getInvoices(iSyncFrom);

        iGetSalesInvoices.init();
        iGetSalesInvoices.setToken(iConfiguration.getString(lSyncFrom + ".token"));
        iGetSalesInvoices.setPreviousSynchronizedInvoices(lPreviousSynchronizedInvoices);
        // The fetch task must finish before getInvoiceFiles is read below.
        iGetSalesInvoices.execute();

        CreateDataExchangerConfiguration lCreateConfiguration = new CreateDataExchangerConfiguration();
        lCreateConfiguration.init();
        lCreateConfiguration.setConfiguration(iConfiguration);
        lCreateConfiguration.setConfigDirectory(String.format("%s/%s", lOutputDirectory, lSyncFrom));
        lCreateConfiguration.setMappingFile(iConfiguration.getString(lSyncFrom + ".mapping"));
        lCreateConfiguration.setTwinfieldCluster(iTwinfieldCluster);
        lCreateConfiguration.setInputFiles(iGetSalesInvoices.getInvoiceFiles());
        lCreateConfiguration.execute();

        RunDataExchanger lRunDataExchanger = new RunDataExchanger();
        lRunDataExchanger.init();
        // This uses the file that lCreateConfiguration wrote, so the configuration step has to
        // finish first.
        lRunDataExchanger.setConfigurationFile(lCreateConfiguration.getConfigurationFile());
        lRunDataExchanger.execute();

        // Runs only when all earlier steps succeeded; an exception above leaves the table
        // unchanged for this run.
        updateSynchronizedInvoices(lOutputDirectory);

        PROCESS_LOGGER.complete(getTaskDescription());
    }

    private void updateSynchronizedInvoices(String pOutputDirectory) {
        DocumentReader lReader = new DocumentReader();
        XPathCompiler lXPathCompiler = ProcessorFactory.getInstance().newXPathCompiler();
        XPathSelector lXPathSelector;
        try {
            // Compiled once and reused for every response by resetting the context item.
            // evaluateSingle takes the first result attribute of any salesinvoice element, and the
            // value "1" counts as success.
            lXPathSelector = lXPathCompiler.compile("//salesinvoice/@result").load();
        } catch (SaxonApiException e) {
            throw new RuntimeException(e);
        }

        List<Long> lSynchronizedInvoiceIds = new ArrayList<>();
        // With a false file filter and a true directory filter, listFilesAndDirs gives a directory
        // plus all directories below it. The second step repeats this for each one, so a directory
        // can be visited more than once. Only files that start with response- and sit directly in
        // a visited directory are read. Each directory's files are handled before the next is
        // listed, so a response moved on an earlier visit is not found again.
        FileUtils.listFilesAndDirs(new File(pOutputDirectory), FalseFileFilter.INSTANCE, TrueFileFilter.INSTANCE).stream()
            .map(lDir -> FileUtils.listFilesAndDirs(lDir, FalseFileFilter.INSTANCE, TrueFileFilter.INSTANCE)).flatMap(c -> c.stream())
            .map(lDir -> FileUtils.listFiles(lDir, new PrefixFileFilter("response-"), FalseFileFilter.INSTANCE)).flatMap(c -> c.stream())
            .forEach(lResponse -> {
                XdmNode lNode = lReader.read(lResponse.getAbsolutePath(), StandardCharsets.UTF_8);
                boolean lSuccessfullySynchronized;
                try {
                    lXPathSelector.setContextItem(lNode);
                    String lValue = lXPathSelector.evaluateSingle().getStringValue();

                    lSuccessfullySynchronized = lValue.equals("1");
                }catch(SaxonApiException saxonException) {
                    throw new RuntimeException(saxonException);
                }

                if (lSuccessfullySynchronized) {
                    // The id is the last underscore-separated part of the name without its
                    // extension. For example, response-x_1234.xml gives response-x_1234, then
                    // 1234. A non-numeric tail throws NumberFormatException and stops the scan.
                    String lResponseFileName = FilenameUtils.removeExtension(lResponse.getName());
                    String[] lFileNamePieces = lResponseFileName.split("_");
                    Long lInvoiceId = Long.valueOf(lFileNamePieces[lFileNamePieces.length - 1]);
                    lSynchronizedInvoiceIds.add(lInvoiceId);
                }

                try {
                    // Every response is moved whatever its result, so later scans do not see it
                    // again. The target is the absolute path with "output" replaced by
                    // "responses". For example, /work/output/moneybird/response-x_1.xml goes to
                    // /work/responses/moneybird/response-x_1.xml. A response of an earlier run
                    // for the same invoice is replaced.
                    File lTarget = new File(lResponse.getAbsolutePath().replace("output", "responses"));
                    FileUtils.deleteQuietly(lTarget);
                    FileUtils.moveFile(lResponse, lTarget);
                } catch (IOException ioException) {
                    throw new RuntimeException(ioException);
                }
            });

        // Successful ids are stored under the source name as given, in one call after the scan. An
        // exception on any file ends the scan first, so no id from this run is recorded.
        iInvoiceDao.insertInvoices(iSyncFrom, lSynchronizedInvoiceIds);
    }

}
