/*
 * Runs the two fetch tasks through fetch, which calls init, sets the token and the already
 * synchronized ids, executes and returns the written file paths. ids collects the id of each
 * invoice in a written JSON array.
 */
package nl.evnofen.dbco.sie.tasks.invoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Runs the fetch tasks against the stand-in in stubs/, whose data holds an invoice for every rule.
 */
class GetSalesInvoicesTasksTest {

    private static String[] fetch(GetSalesInvoicesTask pTask, String pToken, Long... pPrevious) {
        pTask.init();
        pTask.setToken(pToken);
        // List.of over the varargs: passing no ids gives an empty list.
        pTask.setPreviousSynchronizedInvoices(List.of(pPrevious));
        pTask.execute();
        return pTask.getInvoiceFiles();
    }

    private static List<String> ids(JsonNode pInvoices) {
        List<String> lIds = new ArrayList<>();
        // asText turns a numeric id such as 1001 into "1001", so the ids compare as strings.
        pInvoices.forEach(lInvoice -> lIds.add(lInvoice.get("id").asText()));
        return lIds;
    }

    @Test
    void moneybirdWritesOneFilePerAdministrationWithTheInvoicesToSend() throws Exception {
        // 2002 counts as already sent, so of the data 1001 and 1004 remain in the first file and
        // 2001 in the second.
        String[] lFiles = fetch(new GetMoneybirdSalesInvoices(), "moneybird-standin-token", 2002L);

        assertEquals(2, lFiles.length);
        JsonNode lFirst = new ObjectMapper().readTree(new File(lFiles[0]));
        assertEquals(List.of("1001", "1004"), ids(lFirst));
        assertEquals(List.of("2001"), ids(new ObjectMapper().readTree(new File(lFiles[1]))));

        // Each detail carries its tax rate and ledger account as nested objects.
        JsonNode lDetail = lFirst.get(0).get("details").get(1);
        assertEquals("9.0", lDetail.get("tax_rate").get("percentage").asText());
        assertEquals("8010", lDetail.get("ledger_account").get("account_id").asText());
    }

    @Test
    void moneybirdRefusesAWrongToken() {
        assertThrows(RuntimeException.class, () -> fetch(new GetMoneybirdSalesInvoices(), "wrong-token"));
    }

    @Test
    void timeChimpWritesOneFileWithoutUndatedFutureAndSentInvoices() throws Exception {
        // 3004 counts as already sent, and the invoices the test name calls undated or future are
        // left out, leaving 3001.
        String[] lFiles = fetch(new GetTimeChimpSalesInvoices(), "timechimp-standin-token", 3004L);

        assertEquals(1, lFiles.length);
        assertEquals(List.of("3001"), ids(new ObjectMapper().readTree(new File(lFiles[0]))));
    }
}
