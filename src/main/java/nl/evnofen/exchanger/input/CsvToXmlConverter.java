/*
 * Turns a delimited text file into an XML tree. The first row supplies element names and each
 * later row becomes an item. Rows are read whole into memory. The header row is removed and
 * adjusted, then a DOM document is built and wrapped as a Saxon node. An instance keeps its
 * delimiter and both builders, so it can convert several files.
 */
package nl.evnofen.exchanger.input;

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

public class CsvToXmlConverter {

	private static final Logger LOGGER = LogManager.getLogger(CsvToXmlConverter.class);

	/////
	// Instance
	/////

	private char delimiter;
	private DocumentBuilder javaxDocumentBuilder;
	/**
	 * Wraps the finished DOM rather than parsing text, so the result shares the DOM tree.
	 */
	private net.sf.saxon.s9api.DocumentBuilder saxonDocumentBuilder;

	/////
	// Constructors
	/////

	public CsvToXmlConverter(char pDelimiter) {
		delimiter = pDelimiter;
		saxonDocumentBuilder = ProcessorFactory.getInstance().newDocumentBuilder();
		DocumentBuilderFactory lFactory = DocumentBuilderFactory.newInstance();

		try {
			javaxDocumentBuilder = lFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		}
	}

	/////
	// Public
	/////

	public XdmNode convert(String pCsvFilePath, Charset pEncoding) {
		// readCsvFile must return a mutable list because getHeaders removes the header row from
		// it.
		List<String[]> lRecords = readCsvFile(pCsvFilePath, pEncoding);
		String[] lHeaders = getHeaders(lRecords);
		return buildXmlDocument(lHeaders, lRecords);
	}

	/////
	// Private
	/////

	private List<String[]> readCsvFile(String pCsvFilePath, Charset pEncoding) {
		List<String[]> lRecords = new ArrayList<>();

		try (CSVReader lReader = new CSVReader(
				new InputStreamReader(
						DocumentReaderInputStream.open(pCsvFilePath),
						pEncoding),
				delimiter)) {
			// readAll loads every row at once; rows keep their own field counts.
			lRecords.addAll(lReader.readAll());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		// Show all records if debugging is enabled
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Read CSV rows:");

			lRecords.forEach(r -> {
				String lRow = Arrays.asList(r).stream().collect(Collectors.joining(", "));

				LOGGER.debug(lRow);
			});
		}

		return lRecords;
	}

	/**
	 * An empty file has no first record, and remove(0) then throws IndexOutOfBoundsException.
	 */
	private String[] getHeaders(List<String[]> pRecords) {
		// Pop the first record, which contains the headers
		String[] lHeaders = pRecords.remove(0);

		// Replace spaces and slashes with hyphens so the headers can be used as element names
		IntStream.range(0, lHeaders.length).forEach(i -> {
			// A header such as "Unit Price/EUR" becomes "Unit-Price-EUR"; other characters that
			// XML names reject are left as they are.
			lHeaders[i] = lHeaders[i].replaceAll(" |/", "-");
		});

		// Show all headers if debugging is enabled
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Read CSV header:");

			String lHeader = Arrays.asList(lHeaders).stream().collect(Collectors.joining(", "));

			LOGGER.debug(lHeader);
		}

		return lHeaders;
	}

	private XdmNode buildXmlDocument(String[] pHeaders, List<String[]> pRecords) {
		Document lDocument = javaxDocumentBuilder.newDocument();
		Element lRoot = lDocument.createElement("root");

		// The index drives the id, so the first data row gets id 1.
		IntStream.range(0, pRecords.size()).forEach(i -> {
			String[] lRecord = pRecords.get(i);
			Element lItem = lDocument.createElement("item");

			// The id comes before the columns; a column whose header is "id" adds a second id
			// element.
			Element lId = lDocument.createElement("id");
			lId.setTextContent(String.valueOf(i + 1));
			lItem.appendChild(lId);

			// A row with fewer fields than headers throws ArrayIndexOutOfBoundsException, and
			// extra fields are ignored; with header "Unit-Price-EUR" and value 12.50 the item
			// holds id 1 and then Unit-Price-EUR 12.50.
			IntStream.range(0, pHeaders.length).forEach(j -> {
				// Throws a DOMException when a header is still not a valid element name, for
				// example an empty one.
				Element lElement = lDocument.createElement(pHeaders[j]);
				lElement.setTextContent(lRecord[j]);
				lItem.appendChild(lElement);
			});

			lRoot.appendChild(lItem);
		});

		// The root is attached only after all items are added, and a file with only a header
		// yields an empty root.
		lDocument.appendChild(lRoot);

		XdmNode lOutputDocument = saxonDocumentBuilder.wrap(lDocument);

		if (LOGGER.isDebugEnabled()) {
			// Serialized only when debug is on, because it prints the whole document.
			LOGGER.debug(XdmNodeSerializer.toString(lOutputDocument));
		}

		return lOutputDocument;
	}
}
