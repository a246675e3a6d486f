/*
 * Checks that InvoiceDao stores and returns ids per service, and gives other tests deleteInvoices,
 * which removes rows straight through JDBC with the connection settings of db.properties.
 */
package nl.evnofen.dbco.sie.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;

public class InvoiceDaoTest {

    public static final String DB_CONFIG = "src/main/resources/db.properties";

    /**
     * Removes the rows recorded under the given services, so a test starts from a known state.
     */
    public static void deleteInvoices(String... pServices) throws Exception {
        Properties lProperties = new Properties();
        try (InputStream lIn = new FileInputStream(DB_CONFIG)) {
            lProperties.load(lIn);
        }
        // One prepared statement serves every service in turn; with no services nothing is
        // deleted. JDBC connections start in auto-commit mode, so each delete is committed at
        // once.
        try (Connection lConnection = DriverManager.getConnection(lProperties.getProperty("jdbcUrl"),
                lProperties.getProperty("username"), lProperties.getProperty("password"));
                PreparedStatement lStatement = lConnection.prepareStatement(
                        "delete from sales_invoice_exchanger.synchronized_invoices where from_service = ?")) {
            for (String lService : pServices) {
                lStatement.setString(1, lService);
                lStatement.execute();
            }
        }
    }

    @Test
    void idsAreReadBackPerService() throws Exception {
        // Clearing first lets the test rerun against the same database.
        deleteInvoices("DaoTest", "DaoTestOther");
        InvoiceDao lDao = new InvoiceDao(DB_CONFIG);

        lDao.insertInvoices("DaoTest", List.of(11L, 12L));
        lDao.insertInvoices("DaoTestOther", List.of(13L));

        // A set for two ids, as their order is not checked; the single id of the other service is
        // compared as a list.
        assertEquals(Set.of(11L, 12L), new HashSet<>(lDao.getInvoices("DaoTest")));
        assertEquals(List.of(13L), lDao.getInvoices("DaoTestOther"));
        // A service with no rows gives an empty list.
        assertEquals(List.of(), lDao.getInvoices("DaoTestNone"));
    }
}
