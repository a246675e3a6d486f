/*
 * Runs Application.main end to end against an HTTP endpoint in the test that records each posted
 * body and answers it wrapped in an ack element. Each run writes a CSV, the schema, the mapping
 * and a config pointing at them into a temporary directory; request and response files land in its
 * out folder.
 */
package nl.evnofen.exchanger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApplicationTest {

    /**
     * Accepts what the converter makes of the CSV only if each row is an item with an id and the
     * headers Invoice nr and Due date/Time become Invoice-nr and Due-date-Time; Amount must be a
     * decimal.
     */
    private static final String SCHEMA =
            "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='root'><xs:complexType><xs:sequence>"
            + "<xs:element name='item' maxOccurs='unbounded'><xs:complexType><xs:sequence>"
            + "<xs:element name='id' type='xs:int'/><xs:element name='Invoice-nr' type='xs:string'/>"
            + "<xs:element name='Due-date-Time' type='xs:date'/><xs:element name='Amount' type='xs:decimal'/>"
            + "</xs:sequence></xs:complexType></xs:element></xs:sequence></xs:complexType></xs:element></xs:schema>";

    /**
     * One message per item, named after its invoice number: row A-1,2024-01-31,100.50 becomes
     * message invoice_A-1 with body <invoice due="2024-01-31">100.50</invoice>.
     */
    private static final String MAPPING =
            "<xsl:stylesheet version='3.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:template match='/root'>"
            + "<messages><xsl:for-each select='item'><message name='invoice_{Invoice-nr}'>"
            + "<invoice due='{Due-date-Time}'><xsl:value-of select='Amount'/></invoice>"
            + "</message></xsl:for-each></messages></xsl:template></xsl:stylesheet>";

    @TempDir
    Path iDir;
    private HttpServer iServer;
    /**
     * The handler runs on a server thread while the test thread reads, hence a thread-safe list.
     */
    private List<String> iReceived = new CopyOnWriteArrayList<>();

    @BeforeEach
    void startEndpoint() throws Exception {
        // Port 0 lets the system pick a free port, which run reads back into api.url.
        iServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        iServer.createContext("/api", lExchange -> {
            String lBody = new String(lExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            iReceived.add(lBody);
            // Answered in the response's own declared encoding, not UTF-8.
            byte[] lAnswer = ("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><ack status=\"geïmporteerd\">"
                    + lBody.replaceAll("<\\?xml.*?\\?>", "") + "</ack>").getBytes(StandardCharsets.ISO_8859_1);
            lExchange.sendResponseHeaders(200, lAnswer.length);
            lExchange.getResponseBody().write(lAnswer);
            lExchange.close();
        });
        iServer.start();
        Files.writeString(iDir.resolve("schema.xsd"), SCHEMA);
        Files.writeString(iDir.resolve("mapping.xsl"), MAPPING);
    }

    @AfterEach
    void stopEndpoint() {
        iServer.stop(0);
    }

    private String[] run(String pCsv) throws Exception {
        // The header starts with a byte order mark, which must not end up in the first column
        // name, or validation fails.
        Files.writeString(iDir.resolve("in.csv"), "\uFEFFInvoice nr,Due date/Time,Amount\n" + pCsv);
        // No input.delimiter is set, so the comma default applies.
        Files.writeString(iDir.resolve("config.properties"), String.join("\n",
                "input.files=" + iDir.resolve("in.csv"),
                "input.schema=" + iDir.resolve("schema.xsd"),
                "input.mapping=" + iDir.resolve("mapping.xsl"),
                "api.url=http://127.0.0.1:" + iServer.getAddress().getPort() + "/api"));
        return new String[] {"-config", iDir.resolve("config.properties").toString(), "-outputDir", iDir.resolve("out").toString()};
    }

    @Test
    void postsEveryMappedMessageAndWritesRequestAndResponse() throws Exception {
        Application.main(run("A-1,2024-01-31,100.50\nA-2,2024-02-29,20\n"));

        assertEquals(2, iReceived.size());
        assertTrue(iReceived.get(0).contains("<invoice due=\"2024-01-31\">100.50</invoice>"), iReceived.get(0));
        String lRequest = Files.readString(iDir.resolve("out/invoice_A-2.xml"));
        String lResponse = Files.readString(iDir.resolve("out/response-invoice_A-2.xml"));
        assertTrue(lRequest.contains("<invoice due=\"2024-02-29\">20</invoice>"), lRequest);
        // ï is a single byte in ISO-8859-1, so it only survives if the response was decoded by its
        // declared encoding.
        assertTrue(lResponse.contains("<ack status=\"geïmporteerd\">") && lResponse.contains("2024-02-29"), lResponse);
    }

    @Test
    void inputThatTheSchemaRefusesIsNotPosted() throws Exception {
        String[] lArgs = run("A-1,2024-01-31,not a number\n");

        // "not a number" is no xs:decimal, so validation throws before the file's first message is
        // written or posted.
        assertThrows(RuntimeException.class, () -> Application.main(lArgs));
        assertTrue(iReceived.isEmpty());
        assertTrue(Files.notExists(iDir.resolve("out/invoice_A-1.xml")));
    }
}
