/*
 * Downloads sales invoices from the Moneybird API for every administration the token can reach. It
 * drops invoices that are unsent, sent after today or already synchronized, and writes each
 * administration's remaining invoices to their own JSON file. Before writing, each invoice detail
 * is enriched with the full tax rate and ledger account objects, looked up by id in maps built by
 * getTaxRates and getLedgerAccounts. Callers must call init, setToken and
 * setPreviousSynchronizedInvoices before execute; getInvoiceFiles then returns one absolute path
 * per administration.
 */
package nl.evnofen.dbco.sie.tasks.invoice;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import nl.evnofen.exchanger.logging.ProcessLogManager;
import nl.evnofen.exchanger.logging.ProcessLogger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.http.Header;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.fluent.Request;
import org.apache.http.message.BasicHeader;

public class GetMoneybirdSalesInvoices implements GetSalesInvoicesTask
{
    private static final ProcessLogger PROCESS_LOGGER = ProcessLogManager.getLogger(GetMoneybirdSalesInvoices.class);

    private String iToken;

    /**
     * Created by init and refilled by each execute; getInvoiceFiles copies it into a fresh array.
     */
    private List<String> iInvoiceFiles;
    /**
     * Ids of invoices to leave out, compared against each invoice's id read as a long.
     */
    private List<Long> iPreviousSynchronizedInvoices;

    @Override
    public void setToken(String pToken)
    {
        iToken = pToken;
    }

    @Override
    public void setPreviousSynchronizedInvoices(List<Long> pPreviousSynchronizedInvoices)
    {
        iPreviousSynchronizedInvoices = pPreviousSynchronizedInvoices;
    }

    @Override
    public String[] getInvoiceFiles()
    {
        return iInvoiceFiles.toArray(new String[iInvoiceFiles.size()]);
    }

    @Override
    public String getTaskDescription()
    {
        return "Get Moneybird sales invoices";
    }

    @Override
    public void init()
    {
        iInvoiceFiles = new ArrayList<String>();
    }

    @Override
    public void execute()
    {
        PROCESS_LOGGER.start(getTaskDescription());

        // One header is built once and reused for the administrations, invoices, tax rate and
        // ledger account requests.
        String lBearerToken = "Bearer " + iToken;
        Header lAuthorizationHeader = new BasicHeader("Authorization", lBearerToken);

        try
        {
            InputStream lAdministrationsResponse = Request.Get("https://moneybird.com/api/v2/administrations.json")
                                                          .addHeader(lAuthorizationHeader)
                                                          .execute()
                                                          .returnContent()
                                                          .asStream();

            ObjectMapper lMapper = new ObjectMapper();
            JsonNode lAdministrationsJson = lMapper.readTree(lAdministrationsResponse);

            // The administrations endpoint must return a JSON array. Any other shape aborts before
            // the file list is cleared, so the list from an earlier run stays as it was.
            if(!lAdministrationsJson.isArray())
            {
                throw new RuntimeException("Expected array, received instead: " + lAdministrationsJson.asText());
            }

            // Cleared only after the administrations response is accepted; a failure later on
            // leaves the list holding just the administrations already written.
            iInvoiceFiles.clear();

            for(JsonNode lAdministrationJson : lAdministrationsJson)
            {
                System.out.println(lAdministrationJson.asText());
                String lAdministrationId = lAdministrationJson.get("id").asText();
                String lRequestUrl = String.format("https://moneybird.com/api/v2/%s/sales_invoices.json", lAdministrationId);
                byte[] lInvoicesResponse = Request.Get(lRequestUrl)
                                                  .addHeader(lAuthorizationHeader)
                                                  .execute()
                                                  .returnContent()
                                                  .asBytes();

                // Both lookups are fetched again for each administration, because their URLs are
                // scoped by the administration id.
                Map<String, JsonNode> lTaxRatesMap = getTaxRates(lAuthorizationHeader, lAdministrationId);
                Map<String, JsonNode> lLedgerAccountsMap = getLedgerAccounts(lAuthorizationHeader, lAdministrationId);

                SimpleDateFormat lSentAtDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                // Midnight at the start of today. Parsed sent_at values also fall at midnight, so
                // an invoice sent today equals lNow, is not after it and is kept, while one sent
                // tomorrow is skipped.
                Date lNow  = DateUtils.truncate(new Date(), Calendar.DAY_OF_MONTH);

                JsonNode lJsonNode = lMapper.readTree(lInvoicesResponse);

                Iterator<JsonNode> lElements = lJsonNode.elements();

                while(lElements.hasNext())
                {
                    JsonNode lElement = lElements.next();

                    JsonNode lSentAt = lElement.get("sent_at");

                    // A JSON null sent_at means the invoice is unsent and it is skipped; the null
                    // check runs first, so parse never sees that value.
                    boolean lSkipSync = lSentAt.isNull() ||
                                        lSentAtDateFormat.parse(lSentAt.asText()).after(lNow);

                    if(lSkipSync ||
                       iPreviousSynchronizedInvoices.contains(lElement.get("id").asLong()))
                    {
                        // Removing through the iterator deletes the invoice from the parsed tree
                        // itself, so the file written below holds only invoices to synchronize.
                        lElements.remove();

                        continue;
                    }

                    ArrayNode lInvoiceDetails = (ArrayNode)lElement.get("details");

                    // Each detail gets two extra fields, tax_rate and ledger_account, holding the
                    // matching lookup object; the details are changed in place inside lJsonNode.
                    for(JsonNode lInvoiceDetail : lInvoiceDetails)
                    {
                        String lTaxRateId = lInvoiceDetail.get("tax_rate_id").asText();
                        ((ObjectNode)lInvoiceDetail).set("tax_rate", lTaxRatesMap.get(lTaxRateId));

                        String lLedgerAccountId = lInvoiceDetail.get("ledger_account_id").asText();
                        ((ObjectNode)lInvoiceDetail).set("ledger_account", lLedgerAccountsMap.get(lLedgerAccountId));
                    }
                }

                // Re-serializes the filtered, enriched tree in place of the raw response bytes.
                lInvoicesResponse = lMapper.writeValueAsBytes(lJsonNode);

                // One file per administration id under input/moneybird, relative to the working
                // directory; for example, id 42 gives moneybird-42.json. A later run overwrites
                // it, and FileUtils creates any missing parent directories.
                File lFile = new File(String.format("input/moneybird/moneybird-%s.json", lAdministrationId));
                FileUtils.writeByteArrayToFile(lFile, lInvoicesResponse);
                iInvoiceFiles.add(lFile.getAbsolutePath());
            }
        }
        catch(IOException | ParseException e)
        {
            // Network, JSON and date parse failures all surface as an unchecked exception and stop
            // the loop, so later administrations are not processed.
            throw new RuntimeException(e);
        }

        PROCESS_LOGGER.complete(getTaskDescription());
    }

    @Override
    public void parseCommandline(String[] args)
    {
        throw new UnsupportedOperationException("Method parseCommandline not supported");
    }

    /**
     * Fetches every tax rate of one administration and indexes it by its id as text, matching how
     * details look them up; when ids repeat, the last entry wins.
     */
    private Map<String, JsonNode> getTaxRates(Header lAuthorizationHeader, String lAdministrationId) throws ClientProtocolException, IOException
    {
        String lRequestUrl = String.format("https://moneybird.com/api/v2/%s/tax_rates.json", lAdministrationId);
        InputStream lTaxRatesResponse = Request.Get(lRequestUrl)
                                               .addHeader(lAuthorizationHeader)
                                               .execute()
                                               .returnContent()
                                               .asStream();

        Map<String, JsonNode> lTaxRatesMap = new HashMap<String, JsonNode>();

        Iterator<JsonNode> lTaxRateElements = new ObjectMapper().readTree(lTaxRatesResponse).elements();

        while(lTaxRateElements.hasNext())
        {
            JsonNode lTaxRateElement = lTaxRateElements.next();
            lTaxRatesMap.put(lTaxRateElement.get("id").asText(), lTaxRateElement);
        }

        return lTaxRatesMap;
    }

    /**
     * Follows the same pattern as getTaxRates, applied to the administration's ledger accounts.
     */
    private Map<String, JsonNode> getLedgerAccounts(Header lAuthorizationHeader, String lAdministrationId) throws ClientProtocolException, IOException
    {
        String lRequestUrl = String.format("https://moneybird.com/api/v2/%s/ledger_accounts.json", lAdministrationId);
        InputStream lLedgerAccountResponse = Request.Get(lRequestUrl)
                                                    .addHeader(lAuthorizationHeader)
                                                    .execute()
                                                    .returnContent()
                                                    .asStream();

        Map<String, JsonNode> lLedgerAccountsMap = new HashMap<String, JsonNode>();

        Iterator<JsonNode> lLedgerAccountElements = new ObjectMapper().readTree(lLedgerAccountResponse).elements();

        while(lLedgerAccountElements.hasNext())
        {
            JsonNode lLedgerAccountElement = lLedgerAccountElements.next();
            lLedgerAccountsMap.put(lLedgerAccountElement.get("id").asText(), lLedgerAccountElement);
        }

        return lLedgerAccountsMap;
    }

}
