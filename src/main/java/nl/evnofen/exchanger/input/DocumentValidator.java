/*
 * Checks Saxon documents against an XML Schema. The schema is compiled once in the constructor.
 * Each validate call serializes the node to bytes and runs the JAXP validator over them. The error
 * handler sets a shared flag, and validate throws afterward if any error or fatal error was
 * reported, while warnings are only logged. The flag and validator belong to the instance, so
 * calls on one instance must not overlap.
 */
package nl.evnofen.exchanger.input;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XdmNode;

import nl.evnofen.exchanger.saxon.ProcessorFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class DocumentValidator {

	private static final Logger LOGGER = LogManager.getLogger(DocumentValidator.class);

	/////
	// Instance
	/////

	private boolean errors;
	/**
	 * Compiled from the schema once and reset before each use.
	 */
	private Validator validator;

	/////
	// Constructors
	/////

	public DocumentValidator(String pSchemaPath) {
		SchemaFactory lFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		Schema lSchema;

		try {
			// A missing or invalid schema fails at construction, not at validation.
			lSchema = lFactory.newSchema(new File(pSchemaPath));
		} catch (SAXException e) {
			throw new RuntimeException(e);
		}

		validator = lSchema.newValidator();
		// The handler methods log without rethrowing, so validation continues and every problem is
		// reported; line and column refer to the serialized text.
		validator.setErrorHandler(new ErrorHandler() {
			@Override
			public void warning(SAXParseException pException) throws SAXException {
				LOGGER.warn(
						String.format(
								"WARNING at line %d, column %d",
								pException.getLineNumber(),
								pException.getColumnNumber()),
						pException);
			}

			@Override
			public void error(SAXParseException pException) throws SAXException {
				// Read by validate once the validator returns.
				errors = true;

				LOGGER.error(
						String.format(
								"ERROR at line %d, column %d",
								pException.getLineNumber(),
								pException.getColumnNumber()),
						pException);
			}

			@Override
			public void fatalError(SAXParseException pException) throws SAXException {
				errors = true;

				LOGGER.fatal(
						String.format(
								"FATAL ERROR at line %d, column %d",
								pException.getLineNumber(),
								pException.getColumnNumber()),
						pException);
			}
		});
	}

	/////
	// Public
	/////

	public void validate(XdmNode pDocument) {
		// Cleared so errors from an earlier document do not fail this one.
		errors = false;

		// Serialize the node
		ByteArrayOutputStream lOut = new ByteArrayOutputStream();
		Processor lProcessor = ProcessorFactory.getInstance();
		Serializer lSerializer = lProcessor.newSerializer(lOut);
		// Closing a ByteArrayOutputStream has no effect, so toByteArray still works below.
		lSerializer.setCloseOnCompletion(true);

		try {
			lSerializer.serializeNode(pDocument);
		} catch (SaxonApiException e1) {
			throw new RuntimeException(e1);
		}

		// Validate the document
		validator.reset();

		try {
			// Validates the serialized bytes, because the validator takes a JAXP Source, not a
			// Saxon node.
			validator.validate(new StreamSource(new ByteArrayInputStream(lOut.toByteArray())));
		} catch (IOException | SAXException e) {
			throw new RuntimeException(e);
		}

		// Throw an exception if any errors were encountered
		if (errors) {
			// Thrown only after every error has been logged, so the log shows all of them.
			throw new RuntimeException("Encountered errors while validating the document");
		}
	}
}
