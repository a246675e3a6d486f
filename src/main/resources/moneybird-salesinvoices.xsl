<?xml version="1.0" encoding="UTF-8"?>
<!-- Maps one Moneybird administration's sales invoices, as json-to-xml gives them, to one
     Twinfield message per invoice, named invoice_<invoice id>. The session id is read from the
     session file that the logon wrote in the working directory. -->
<xsl:stylesheet version="3.0" expand-text="yes"
        xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
        xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/"
        xpath-default-namespace="http://www.w3.org/2005/xpath-functions">

    <xsl:variable name="session-id" select="doc('file://' || system-property('user.dir') || '/input/twinfield/session.xml')//*[name() = 'SessionID']"/>

    <xsl:template match="/array">
        <messages>
            <xsl:for-each select="map">
                <message name="invoice_{*[@key = 'id']}">
                    <soap:Envelope>
                        <soap:Header>
                            <Header xmlns="http://www.twinfield.com/">
                                <SessionID>{$session-id}</SessionID>
                            </Header>
                        </soap:Header>
                        <soap:Body>
                            <ProcessXmlDocument xmlns="http://www.twinfield.com/">
                                <xmlRequest>
                                    <salesinvoice xmlns="">
                                        <header>
                                            <invoicetype>FACTUUR</invoicetype>
                                            <invoicedate>{translate(*[@key = 'invoice_date'], '-', '')}</invoicedate>
                                            <duedate>{translate(*[@key = 'due_date'], '-', '')}</duedate>
                                            <customer>{*[@key = 'contact']/*[@key = 'customer_id']}</customer>
                                            <headertext>{*[@key = 'invoice_id']}</headertext>
                                            <status>final</status>
                                        </header>
                                        <lines>
                                            <xsl:for-each select="*[@key = 'details']/map">
                                                <xsl:variable name="percentage" select="number(*[@key = 'tax_rate']/*[@key = 'percentage'])"/>
                                                <line id="{position()}">
                                                    <quantity>{*[@key = 'amount']}</quantity>
                                                    <units>1</units>
                                                    <unitspriceexcl>{*[@key = 'price']}</unitspriceexcl>
                                                    <vatcode>{if ($percentage ge 21) then 'VH' else if ($percentage gt 0) then 'VL' else 'VN'}</vatcode>
                                                    <description>{*[@key = 'description']}</description>
                                                    <dim1>{*[@key = 'ledger_account']/*[@key = 'account_id']}</dim1>
                                                </line>
                                            </xsl:for-each>
                                        </lines>
                                    </salesinvoice>
                                </xmlRequest>
                            </ProcessXmlDocument>
                        </soap:Body>
                    </soap:Envelope>
                </message>
            </xsl:for-each>
        </messages>
    </xsl:template>
</xsl:stylesheet>
