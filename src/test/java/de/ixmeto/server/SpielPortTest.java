/*
 * Tests the text protocol of the game port against one server process that every test in the class
 * shares; it is started before the first test and destroyed after the last. Because the server is
 * shared, each test uses game names of its own. neu and status wrap the NEU and STATUS requests,
 * and errors are matched by their ERROR number prefix. The longer tests hold several Verbindung
 * objects open at once, as players and a spectator of one game, and read each of them up to a
 * marker line.
 */
package de.ixmeto.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs of the game port, against the server started as a process. */
public class SpielPortTest {

    static Process server;
    static int port;

    @BeforeClass
    public static void starte() throws Exception {
        port = ServerProzess.freierPort();
        server = ServerProzess.starteServer(Files.createTempDirectory("spielport").toFile(), port);
    }

    @AfterClass
    public static void stoppe() {
        server.destroy();
    }

    static String neu(String spieler, String name, String timeout) throws Exception {
        return ServerProzess.frage(port, "NEU " + spieler, "NAME " + name, "PASSWD geheim", "TIMEOUT " + timeout);
    }

    static String status(String spiel) throws Exception {
        // Reads the STATUS reply, several lines long, up to its STATUSENDE line.
        return new ServerProzess.Verbindung(port, "STATUS " + spiel).bis("STATUSENDE");
    }

    @Test
    public void listeUndStatus() throws Exception {
        ServerProzess.Verbindung liste = new ServerProzess.Verbindung(port, "LIST");
        // ixmetoImmerSpiel is listed as waiting with 0 of 2 players without any test creating it.
        assertTrue(liste.bis("ENDE").contains("ixmetoImmerSpiel 0 2 WARTET"));
        assertTrue(status("ixmetoImmerSpiel").contains("TIMEOUT 4000"));
        assertTrue(ServerProzess.frage(port, "STATUS keinSpiel").startsWith("ERROR 1029 "));
    }

    @Test
    public void unbekanntesWortGibtFehler1022() throws Exception {
        assertEquals("ERROR 1022 Ungueltige Nachricht \"FOO\"", ServerProzess.frage(port, "FOO"));
    }

    @Test
    public void neuesSpielUndSeineFehler() throws Exception {
        assertEquals("SPIEL_ANGEMELDET", neu("3", "lang", "0"));
        // Timeout 0 is stored as 60000, and a timeout of 500 is raised to 1500 just below.
        assertTrue(status("lang").contains("TIMEOUT 60000\nSPIELER 0 3"));
        assertEquals("SPIEL_ANGEMELDET", neu("2", "kurz", "500"));
        assertTrue(status("kurz").contains("TIMEOUT 1500"));
        // Five players are refused with 1023, and protocol words used as game names with 1024.
        assertTrue(neu("5", "fuenf", "0").startsWith("ERROR 1023 "));
        assertTrue(neu("2", "AKTION", "0").startsWith("ERROR 1024 "));
        assertTrue(neu("2", "SPIEL_BEENDET", "0").startsWith("ERROR 1024 "));
        ServerProzess.Verbindung abgebrochen = new ServerProzess.Verbindung(port, "NEU 2");
        // Shutting down the output half ends the stream after NEU 2, and the server answers with
        // 1024.
        abgebrochen.socket.shutdownOutput(); // the lines after NEU never come
        assertTrue(abgebrochen.zeile().startsWith("ERROR 1024 "));
        abgebrochen.schliesse();
    }

    @Test
    public void anmeldungMitFalschemPasswortOderOhneSpiel() throws Exception {
        assertTrue(ServerProzess.frage(port, "JOIN ixmetoImmerSpiel", "PASSWD falsch").startsWith("ERROR 1030 "));
        assertTrue(ServerProzess.frage(port, "JOIN keinSpiel", "PASSWD x").startsWith("ERROR 1029 "));
        ServerProzess.Verbindung zuschauer = new ServerProzess.Verbindung(port, "WATCH keinSpiel", "NAME z");
        assertTrue(zuschauer.zeile().startsWith("ERROR 1019 "));
        // readLine returning null means the stream has ended.
        assertEquals(null, zuschauer.zeile()); // and the server closes the connection
        zuschauer.schliesse();
    }

    /** Two players who join at the same moment start the game once, and it runs to its end. */
    @Test(timeout = 60000)
    public void gleichzeitigeAnmeldungStartetDasSpielEinmal() throws Exception {
        assertEquals("SPIEL_ANGEMELDET", neu("2", "zugleich", "1500"));
        ServerProzess.Verbindung zuschauer = new ServerProzess.Verbindung(port, "WATCH zugleich", "NAME z");
        zuschauer.bis("STATUS zugleich WARTET");
        // Both connections open with no lines, and the joins are then sent back to back so they
        // reach the server close together.
        ServerProzess.Verbindung a = new ServerProzess.Verbindung(port);
        ServerProzess.Verbindung b = new ServerProzess.Verbindung(port);
        a.sende("JOIN zugleich", "PASSWD geheim", "NAME a", "ALTER 1");
        b.sende("JOIN zugleich", "PASSWD geheim", "NAME b", "ALTER 2");
        a.bis("SPIELER_ANGEMELDET a");
        a.sende("ABMELDEN");
        b.bis("SPIELER_ANGEMELDET b");
        b.sende("ABMELDEN");
        String w = zuschauer.bis("STATUS zugleich BEENDET");
        // split with limit -1 counts every occurrence, so a result of one means the game was
        // started exactly once.
        assertEquals(w, 1, w.split("STATUS zugleich GESTARTET", -1).length - 1);
    }

    /**
     * Two players and a spectator: anna plays every turn (a point, a card, a card she does not hold,
     * PLAN, STATUS, NACHRICHT, ZUGENDE), bert lets his first placement time out and then leaves.
     */
    @Test(timeout = 120000)
    public void spielLaeuftBisZumEnde() throws Exception {
        assertEquals("SPIEL_ANGEMELDET", neu("2", "partie", "1500"));
        ServerProzess.Verbindung zuschauer = new ServerProzess.Verbindung(port, "WATCH partie", "NAME zusch");
        assertEquals("ZUSCHAUER_ANGEMELDET zusch", zuschauer.zeile());
        ServerProzess.Verbindung anna = new ServerProzess.Verbindung(port, "JOIN partie", "PASSWD geheim", "NAME anna", "ALTER 20");
        ServerProzess.Verbindung bert = new ServerProzess.Verbindung(port, "JOIN partie", "PASSWD geheim", "NAME bert", "ALTER 30");

        // bert never answers, so his lines are read up to the 1021 error that follows his first
        // placement running out of time.
        String bertsZeilen = bert.bis("ERROR 1021 ");
        bert.sende("ABMELDEN");
        // A game name already registered is refused with 1020.
        assertTrue(neu("2", "partie", "0").startsWith("ERROR 1020 "));

        StringBuilder annasZeilen = new StringBuilder();
        int zuege = 0;
        String z;
        // anna answers every ZUG_ABGEBEN with a point and ZUGENDE; the loop stops only at
        // SPIEL_BEENDET, and the test timeout guards against a game that never ends.
        while (!(z = anna.zeile()).equals("SPIEL_BEENDET")) {
            annasZeilen.append(z).append('\n');
            if (z.equals("ZUG_ABGEBEN")) {
                anna.sende("AKTION NEHME_PUNKT");
                // Only on her first turn, when zuege is 0, does she also draw, play
                // SECHS_AKTIONSPUNKTE and card 8 (answered by ERROR 1001), and send PLAN, STATUS
                // and NACHRICHT.
                if (zuege++ == 0)
                    anna.sende("AKTION ZIEHE_KARTE", "AKTION SECHS_AKTIONSPUNKTE", "KARTE 8", "PLAN", "STATUS",
                            "NACHRICHT hallo");
                anna.sende("ZUGENDE");
            }
        }
        String a = annasZeilen.toString();
        assertTrue(bertsZeilen, bertsZeilen.contains("RITTER_SETZEN") || bertsZeilen.contains("KOENIG_SETZEN"));
        assertTrue(zuege > 1);
        // Each accepted point is echoed with a FARBE 1 line, and the spectator sees the same
        // lines.
        assertTrue(a, a.contains("AKTION NEHME_PUNKT\nFARBE 1"));
        assertTrue(a, a.contains("\nKARTE "));
        assertTrue(a, a.contains("ERROR 1001 "));
        assertTrue(a, a.contains("PLAN 8\n"));
        assertTrue(a, a.contains("NACHRICHT 1 hallo"));
        assertTrue(a, a.contains("ZUG_BEENDET 1\n"));
        assertTrue(a, a.contains("RUNDE_BEENDET"));

        String w = zuschauer.bis("STATUS partie BEENDET");
        assertTrue(w, w.contains("PLAN 8\n") && w.contains("STATUS partie"));
        assertTrue(w, w.contains("AKTION NEHME_PUNKT\nFARBE 1"));

        String ende = status("partie");
        assertTrue(ende, ende.startsWith("STATUS partie BEENDET"));
        // anna is ranked first and bert second in the final status.
        assertTrue(ende, ende.contains("\n1 anna 1"));
        assertTrue(ende, ende.contains("\n2 bert "));
    }
}
