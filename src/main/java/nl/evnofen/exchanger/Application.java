/*
 * Runs the exchange as one batch: parseCommandline loads the config file into iConfiguration, the
 * only state the methods share, so it must run before execute. execute turns each input file into
 * an XDM tree with read, validates it when a schema is set, maps it and hands the result to post.
 * post sends each message and writes request and response to the work directory. Failures are
 * rethrown unchecked and end the run.
 */
package nl.evnofen.exchanger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;

import nl.evnofen.exchanger.cmd.Flags;
import nl.evnofen.exchanger.input.DocumentValidator;
import nl.evnofen.exchanger.input.InputFilePathExtractor;
import nl.evnofen.exchanger.input.convert.CsvToXmlConverter;
import nl.evnofen.exchanger.io.DocumentReader;
import nl.evnofen.exchanger.io.DocumentReaderInputStream;
import nl.evnofen.exchanger.io.DocumentStyler;
import nl.evnofen.exchanger.io.DocumentWriter;
import nl.evnofen.exchanger.io.XdmNodeSerializer;
import nl.evnofen.exchanger.logging.ProcessLogManager;
import nl.evnofen.exchanger.logging.ProcessLogger;
import nl.evnofen.exchanger.saxon.ProcessorFactory;
import nl.evnofen.exchanger.task.AbstractTask;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.builder.fluent.Configurations;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.io.IOUtils;
import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;

/**
 * Entry point for the data exchanger. Each input file is read into XML, validated when
 * input.schema is set, mapped with the input.mapping style sheet, and every message of the mapped
 * document is posted to api.url. The message body is written to the work directory as
 * "name.xml" and the response as "response-name.xml".
 */
public class Application extends AbstractTask {

    private static final ProcessLogger PROCESS_LOGGER = ProcessLogManager.getLogger(Application.class);

    private Configuration iConfiguration;

    public static void main(String[] args) {
        initLog();
        cTask = new Application();
        cTask.init();
        cTask.parseCommandline(args);
        cTask.execute();
    }

    @Override
    public String getTaskDescription() {
        return "Data exchanger";
    }

    @Override
    public void parseCommandline(String[] args) {
        // The parent parses the arguments into iCmd, so it must run before the config option is
        // read from it.
        super.parseCommandline(args);

        try {
            iConfiguration = new Configurations().properties(new File(iCmd.getOptionValue(Flags.CONFIG)));
        } catch (ConfigurationException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void execute() {
        PROCESS_LOGGER.start(getTaskDescription());

        String lSchema = iConfiguration.getString("input.schema");
        String lMapping = iConfiguration.getString("input.mapping");

        // Each file is read, validated, mapped and posted before the next is opened, so a failure
        // in a later file leaves the earlier files' messages sent.
        for (String lInputFile : InputFilePathExtractor.extract(iConfiguration)) {
            XdmNode lDocument = read(lInputFile);
            if (lSchema != null) {
                new DocumentValidator(lSchema).validate(lDocument);
            }
            post(new DocumentStyler().transform(lDocument, lMapping));
        }

        PROCESS_LOGGER.complete(getTaskDescription());
    }

    /////
    // Private
    /////

    private XdmNode read(String pInputFile) {
        // The extension is the text after the last dot, lower-cased: "in.CSV" gives "csv". A name
        // without a dot gives lastIndexOf -1, so the whole name is taken and the file is read as
        // XML.
        String lExtension = pInputFile.substring(pInputFile.lastIndexOf('.') + 1).toLowerCase();

        if (lExtension.equals("csv")) {
            // Only the first character of input.delimiter counts, with a comma when the key is
            // absent.
            char lDelimiter = iConfiguration.getString("input.delimiter", ",").charAt(0);
            return new CsvToXmlConverter(lDelimiter).convert(pInputFile, StandardCharsets.UTF_8);
        }
        if (lExtension.equals("json")) {
            return jsonToXml(pInputFile);
        }
        return new DocumentReader().read(pInputFile, StandardCharsets.UTF_8);
    }

    private XdmNode jsonToXml(String pInputFile) {
        // The whole file is bound as a string to $json; json-to-xml returns a document of map,
        // array, string and number elements in the XPath functions namespace, which the mapping
        // must match.
        try (InputStream lInputStream = DocumentReaderInputStream.open(pInputFile)) {
            XPathCompiler lCompiler = ProcessorFactory.getInstance().newXPathCompiler();
            QName lJson = new QName("json");
            // The variable has to be declared before compile, or the reference to $json is a
            // static error.
            lCompiler.declareVariable(lJson);
            XPathSelector lSelector = lCompiler.compile("json-to-xml($json)").load();
            lSelector.setVariable(lJson, new XdmAtomicValue(IOUtils.toString(lInputStream, StandardCharsets.UTF_8)));

            return (XdmNode) lSelector.evaluateSingle();
        } catch (IOException | SaxonApiException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Each child element of the mapped root is a message: its name attribute names the files, its
     * first child element is the body that is posted.
     */
    private void post(XdmNode pMapped) {
        String lApiUrl = iConfiguration.getString("api.url");
        DocumentReader lReader = new DocumentReader();
        DocumentWriter lWriter = new DocumentWriter();
        XPathCompiler lCompiler = ProcessorFactory.getInstance().newXPathCompiler();

        try {
            for (XdmItem lItem : lCompiler.evaluate("/*/*", pMapped)) {
                XdmNode lMessage = (XdmNode) lItem;
                String lName = lMessage.getAttributeValue(new QName("name"));
                XdmNode lBody = (XdmNode) lCompiler.evaluateSingle("*[1]", lMessage);
                PROCESS_LOGGER.start("Post " + lName);

                // The body is written before the post, so it is on disk even when the request
                // fails.
                lWriter.write(lBody, new File(getWorkDirectory(), lName + ".xml").getPath());

                ByteArrayOutputStream lResponse = new ByteArrayOutputStream();
                // The response is kept as raw bytes for DocumentReader to parse, so its XML
                // declaration, not UTF-8, decides how it is decoded.
                lResponse.writeBytes(
                        Request
                        .Post(lApiUrl)
                        .bodyString(XdmNodeSerializer.toString(lBody), ContentType.create("text/xml", StandardCharsets.UTF_8))
                        .execute()
                        .returnContent()
                        .asBytes());

                lWriter.write(lReader.read(lResponse), new File(getWorkDirectory(), "response-" + lName + ".xml").getPath());
                PROCESS_LOGGER.complete("Post " + lName);
            }
        } catch (IOException | SaxonApiException e) {
            throw new RuntimeException(e);
        }
    }
}
