/*
 * Downloads all invoices from the TimeChimp API with a bearer token. It removes those without a
 * date, dated after the start of today or already synchronized, and writes the rest to a single
 * JSON file. init must run before execute to create the file list, and the token and previously
 * synchronized ids must be set first. Afterwards, getInvoiceFiles returns that file's absolute
 * path as its only entry.
 */
package nl.evnofen.dbco.sie.tasks.invoice;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import nl.evnofen.exchanger.logging.ProcessLogManager;
import nl.evnofen.exchanger.logging.ProcessLogger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.http.Header;
import org.apache.http.client.fluent.Request;
import org.apache.http.message.BasicHeader;

public class GetTimeChimpSalesInvoices implements GetSalesInvoicesTask
{
    private static final ProcessLogger PROCESS_LOGGER = ProcessLogManager.getLogger(GetTimeChimpSalesInvoices.class);

    /**
     * Created by init; it holds at most one path after execute.
     */
    private List<String> iInvoiceFiles;
    private List<Long> iPreviousSynchronizedInvoices;
    private String iToken;

    public void setToken(String pToken)
    {
        iToken = pToken;
    }

    public void setPreviousSynchronizedInvoices(List<Long> pPreviousSynchronizedInvoices)
    {
        iPreviousSynchronizedInvoices = pPreviousSynchronizedInvoices;
    }

    public String[] getInvoiceFiles()
    {
        return iInvoiceFiles.toArray(new String[iInvoiceFiles.size()]);
    }

    @Override
    public String getTaskDescription()
    {
        return "Get TimeChimp sales invoices";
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

        String lBearerToken = "Bearer " + iToken;
        Header lAuthorizationHeader = new BasicHeader("Authorization", lBearerToken);

        try
        {
            byte[] lInvoicesResponse = Request.Get("https://api.timechimp.com/v1/invoices")
                                              .addHeader(lAuthorizationHeader)
                                              .execute()
                                              .returnContent()
                                              .asBytes();

            ObjectMapper lMapper = new ObjectMapper();
            ObjectReader lReader = lMapper.reader();
            JsonNode lJsonNode = lReader.readTree(new ByteArrayInputStream(lInvoicesResponse));

            SimpleDateFormat lDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            // Start of today. The date field carries a time, so an invoice dated today at 00:00:00
            // is kept, but one dated today at 09:30:00 is after lNow and is skipped; only invoices
            // from earlier days are fully kept.
            Date lNow  = DateUtils.truncate(new Date(), Calendar.DAY_OF_MONTH);

            Iterator<JsonNode> lElements = lJsonNode.elements();

            while(lElements.hasNext())
            {
                JsonNode lElement = lElements.next();

                JsonNode lDate = lElement.get("date");

                boolean lSkipSync = lDate.isNull() ||
                                    lDateFormat.parse(lDate.asText()).after(lNow);

                // Removal through the iterator changes lJsonNode itself, so the serialized output
                // omits these invoices.
                if(lSkipSync ||
                   iPreviousSynchronizedInvoices.contains(lElement.get("id").asLong()))
                {
                    lElements.remove();

                    continue;
                }
            }

            ObjectWriter lWriter = lMapper.writer();
            lInvoicesResponse = lWriter.writeValueAsBytes(lJsonNode);

            // A fixed path relative to the working directory that each run overwrites; FileUtils
            // creates missing parent directories.
            File lFile = new File("input/timechimp/timechimp.json");
            FileUtils.writeByteArrayToFile(lFile, lInvoicesResponse);

            // Cleared only after the file is written, so a failure earlier on leaves the previous
            // run's path in place.
            iInvoiceFiles.clear();
            iInvoiceFiles.add(lFile.getAbsolutePath());
        }
        catch(IOException | ParseException e)
        {
            // Checked failures become unchecked, and the completion log line is skipped.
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
