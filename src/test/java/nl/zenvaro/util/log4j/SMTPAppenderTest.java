/*
 * Checks the SMTPAppender through the example log4j 1.2 configuration against a GreenMail SMTP
 * server: a mail goes out each time three events are buffered, holding all three, and setting an
 * evaluator class is refused.
 */
package nl.zenvaro.util.log4j;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.junit.jupiter.api.Test;

class SMTPAppenderTest {

    @Test
    void oneMailEachTimeBufferSizeEventsWereLogged() throws Exception {
        GreenMail lGreenMail = new GreenMail(ServerSetupTest.SMTP);
        lGreenMail.start();
        try {
            // The example configuration: BufferSize 3, SMTP on localhost:3025.
            PropertyConfigurator.configure("examples/smtp-appender/log4j.properties");
            Logger lLogger = Logger.getLogger("mail");
            lLogger.info("Event one");
            lLogger.info("Event two");
            // waitForIncomingEmail returns false when the count is not reached in time, so two
            // events must not send a mail.
            assertFalse(lGreenMail.waitForIncomingEmail(500, 1));
            lLogger.info("Event three");

            assertTrue(lGreenMail.waitForIncomingEmail(5000, 1));
            String lBody = GreenMailUtil.getBody(lGreenMail.getReceivedMessages()[0]);
            assertTrue(lBody.contains("Event one") && lBody.contains("Event two") && lBody.contains("Event three"), lBody);

            lLogger.info("Event four");
            // Waits for a second mail in total; none may come from event four alone.
            assertFalse(lGreenMail.waitForIncomingEmail(1000, 2));
            assertEquals(1, lGreenMail.getReceivedMessages().length);

            // Completes the second mail, so nothing is left for the shutdown hook to send.
            lLogger.info("Event five");
            lLogger.info("Event six");
            assertTrue(lGreenMail.waitForIncomingEmail(5000, 2));
        } finally {
            // Removes the configured appenders so they do not reach later tests, and stops the
            // server even when a check fails.
            LogManager.resetConfiguration();
            lGreenMail.stop();
        }
    }

    @Test
    void theEvaluatorClassCannotBeConfigured() {
        assertThrows(IllegalArgumentException.class, () -> new SMTPAppender().setEvaluatorClass("org.example.Evaluator"));
    }
}
