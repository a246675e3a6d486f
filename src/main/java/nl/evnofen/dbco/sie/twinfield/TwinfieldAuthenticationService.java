/*
 * Logs in to a remote SOAP session service and later ends that session. login posts a Logon
 * envelope to a fixed login host, parses the reply with Saxon, stores the whole reply in a session
 * file, and pulls out the cluster host and the session ID. It returns both in a TwinfieldSession.
 * logout needs that session: it posts an Abandon envelope, with the ID in the SOAP header, to the
 * returned cluster, then deletes the session file. The file is the state the two methods share.
 */
package nl.evnofen.dbco.sie.twinfield;

import com.jamesmurty.utils.XMLBuilder2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XdmNode;

import nl.evnofen.exchanger.io.DocumentWriter;
import nl.evnofen.exchanger.logging.ProcessLogManager;
import nl.evnofen.exchanger.logging.ProcessLogger;

import org.apache.commons.io.FileUtils;
import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TwinfieldAuthenticationService {

	/**
	 * Brackets login with start and complete; when an exception escapes login, complete is never
	 * reached.
	 */
	private static final ProcessLogger PROCESS_LOGGER =
			ProcessLogManager.getLogger(TwinfieldAuthenticationService.class);
	private static final Logger LOGGER =
			LogManager.getLogger(TwinfieldAuthenticationService.class);
	/**
	 * Resolved once, at class load, against the working directory the program was started from.
	 */
	private static final String SESSION_FILE =
			new File("./input/twinfield/session.xml").getAbsolutePath();
	/**
	 * Appended to the fixed login host in login and to the returned cluster in logout.
	 */
	private static final String SESSION_ENDPOINT =
			"/webservices/session.asmx?wsdl";

	/////
	// Public
	/////

	public TwinfieldSession login() {
		String lProcess = "Login to Twinfield";

		PROCESS_LOGGER.start(lProcess);

		// Build session XML
		String lSessionBody =
				XMLBuilder2.create("soap:Envelope")
				.namespace("soap", "http://schemas.xmlsoap.org/soap/envelope/")
				.namespace("xsi", "http://www.w3.org/2001/XmlSchema-instance")
				.namespace("xsd", "http://www.w3.org/2001/XmlSchema")
				.element("soap:Body")
					.element("Logon")
					.namespace("http://www.twinfield.com/")
						.element("user")
						.text("<USER>")
						.up()
						.element("password")
						.text("<PASSWORD>")
						.up()
						.element("organisation")
						.text("<ORGANISATION>")
						.up()
					.up()
				.up()
				.asString();

		// Get a session from the authentication service
		String lCluster = "https://login.twinfield.com";
		InputStream lSessionResponse;

		try {
			// returnContent buffers the body, and a status of 300 or above surfaces as an
			// IOException here.
			lSessionResponse =
					Request
					.Post(lCluster + SESSION_ENDPOINT)
					.bodyString(lSessionBody, ContentType.TEXT_XML)
					.execute()
					.returnContent()
					.asStream();

			LOGGER.debug(lSessionResponse);
		} catch (IOException e) {
			// Rethrown unchecked, so callers get no session and the process log is left started.
			throw new RuntimeException(e);
		}

		// Extract the cluster and the session code
		Processor lProcessor = new Processor(true);
		XPathCompiler lCompiler = lProcessor.newXPathCompiler();
		TwinfieldSession lSession;

		try {
			Source lSessionResponseSource = new StreamSource(lSessionResponse);
			XdmNode lSessionResponseNode =
					lProcessor
					.newDocumentBuilder()
					.build(lSessionResponseSource);

			// Written before the lookups below, so the file exists even when extracting the
			// cluster or session ID fails.
			new DocumentWriter().write(lSessionResponseNode, SESSION_FILE);

			// name() compares the lexical element name, so an unprefixed cluster element matches
			// whatever its namespace is, while a prefixed one would not; lCluster is reassigned so
			// the session points at the returned host.
			lCluster =
					lCompiler
					.evaluateSingle("//*[name()='cluster']", lSessionResponseNode)
					.getStringValue();

			String lSessionId =
					lCompiler
					.evaluateSingle("//*[name()='SessionID']", lSessionResponseNode)
					.getStringValue();

			lSession = new TwinfieldSession(lCluster, lSessionId);
		} catch (SaxonApiException e) {
			throw new RuntimeException(e);
		}

		PROCESS_LOGGER.complete(lProcess);

		return lSession;
	}

	public void logout(TwinfieldSession pSession) {
		// Build abandon XML
		String lAbandonBody =
				XMLBuilder2.create("soap:Envelope")
				.namespace("soap", "http://schemas.xmlsoap.org/soap/envelope/")
				.namespace("xsi", "http://www.w3.org/2001/XmlSchema-instance")
				.namespace("xsd", "http://www.w3.org/2001/XmlSchema")
				.element("soap:Header")
					.element("Header")
					.namespace("http://www.twinfield.com/")
						.element("SessionID")
						.text(pSession.getSessionId())
						.up()
					.up()
				.up()
				.element("soap:Body")
					.element("Abandon")
					.namespace("http://www.twinfield.com/")
					.up()
				.up()
				.asString();

		// Abandon the session;
		// the session file will be deleted when the authentication service
		// returns an OK response
		try {
			// Sent to the cluster stored by login, not to the fixed login host.
			String lAbandonResponse =
					Request
					.Post(pSession.getCluster() + SESSION_ENDPOINT)
					.bodyString(lAbandonBody, ContentType.TEXT_XML)
					.execute()
					.returnContent()
					.asString();

			LOGGER.debug(lAbandonResponse);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		// Delete the session file
		try {
			// Reached only when the abandon call did not throw; forceDelete throws when the file
			// is missing, for example on a second logout.
			FileUtils.forceDelete(new File(SESSION_FILE));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
