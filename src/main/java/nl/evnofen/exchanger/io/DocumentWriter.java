/*
 * Writes a node to a file as indented UTF-8 XML. When debug logging is on, it first logs the
 * target path and the serialized content.
 */
package nl.evnofen.exchanger.io;

import java.io.File;
import java.nio.charset.StandardCharsets;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XdmNode;

import nl.evnofen.exchanger.saxon.ProcessorFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Writing XML document to a file.
 * <p>
 */
public class DocumentWriter {

    private static final Logger LOGGER = LogManager.getLogger(DocumentWriter.class);

    private Processor processor;

    public DocumentWriter() {
        this.processor = ProcessorFactory.getInstance();
    }

    public void write(XdmNode node, String outputPath) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("writing to: {}", outputPath);
            LOGGER.debug(XdmNodeSerializer.toString(node));
        }

        Serializer serializer = this.processor.newSerializer(new File(outputPath));
        serializer.setOutputProperty(Serializer.Property.ENCODING, StandardCharsets.UTF_8.name());
        serializer.setOutputProperty(Serializer.Property.INDENT, "yes");
        // The file stream is closed once serializeNode finishes, so no file handle stays open.
        serializer.setCloseOnCompletion(true);

        try {
            serializer.serializeNode(node);
        } catch (SaxonApiException e) {
            throw new RuntimeException(e);
        }

    }

}
