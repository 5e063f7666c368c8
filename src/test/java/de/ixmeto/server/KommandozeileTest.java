/*
 * Starts the server's main class as a separate process with each command word and checks what it
 * prints or writes into its working directory. ausgabe runs commands that must end by themselves
 * with status 0 and returns their log. The other tests start a listening server, drive it over
 * sockets through ServerProzess and then look at the files it left in the temporary folder. The
 * meta tests also launch stubs/MetaServer.java as a second process, and the registration lines
 * that the server sends it show up in its log.
 */
package de.ixmeto.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The arguments of Main: version, hilfe, an unknown one, protokoll, turnier, kein_turnier, meta. */
public class KommandozeileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String ausgabe(String arg) throws Exception {
        Process p = ServerProzess.starte(tmp.getRoot(), new String[0], "de.ixmeto.server.Main", arg);
        // Commands such as version and hilfe must end by themselves; the 20 s wait bounds a hang,
        // and any exit other than 0 fails the test.
        assertTrue(p.waitFor(20, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
        // ServerProzess.starte sends all output, error stream included, into Main.log in the
        // folder.
        return ServerProzess.lies(new File(tmp.getRoot(), "Main.log"));
    }

    @Test
    public void versionHilfeUnbekannt() throws Exception {
        assertTrue(ausgabe("version").contains("Dies ist der IxmeTo-Server\nVersion: 1.0rc6a"));
        String hilfe = ausgabe("hilfe");
        assertTrue(hilfe, hilfe.contains("Version: 1.0rc6a") && hilfe.contains("port=n:"));
        String unbekannt = ausgabe("bla");
        assertTrue(unbekannt, unbekannt.contains("Unbekanntes Kommando: bla") && unbekannt.contains("hilfe:"));
    }

    @Test
    public void protokollSchreibtDieSeite() throws Exception {
        int port = ServerProzess.freierPort();
        Process p = ServerProzess.starteServer(tmp.getRoot(), port, "protokoll");
        // starteServer returned only once the control port accepted, so the page is read after the
        // server was up.
        p.destroy();
        String seite = ServerProzess.lies(new File(tmp.getRoot(), "ixmetoProtokoll.html"));
        assertTrue(seite, seite.contains("SpielName 0 2 WARTET") && seite.contains("SPIELER_ANGEMELDET Spielername 42"));
    }

    /** A game with two players who leave at once runs to its end without waiting for them. */
    private void spieleKurz(int port, String name) throws Exception {
        ServerProzess.frage(port, "NEU 2", "NAME " + name, "PASSWD pw", "TIMEOUT 1500");
        // Player a sends ABMELDEN in the same burst as its join lines, so it leaves at once; this
        // connection is never read.
        new ServerProzess.Verbindung(port, "JOIN " + name, "PASSWD pw", "NAME a", "ALTER 1", "ABMELDEN");
        ServerProzess.Verbindung b = new ServerProzess.Verbindung(port, "JOIN " + name, "PASSWD pw", "NAME b", "ALTER 2");
        // b leaves only after its join is confirmed, so both players were in the game.
        b.bis("SPIELER_ANGEMELDET b");
        b.sende("ABMELDEN");
        // Polls STATUS up to 200 times at 100 ms, about 20 s, until the first reply line ends in
        // BEENDET; if it never does, the method returns anyway and the assertions fail.
        for (int i = 0; i < 200 && !ServerProzess.frage(port, "STATUS " + name).endsWith("BEENDET"); i++)
            Thread.sleep(100);
    }

    @Test(timeout = 60000)
    public void turnierSchreibtDieTorDatei() throws Exception {
        int port = ServerProzess.freierPort();
        Process p = ServerProzess.starteServer(tmp.getRoot(), port, "turnier");
        try {
            spieleKurz(port, "tur");
            // The file name is the game name followed by -turnier.tor.
            String tor = ServerProzess.lies(new File(tmp.getRoot(), "tur-turnier.tor"));
            assertTrue(tor, tor.contains("SPIELER_ANGEMELDET b 2") && tor.contains("STATUS tur GESTARTET"));
            assertTrue(tor, tor.contains("RUNDE_BEENDET") && tor.contains("SPIEL_BEENDET\nSTATUS tur BEENDET"));
        } finally {
            p.destroy();
        }
        port = ServerProzess.freierPort();
        // kein_turnier given after turnier means no file is written, as checked below.
        p = ServerProzess.starteServer(tmp.getRoot(), port, "turnier", "kein_turnier");
        try {
            spieleKurz(port, "ohne");
            assertFalse(new File(tmp.getRoot(), "ohne-turnier.tor").exists());
        } finally {
            p.destroy();
        }
    }

    @Test(timeout = 60000)
    public void metaMeldetSpieleBeimMetaserver() throws Exception {
        File dir = tmp.getRoot();
        // java with a source file path runs that single file directly, so the metaserver needs no
        // separate compile step.
        Process meta = new ProcessBuilder("java", new File("stubs/MetaServer.java").getAbsolutePath())
                .redirectErrorStream(true).redirectOutput(new File(dir, "meta.log")).start();
        int port = ServerProzess.freierPort();
        Process server = null;
        try {
            // This loop has no bound of its own; the 60 s test timeout ends it if listening never
            // appears.
            while (!ServerProzess.lies(new File(dir, "meta.log")).contains("listening"))
                Thread.sleep(100);
            // starte is used instead of starteServer so that the JVM option can be passed; host
            // names are then looked up through stubs/hosts.
            server = ServerProzess.starte(dir, new String[] { "-Djdk.net.hosts.file=" + new File("stubs/hosts").getAbsolutePath() },
                    "de.ixmeto.server.Main", "meta", "port=" + port);
            // starte does not wait for the server, so the test waits for the log line about the
            // control socket.
            while (!ServerProzess.lies(new File(dir, "Main.log")).contains("Steuerungssocket auf Port"))
                Thread.sleep(100);
            // The empty password is sent as PASSWD followed by a single space.
            assertEquals("SPIEL_ANGEMELDET", ServerProzess.frage(port, "NEU 2", "NAME met", "PASSWD ", "TIMEOUT 2000"));
            new ServerProzess.Verbindung(port, "JOIN met", "PASSWD ", "NAME a", "ALTER 3").bis("SPIELER_ANGEMELDET a");
            // The metaserver must see the greeting, the game with its port, privacy, player count
            // and timeout, and then the join, in that order.
            String erwartet = "HELLO\nNEU met\nPORT " + port + "\nPRIVACY PUBLIC\nMAXPLAYER 2\nTIMEOUT 2000\nJOIN met\n";
            String log = "";
            // Polls the log up to 100 times at 100 ms, since these lines may arrive after the join
            // is confirmed.
            for (int i = 0; i < 100 && !log.contains(erwartet); i++) {
                Thread.sleep(100);
                log = ServerProzess.lies(new File(dir, "meta.log"));
            }
            assertTrue(log, log.contains(erwartet));
        } finally {
            if (server != null)
                server.destroy();
            meta.destroy();
        }
    }

    @Test
    public void ohneMetaserverDientDerServerTrotzdem() throws Exception {
        int port = ServerProzess.freierPort();
        // meta with no metaserver process running: the server still answers PING and logs that it
        // could not connect.
        Process p = ServerProzess.starteServer(tmp.getRoot(), port, "meta");
        try {
            assertEquals("PONG", ServerProzess.frage(port, "PING"));
            assertTrue(ServerProzess.lies(new File(tmp.getRoot(), "Main.log")).contains("Konnte keine Verbindung zum Metaserver aufnehmen."));
        } finally {
            p.destroy();
        }
    }
}
