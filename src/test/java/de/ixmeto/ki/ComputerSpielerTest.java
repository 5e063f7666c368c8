/*
 * Runs two computer players as separate processes against a freshly started server and checks that
 * they finish one game, and that wrong arguments make them exit with status 1. A two-player game
 * is registered over a short connection first, and the players then join it with the name and
 * password from their command lines. Every process uses the temporary folder as its working
 * directory, so the logs named after the main classes can be read there afterwards.
 */
package de.ixmeto.ki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.ixmeto.server.ServerProzess;

/** UllisAim and AimRunner, started as the README does, play a whole game with TIMEOUT 1500. */
public class ComputerSpielerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The 180 s limit covers the 150 s and 20 s waits below plus the server start.
     */
    @Test(timeout = 180000)
    public void beideSpielenEinGanzesSpiel() throws Exception {
        File dir = tmp.getRoot();
        int port = ServerProzess.freierPort();
        Process server = ServerProzess.starteServer(dir, port);
        try {
            assertEquals("SPIEL_ANGEMELDET",
                    ServerProzess.frage(port, "NEU 2", "NAME kis", "PASSWD pw", "TIMEOUT 1500"));
            String p = Integer.toString(port);
            Process ulli = ServerProzess.starte(dir, new String[0], "de.ixmeto.ki.UllisAim", "localhost", p, "kis", "pw", "ulli", "20");
            Process runner = ServerProzess.starte(dir, new String[0], "de.ixmeto.ki.AimRunner", "localhost", p, "kis", "pw", "runner", "30");
            assertTrue(ulli.waitFor(150, TimeUnit.SECONDS));
            // runner is awaited only after ulli has ended, so a short wait is enough here.
            assertTrue(runner.waitFor(20, TimeUnit.SECONDS));

            String ulliLog = ServerProzess.lies(new File(dir, "UllisAim.log"));
            String runnerLog = ServerProzess.lies(new File(dir, "AimRunner.log"));
            assertTrue(ulliLog, ulliLog.contains("ulli empfaengt:SPIEL_BEENDET"));
            assertTrue(runnerLog, runnerLog.contains("runner wurde das Spielende mitgeteilt"));

            String status = new ServerProzess.Verbindung(port, "STATUS kis").bis("STATUSENDE");
            assertTrue(status, status.startsWith("STATUS kis BEENDET"));
            // Ranking lines begin with the place, so ulli must be listed first and runner second.
            assertTrue(status, status.contains("\n1 ulli ") && status.contains("\n2 runner "));
        } finally {
            // destroy in finally stops the server even when an assertion fails, so no process
            // keeps holding the port.
            server.destroy();
        }
    }

    @Test
    public void falscheArgumenteZeigenDieBenutzung() throws Exception {
        Process ulli = ServerProzess.starte(tmp.getRoot(), new String[0], "de.ixmeto.ki.UllisAim", "localhost");
        Process runner = ServerProzess.starte(tmp.getRoot(), new String[0], "de.ixmeto.ki.AimRunner", "a", "b");
        // Too few arguments make both programs exit with 1; only the UllisAim log is checked for
        // the usage text.
        assertEquals(1, ulli.waitFor());
        assertEquals(1, runner.waitFor());
        assertTrue(ServerProzess.lies(new File(tmp.getRoot(), "UllisAim.log")).contains("Usage:"));
    }
}
