<?xml version="1.0" encoding="UTF-8"?>
<!-- Maps the TimeChimp invoices, as json-to-xml gives them, to one Twinfield message per invoice,
     named invoice_<invoice id>. The session id is read from the session file that the logon wrote
     in the working directory. -->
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
                                            <invoicedate>{translate(substring-before(*[@key = 'date'], 'T'), '-', '')}</invoicedate>
                                            <duedate>{translate(substring-before(*[@key = 'dueDate'], 'T'), '-', '')}</duedate>
                                            <customer>{*[@key = 'customerId']}</customer>
                                            <headertext>{*[@key = 'invoiceNumber']}</headertext>
                                            <status>final</status>
                                        </header>
                                        <lines>
                                            <xsl:for-each select="*[@key = 'lines']/map">
                                                <xsl:variable name="percentage" select="number(*[@key = 'vatPercentage'])"/>
                                                <line id="{position()}">
                                                    <quantity>{*[@key = 'quantity']}</quantity>
                                                    <units>1</units>
                                                    <unitspriceexcl>{*[@key = 'rate']}</unitspriceexcl>
                                                    <vatcode>{if ($percentage ge 21) then 'VH' else if ($percentage gt 0) then 'VL' else 'VN'}</vatcode>
                                                    <description>{*[@key = 'description']}</description>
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
