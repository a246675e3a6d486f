/*
 * Reads a delimited text file and turns it into a Saxon XdmNode with one item element per data row
 * under a root element. convert runs readCsvFile, getHeaders and buildXmlDocument in that order.
 * getHeaders removes the header row from the shared record list, so buildXmlDocument sees only
 * data rows. The field values of each row become child elements named after the headers. Both
 * document builders are created once in the constructor and reused on every call.
 */
package nl.evnofen.exchanger.input.convert;

import com.opencsv.CSVReader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.sf.saxon.s9api.XdmNode;

import nl.evnofen.exchanger.io.DocumentReaderInputStream;
import nl.evnofen.exchanger.io.XdmNodeSerializer;
import nl.evnofen.exchanger.saxon.ProcessorFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Converting CSV to XML.
 * <p>
 */
public class CsvToXmlConverter {

    private static final Logger LOGGER = LogManager.getLogger(CsvToXmlConverter.class);

    /**
     * Passed to CSVReader to split each line into fields.
     */
    private char delimiter;

    private DocumentBuilder javaxDocumentBuilder;
    private net.sf.saxon.s9api.DocumentBuilder saxonDocumentBuilder;

    public CsvToXmlConverter(char delimiter) {
        this.delimiter = delimiter;

        // Used only at the end of buildXmlDocument, to wrap the finished DOM Document as an
        // XdmNode.
        this.saxonDocumentBuilder = ProcessorFactory.getInstance().newDocumentBuilder();

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            javaxDocumentBuilder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            // The checked exception is rethrown unchecked, so a converter is never built without a
            // DOM builder.
            throw new RuntimeException(e);
        }

    }

    public XdmNode convert(String csvFilePath, Charset encoding) {
        List<String[]> records = readCsvFile(csvFilePath, encoding);
        String[] headers = getHeaders(records);
        return buildXmlDocument(headers, records);
    }

    private List<String[]> readCsvFile(String csvFilePath, Charset encoding) {
        List<String[]> records = new ArrayList<>();

        // DocumentReaderInputStream skips a leading byte order mark, so it does not end up in the
        // first header name; closing the CSVReader closes the file stream too.
        try (CSVReader reader = new CSVReader(new InputStreamReader(DocumentReaderInputStream.open(csvFilePath), encoding), delimiter)) {
            records.addAll(reader.readAll());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Read CSV rows:");
            records.forEach(r -> {
                String row = Arrays.asList(r).stream().collect(Collectors.joining(", "));
                LOGGER.debug(row);
            });
        }

        return records;
    }

    private String[] getHeaders(List<String[]> records) {
        // First row contains the headers.
        String[] headers = records.remove(0);
        // replace invalid characters with dash
        IntStream.range(0, headers.length).forEach(i -> headers[i] = headers[i].replaceAll(" |/", "-"));

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Read CSV header:");
            String header = Arrays.asList(headers).stream().collect(Collectors.joining(", "));
            LOGGER.debug(header);
        }

        return headers;
    }

    private XdmNode buildXmlDocument(String[] headers, List<String[]> records) {
        Document document = javaxDocumentBuilder.newDocument();
        Element root = document.createElement("root");

        IntStream.range(0, records.size()).forEach(i -> {
            String[] record = records.get(i);
            Element item = document.createElement("item");

            Element id = document.createElement("id");
            // Rows are numbered from 1 by their position after the header, so the first data row
            // gets an id of 1.
            id.setTextContent(String.valueOf(i + 1));
            item.appendChild(id);

            // Runs over the header count, so a row with fewer fields than headers throws
            // ArrayIndexOutOfBoundsException, and fields beyond the header count are dropped.
            IntStream.range(0, headers.length).forEach(j -> {
                Element element = document.createElement(headers[j]);
                element.setTextContent(record[j]);
                item.appendChild(element);
            });

            root.appendChild(item);
        });

        document.appendChild(root);

        XdmNode node = saxonDocumentBuilder.wrap(document);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(XdmNodeSerializer.toString(node));
        }

        return node;
    }
}
