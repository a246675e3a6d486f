// Stand-in for the outside services that the sales invoice exchanger calls: the Moneybird and
// TimeChimp APIs and the Twinfield session and processxml web services. It is not those
// services: one small HTTPS server on 127.0.0.1:443 for tests and local runs, serving Moneybird
// and TimeChimp from the data files in stubs/data and keeping Twinfield sessions in memory.
// Run by stubs/standin.sh: java StandInServer.java <keystore> <password> <data dir> <cluster>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StandInServer {

    private static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String TWINFIELD = "http://www.twinfield.com/";

    private static final Set<String> SESSIONS = ConcurrentHashMap.newKeySet();
    private static final XPath XPATH = XPathFactory.newInstance().newXPath();
    private static Path data;
    private static String cluster;
    private static Properties tokens = new Properties();

    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);

        data = Path.of(args[2]);
        cluster = args[3];
        try (FileInputStream in = new FileInputStream(data.resolve("tokens.properties").toFile())) {
            tokens.load(in);
        }

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/api/v2/", exchange -> serveData(exchange, "moneybird"));
        server.createContext("/v1/invoices", exchange -> serveData(exchange, "timechimp"));
        server.createContext("/webservices/session.asmx", StandInServer::session);
        server.createContext("/webservices/processxml.asmx", StandInServer::processXml);
        server.start();
        System.out.println("Stand-in listening on 127.0.0.1:443");
    }

    /**
     * Answers a GET from the data file named by the path: "/api/v2/1/tax_rates.json" is
     * data/moneybird/1/tax_rates.json, "/v1/invoices" is data/timechimp/invoices.json. A leading
     * "//" line of a data file says what it is and is not served.
     */
    private static void serveData(HttpExchange exchange, String service) throws IOException {
        if (!("Bearer " + tokens.getProperty(service)).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            reply(exchange, 401, "application/json", "{\"error\":\"unauthorized\"}");
            return;
        }
        String path = exchange.getRequestURI().getPath();
        // Only the path picks the file; query parameters are ignored, so each request for a path
        // gets the whole file, whereas the Moneybird API applies parameters such as filter and
        // page.
        String name = service.equals("moneybird") ? path.substring("/api/v2/".length()) : "invoices.json";
        Path file = data.resolve(service).resolve(name).normalize();
        if (name.contains("..") || !Files.isRegularFile(file)) {
            reply(exchange, 404, "application/json", "{\"error\":\"not found\"}");
            return;
        }
        String body = Files.readString(file, StandardCharsets.UTF_8);
        if (body.startsWith("//")) {
            body = body.substring(body.indexOf('\n') + 1);
        }
        reply(exchange, 200, "application/json", body);
    }

    /**
     * Logon takes any credentials and answers a new session id and the cluster. Abandon ends the
     * session named in the header.
     */
    private static void session(HttpExchange exchange) throws IOException {
        try {
            Document request = parse(exchange);
            Document response = envelope();
            if (request.getElementsByTagNameNS(TWINFIELD, "Logon").getLength() > 0) {
                // The credentials in the request are never read, whereas the real session service
                // refuses a wrong login.
                String sessionId = UUID.randomUUID().toString();
                SESSIONS.add(sessionId);
                Element header = add(add(response.getDocumentElement(), SOAP, "soap:Header"), TWINFIELD, "Header");
                add(header, TWINFIELD, "SessionID").setTextContent(sessionId);
                Element logon = add(body(response), TWINFIELD, "LogonResponse");
                add(logon, TWINFIELD, "LogonResult").setTextContent("Ok");
                add(logon, TWINFIELD, "nextAction").setTextContent("None");
                add(logon, TWINFIELD, "cluster").setTextContent(cluster);
            } else if (request.getElementsByTagNameNS(TWINFIELD, "Abandon").getLength() > 0
                    && SESSIONS.remove(sessionId(request))) {
                add(body(response), TWINFIELD, "AbandonResponse");
            } else {
                fault(exchange, "Unknown request or session");
                return;
            }
            reply(exchange, 200, "text/xml; charset=utf-8", serialize(response));
        } catch (Exception e) {
            fault(exchange, e.toString());
        }
    }

    /**
     * Checks each salesinvoice of a live session: it needs a customer, an invoice date and at
     * least one line. Each one is answered back with result 1, or result 0 and a msg.
     */
    private static void processXml(HttpExchange exchange) throws IOException {
        try {
            Document request = parse(exchange);
            if (!SESSIONS.contains(sessionId(request))) {
                fault(exchange, "No valid session");
                return;
            }
            Document response = envelope();
            Element result = add(add(body(response), TWINFIELD, "ProcessXmlDocumentResponse"), TWINFIELD, "ProcessXmlDocumentResult");
            NodeList invoices = request.getElementsByTagNameNS(null, "salesinvoice");
            for (int i = 0; i < invoices.getLength(); i++) {
                Element invoice = (Element) response.importNode(invoices.item(i), true);
                String msg = null;
                // These three checks are the only ones made; the real processxml service also
                // checks the invoice against the administration's data.
                if (XPATH.evaluate("normalize-space(header/customer)", invoice).isEmpty()) {
                    msg = "Customer is missing.";
                } else if (XPATH.evaluate("normalize-space(header/invoicedate)", invoice).isEmpty()) {
                    msg = "Invoice date is missing.";
                } else if (((NodeList) XPATH.evaluate("lines/line", invoice, XPathConstants.NODESET)).getLength() == 0) {
                    msg = "An invoice needs at least one line.";
                }
                invoice.setAttribute("result", msg == null ? "1" : "0");
                if (msg != null) {
                    invoice.setAttribute("msg", msg);
                }
                result.appendChild(invoice);
            }
            reply(exchange, 200, "text/xml; charset=utf-8", serialize(response));
        } catch (Exception e) {
            fault(exchange, e.toString());
        }
    }

    private static String sessionId(Document request) {
        NodeList ids = request.getElementsByTagNameNS(TWINFIELD, "SessionID");
        return ids.getLength() == 0 ? "" : ids.item(0).getTextContent().trim();
    }

    private static Document parse(HttpExchange exchange) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(exchange.getRequestBody());
    }

    private static Document envelope() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().newDocument();
        document.appendChild(document.createElementNS(SOAP, "soap:Envelope"));
        return document;
    }

    private static Element body(Document envelope) {
        return add(envelope.getDocumentElement(), SOAP, "soap:Body");
    }

    private static Element add(Element parent, String namespace, String name) {
        Element element = parent.getOwnerDocument().createElementNS(namespace, name);
        parent.appendChild(element);
        return element;
    }

    private static void fault(HttpExchange exchange, String message) throws IOException {
        try {
            Document response = envelope();
            Element fault = add(body(response), SOAP, "soap:Fault");
            add(fault, null, "faultcode").setTextContent("soap:Client");
            add(fault, null, "faultstring").setTextContent(message);
            reply(exchange, 500, "text/xml; charset=utf-8", serialize(response));
        } catch (Exception e) {
            reply(exchange, 500, "text/plain", message);
        }
    }

    private static String serialize(Document document) throws Exception {
        StringWriter out = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
        return out.toString();
    }

    private static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
