/*
 * Tracks which invoices of each source service are already synchronized, in table
 * sales_invoice_exchanger.synchronized_invoices. It uses a Hikari connection pool built from a
 * properties file. Reads return the ids stored for one service, and inserts add one row per id.
 * Each call borrows a pooled connection, and try-with-resources hands it back even when the
 * statement fails.
 */
package nl.evnofen.dbco.sie.db;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

public class InvoiceDao {
    private DataSource iDataSource;

    /**
     * The whole properties file goes to HikariConfig, so it must hold Hikari's own keys for the
     * JDBC URL and credentials. A missing or unreadable file is rethrown unchecked, and the pool
     * is created at once.
     */
    public InvoiceDao(String pDatabaseConfiguration) {
        Properties lProperties = new Properties();
        try(InputStream lInputStream = new FileInputStream(new File(pDatabaseConfiguration))) {
            lProperties.load(lInputStream);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        HikariConfig config = new HikariConfig(lProperties);

        iDataSource = new HikariDataSource(config);
    }

    /**
     * The match on from_service is exact, so a service name must be passed the same way here as to
     * insertInvoices; for example, Moneybird and moneybird count as different. The result is empty
     * when nothing is stored for the service.
     */
    public List<Long> getInvoices(String pFromService) {
        String lSql = "select invoice_id from sales_invoice_exchanger.synchronized_invoices where from_service = ?";
        List<Long> lInvoiceIds = new ArrayList<>();

        try (Connection lConnection = iDataSource.getConnection();
                PreparedStatement lStatement = lConnection.prepareStatement(lSql)) {
            lStatement.setString(1, pFromService);
            try (ResultSet lResultSet = lStatement.executeQuery()) {
                while (lResultSet.next()) {
                    lInvoiceIds.add(lResultSet.getLong("invoice_id"));
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        return lInvoiceIds;
    }

    public List<Long> insertInvoices(String pFromService, List<Long> pInvoiceIds) {
        String lSql = "insert into sales_invoice_exchanger.synchronized_invoices(invoice_id, from_service) values(?,?)";
        List<Long> lInvoiceIds = new ArrayList<>();

        try (Connection lConnection = iDataSource.getConnection();
                PreparedStatement lStatement = lConnection.prepareStatement(lSql)) {
            // The service value is the same for every row, so it is bound once. Only the id is
            // rebound in the loop, and an empty list runs no statement.
            lStatement.setString(2, pFromService);

            for (long lInvoiceId : pInvoiceIds) {
                lStatement.setLong(1, lInvoiceId);
                lStatement.execute();
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        return lInvoiceIds;
    }

}
