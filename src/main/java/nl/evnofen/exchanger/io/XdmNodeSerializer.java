/*
 * Renders a node as an indented UTF-8 XML string; the reader, styler, writer and CSV converter
 * call it only for debug logging. A single processor from ProcessorFactory is shared by all calls.
 */
package nl.evnofen.exchanger.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XdmNode;

import nl.evnofen.exchanger.saxon.ProcessorFactory;

/**
 * Serializes XDM Nodes to XML strings.
 * <p>
 */
public class XdmNodeSerializer {

    private static final Processor processor = ProcessorFactory.getInstance();

    private XdmNodeSerializer() {}

    public static String toString(XdmNode node) {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Serializer serializer = processor.newSerializer(out);
            serializer.setOutputProperty(Serializer.Property.ENCODING,
                    StandardCharsets.UTF_8.name());
            serializer.setOutputProperty(Serializer.Property.INDENT, "yes");
            serializer.setCloseOnCompletion(true);
            serializer.serializeNode(node);
            // The bytes are decoded with the same UTF-8 charset set as the output encoding, so
            // non-ASCII characters survive the round trip.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException | SaxonApiException e) {
            throw new RuntimeException(e);
        }
    }

}
