/*
 * Common contract for tasks that fetch sales invoices with a token, skip given invoice ids and
 * report the files they write.
 */
package nl.evnofen.dbco.sie.tasks.invoice;

import java.util.List;

import nl.evnofen.exchanger.task.ExchangeTask;

public interface GetSalesInvoicesTask extends ExchangeTask
{
    public String[] getInvoiceFiles();

    public void setToken(String pToken);

    public void setPreviousSynchronizedInvoices(List<Long> pPreviousSynchronizedInvoices);
}
