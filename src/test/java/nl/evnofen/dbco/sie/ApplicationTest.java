/*
 * Runs Application.main as a user would, with relative paths that need the project root as working
 * directory. Before each test the input, output and responses folders and the recorded Moneybird
 * and TimeChimp invoice rows are cleared, so the checks see only that test's run. The log goes to
 * a temporary directory given as -output.
 */
package nl.evnofen.dbco.sie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import nl.evnofen.dbco.sie.db.InvoiceDao;
import nl.evnofen.dbco.sie.db.InvoiceDaoTest;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the sales invoice exchanger as a user does, from the project root against the stand-ins.
 */
class ApplicationTest {

    private static final String CONFIG = "src/main/resources/config.properties";
    /**
     * Must be gone after a run, as the tests expect once the run has logged out.
     */
    private static final File SESSION_FILE = new File("input/twinfield/session.xml");
    /**
     * Its presence shows that the TimeChimp part of a run took place.
     */
    private static final File TIMECHIMP_FILE = new File("input/timechimp/timechimp.json");

    @TempDir
    Path iDir;

    @BeforeEach
    void clean() throws Exception {
        for (String lFolder : new String[] {"input", "output", "responses"}) {
            FileUtils.deleteDirectory(new File(lFolder));
        }
        InvoiceDaoTest.deleteInvoices("Moneybird", "TimeChimp");
    }

    private void run(String pConfig) {
        Application.main(new String[] {"-config", pConfig, "-log4j", "log4j2.properties", "-output", iDir.toString()});
    }

    @Test
    void bothSourcesAreBookedAndASecondRunSendsNothingNew() throws Exception {
        InvoiceDao lDao = new InvoiceDao(InvoiceDaoTest.DB_CONFIG);

        run(CONFIG);

        // Booked ids per source after the first run; 1004 gets a response file but is not booked.
        assertEquals(Set.of(1001L, 2001L, 2002L), new HashSet<>(lDao.getInvoices("Moneybird")));
        assertEquals(Set.of(3001L, 3004L), new HashSet<>(lDao.getInvoices("TimeChimp")));
        assertTrue(new File("responses/moneybird/response-invoice_1004.xml").exists());
        assertTrue(new File("responses/timechimp/response-invoice_3001.xml").exists());
        assertFalse(SESSION_FILE.exists());

        // The refused invoice is sent again; its old response must not stop the run.
        FileUtils.forceDelete(TIMECHIMP_FILE);
        // With the TimeChimp file deleted the second run must fetch again, while the counts below
        // show that nothing new is booked.
        run(CONFIG);

        assertTrue(TIMECHIMP_FILE.exists(), "TimeChimp was not run");
        assertEquals(3, lDao.getInvoices("Moneybird").size());
        assertEquals(2, lDao.getInvoices("TimeChimp").size());
        // No response file may be left under output; responses are only expected under responses.
        assertTrue(FileUtils.listFiles(new File("output"), null, true).stream()
                .noneMatch(lFile -> lFile.getName().startsWith("response-")));
        // 1004 is answered with result 0 again, so it stays unbooked.
        assertTrue(Files.readString(new File("responses/moneybird/response-invoice_1004.xml").toPath()).contains("result=\"0\""));
    }

    @Test
    void aWrongMoneybirdTokenIsLoggedAndEndsTheRunAfterLogout() throws Exception {
        Path lConfig = iDir.resolve("config.properties");
        // A copy of the config with the token replaced, written to the temporary directory so the
        // config under src is untouched.
        Files.writeString(lConfig, Files.readString(Path.of(CONFIG)).replace("moneybird-standin-token", "wrong-token"));

        run(lConfig.toString());

        String lLog = Files.readString(iDir.resolve("sales-invoice-exchanger.log"));
        // The log written under -output must record the 401 refusal as an error.
        assertTrue(lLog.contains("ERROR") && lLog.contains("401"), lLog);
        assertFalse(TIMECHIMP_FILE.exists());
        assertFalse(SESSION_FILE.exists());
        assertTrue(new InvoiceDao(InvoiceDaoTest.DB_CONFIG).getInvoices("Moneybird").isEmpty());
    }

    @Test
    void helpPrintsTheUsageAndAnUnknownOptionIsRefused() {
        // System.out is captured to read the usage text and restored in finally, even if main
        // throws.
        PrintStream lOut = System.out;
        ByteArrayOutputStream lPrinted = new ByteArrayOutputStream();
        System.setOut(new PrintStream(lPrinted));
        try {
            Application.main(new String[] {"-help"});
        } finally {
            System.setOut(lOut);
        }
        assertTrue(lPrinted.toString().contains("usage: java -jar dbco-sales-invoice-exchanger"), lPrinted.toString());
        assertTrue(lPrinted.toString().contains("-config"));

        // An unknown option must fail with an unchecked exception rather than run.
        assertThrows(RuntimeException.class, () -> Application.main(new String[] {"-unknown"}));
    }
}
