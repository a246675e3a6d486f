/*
 * Logs in and out once through TwinfieldAuthenticationService, checking the session file under
 * input/twinfield that login writes and logout removes.
 */
package nl.evnofen.dbco.sie.twinfield;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class TwinfieldAuthenticationServiceTest {

    @Test
    void loginWritesTheSessionFileAndLogoutEndsTheSessionAndDeletesIt() throws Exception {
        // Relative path, so the test must run from the project root.
        File lSessionFile = new File("input/twinfield/session.xml");
        TwinfieldAuthenticationService lService = new TwinfieldAuthenticationService();

        TwinfieldSession lSession = lService.login();

        assertEquals("https://c3.twinfield.com", lSession.getCluster());
        assertFalse(lSession.getSessionId().isBlank());
        // The file must hold the id of the session that login returned.
        assertTrue(Files.readString(lSessionFile.toPath()).contains(lSession.getSessionId()));

        lService.logout(lSession);

        assertFalse(lSessionFile.exists());
        // The stand-in refuses to abandon a session that was already ended.
        assertThrows(RuntimeException.class, () -> lService.logout(lSession));
    }
}
