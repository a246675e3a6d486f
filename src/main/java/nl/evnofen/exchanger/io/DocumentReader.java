/*
 * Parses XML into Saxon XdmNodes, either from a file path decoded with a caller-chosen charset or
 * from in-memory bytes whose encoding is detected. Both public read methods hand a Reader to the
 * private read(Reader), which builds the node with the shared builder, closes the reader and logs
 * the result at debug level. The TreeModel constructor sets the tree model that every later build
 * uses.
 */
package nl.evnofen.exchanger.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.om.TreeModel;
import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmNode;

import nl.evnofen.exchanger.saxon.ProcessorFactory;

import org.apache.commons.io.input.XmlStreamReader;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DocumentReader {

    private static final Logger LOGGER = LogManager.getLogger(DocumentReader.class);

    private Processor processor;
    private DocumentBuilder builder;

    public DocumentReader() {
        this.processor = ProcessorFactory.getInstance();
        this.builder = processor.newDocumentBuilder();
    }

    public DocumentReader(TreeModel model) {
        // Runs the default constructor first so the builder exists before its tree model is set.
        this();
        builder.setTreeModel(model);
    }

    public XdmNode read(String path, Charset encoding) {
        // A leading byte order mark is skipped by DocumentReaderInputStream, so only the given
        // encoding is used to decode.
        return read(new InputStreamReader(DocumentReaderInputStream.open(path),
                encoding));
    }

    public XdmNode read(ByteArrayOutputStream out) {
        // The bytes are decoded in the document's own encoding (byte order mark or XML
        // declaration, UTF-8 when neither is there).
        try {
            return read(XmlStreamReader.builder().setByteArray(out.toByteArray()).get());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private XdmNode read(Reader reader) {
        XdmNode node;

        try {
            node = builder.build(new StreamSource(reader));

        } catch (SaxonApiException e) {
            throw new RuntimeException(e);
        } finally {
            // The reader is closed even when parsing fails; if closing also fails, that exception
            // replaces the parse error.
            try {
                reader.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("read input:");
            LOGGER.debug(XdmNodeSerializer.toString(node));
        }

        return node;
    }

}
