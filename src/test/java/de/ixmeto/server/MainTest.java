/*
 * Starts the server on a free port and checks the game port answers PING and VERSION, the control
 * port one above greets and closes on QUIT, and the startup log names the port.
 */
package de.ixmeto.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The server started as the README does answers on the port given with port=N, control on N+1. */
public class MainTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void serverAntwortetAufPortUndSteuerport() throws Exception {
        int port = ServerProzess.freierPort();
        Process p = ServerProzess.starteServer(tmp.getRoot(), port);
        try {
            assertEquals("PONG", ServerProzess.frage(port, "PING"));
            assertTrue(ServerProzess.frage(port, "VERSION").startsWith("1.0rc6a"));
            // The control port is port + 1; bis reads its welcome text up to Bye!.
            ServerProzess.Verbindung steuer = new ServerProzess.Verbindung(port + 1, "QUIT");
            assertTrue(steuer.bis("Bye!").contains("Welcome"));
            String log = ServerProzess.lies(new File(tmp.getRoot(), "Main.log"));
            assertTrue(log, log.contains("Ixmeto Server auf Port " + port + " gestartet"));
        } finally {
            p.destroy();
        }
    }
}
