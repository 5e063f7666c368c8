/*
 * Starts a server process on a free port, talks to its control port one above it, and checks each
 * reply line in order; a second connection sends KILL, after which the process must exit with code
 * 0 within ten seconds and leave the end line in Main.log.
 */
package de.ixmeto.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The control port (game port + 1): LIST_CONNECTIONS, an unknown word, QUIT, then KILL. */
public class SteuerPortTest {

    /**
     * JUnit gives the test a fresh folder and deletes it afterwards; it is the server's root,
     * where Main.log is read.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void befehleUndKill() throws Exception {
        int port = ServerProzess.freierPort();
        Process p = ServerProzess.starteServer(tmp.getRoot(), port);
        try {
            ServerProzess.Verbindung v = new ServerProzess.Verbindung(port + 1, "LIST_CONNECTIONS", "HALLO", "QUIT");
            assertEquals("Welcome to the control of this IxmeTo-server ...", v.zeile());
            assertEquals("Not yet implemented ...", v.zeile());
            assertEquals("ERROR MESSAGE UNKNOWN: \"HALLO\"", v.zeile());
            assertEquals("Bye!", v.zeile());

            // QUIT ended only the first connection, so KILL needs a new one.
            ServerProzess.Verbindung kill = new ServerProzess.Verbindung(port + 1, "KILL");
            assertTrue(kill.bis("Stopping server ...").startsWith("Welcome"));
            // waitFor returns false on timeout, so a hanging server fails here instead of
            // blocking.
            assertTrue(p.waitFor(10, TimeUnit.SECONDS));
            assertEquals(0, p.exitValue());
            String log = ServerProzess.lies(new File(tmp.getRoot(), "Main.log"));
            assertTrue(log, log.contains("ixmetoImmerSpiel 0 2 WARTETBEENDET beendet."));
        } finally {
            // Ends the process even when an assertion failed.
            p.destroy();
        }
    }
}
