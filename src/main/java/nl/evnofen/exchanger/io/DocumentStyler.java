/*
 * Applies an XSLT stylesheet file to a node and returns the result as a new node. The stylesheet
 * is compiled again on each call. The result is serialized to bytes and then parsed back with the
 * builder, so the returned node is a fresh document in the tree model set by the TreeModel
 * constructor.
 */
package nl.evnofen.exchanger.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.om.TreeModel;
import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XsltCompiler;
import net.sf.saxon.s9api.XsltExecutable;
import net.sf.saxon.s9api.XsltTransformer;

import nl.evnofen.exchanger.saxon.ProcessorFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Styles an XML document with a XSLT style sheet.
 * <p>
 */
public class DocumentStyler {

    private static final Logger LOGGER = LogManager.getLogger(DocumentStyler.class);

    private Processor processor;
    private XsltCompiler compiler;
    private DocumentBuilder builder;

    public DocumentStyler() {
        this.processor = ProcessorFactory.getInstance();
        this.compiler = processor.newXsltCompiler();
        this.builder = processor.newDocumentBuilder();
    }

    public DocumentStyler(TreeModel pModel) {
        this();
        builder.setTreeModel(pModel);
    }

    public XdmNode transform(XdmNode input, String stylesheetPath) {
        XsltExecutable executor;

        try {
            // The path goes through File, so a relative path resolves against the working
            // directory.
            executor = compiler.compile(new StreamSource(new File(stylesheetPath)));
        } catch (SaxonApiException e) {
            throw new RuntimeException(e);
        }

        XsltTransformer transformer = executor.load();
        transformer.setInitialContextNode(input);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Output goes to bytes in memory, not straight to a tree.
        transformer.setDestination(processor.newSerializer(out));

        try {
            transformer.transform();
            // The reparse succeeds only if the stylesheet produced a well-formed XML document;
            // plain text output fails here as a SaxonApiException.
            return this.builder.build(new StreamSource(new ByteArrayInputStream(out.toByteArray())));
        } catch (SaxonApiException e) {
            throw new RuntimeException(e);
        }

    }

}
