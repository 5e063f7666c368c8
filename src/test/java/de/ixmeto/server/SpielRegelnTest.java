/*
 * Checks the game rules directly on the server classes, without a running server. Moves on a
 * Spielfeld go through Spielzug, castle scoring and splitting through Burg, point and brick
 * counting through Spieler, and reading lines through Parser. fehler turns a move into its error
 * number, the first four characters of the refusal message, or into an empty string if the move is
 * accepted. The private round field of Spiel and the private methods of Spieler are reached by
 * reflection, so the tests can set the round and call the brick and card logic directly.
 */
package de.ixmeto.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.io.PrintWriter;

import org.junit.Test;

/** The rules the game jobs rest on: Spielzug, Burg, Spieler and Parser. */
public class SpielRegelnTest {

    /**
     * JUnit makes a new instance for each test method, so every test starts on an unplayed board.
     */
    private final Spielfeld feld = new Spielfeld();
    private final Spielzug zug = new Spielzug(feld);

    /** Runs the move and returns the error number it is refused with, or "" if it passes. */
    private interface Aufruf {
        void tue() throws ZugfehlerException;
    }

    private static String fehler(Aufruf a) {
        try {
            a.tue();
            return "";
        } catch (ZugfehlerException e) {
            // Refusal messages begin with the four-digit error number, for example 1003.
            return e.getMessage().substring(0, 4);
        }
    }

    @Test
    public void ritterSetzen() throws Exception {
        assertEquals("1003", fehler(() -> zug.erstenRitterEinsetzen(0, 0, 1))); // height 0
        assertEquals("", fehler(() -> zug.erstenRitterEinsetzen(2, 2, 1)));
        assertEquals("1003", fehler(() -> zug.erstenRitterEinsetzen(2, 2, 2))); // taken
        assertEquals("1003", fehler(() -> zug.ritterEinsetzen(3, 3, 1))); // no own knight beside
        assertEquals("1003", fehler(() -> zug.ritterEinsetzen(2, 3, 2))); // beside another colour
        assertEquals("", fehler(() -> zug.ritterEinsetzen(2, 3, 1)));
        assertEquals(1, feld.getFigur(2, 3));
        assertEquals("1003", fehler(() -> zug.ritterEinsetzen(9, 9, 1)));
    }

    @Test
    public void koenigUndBausteine() throws Exception {
        zug.erstenRitterEinsetzen(2, 2, 1);
        assertEquals("1003", fehler(() -> zug.versetzeKoenigAuf(2, 2))); // a knight stands there
        assertEquals("1003", fehler(() -> zug.versetzeKoenigAuf(0, 0))); // height 0
        assertEquals("", fehler(() -> zug.versetzeKoenigAuf(5, 5)));
        // The second placement moves the king off (5,5), which then holds -1, and makes the castle
        // at (5,2) the king's castle.
        assertEquals("", fehler(() -> zug.versetzeKoenigAuf(5, 2)));
        assertEquals(-1, feld.getFigur(5, 5));
        assertTrue(feld.getBurg(5, 2).isKoenigsBurg());
        assertFalse(feld.getBurg(5, 5).isKoenigsBurg());

        assertEquals("1013", fehler(() -> zug.setzeBaustein(0, 0))); // would be a new castle
        assertEquals("1006", fehler(() -> zug.setzeBaustein(2, 2))); // knight on it
        // erlaubtSetzeBaustein agrees with setzeBaustein for (2,3), the field beside the knight's
        // castle.
        assertTrue(zug.erlaubtSetzeBaustein(2, 3));
        assertEquals("", fehler(() -> zug.setzeBaustein(2, 3)));
        // The brick at (2,3) joins the castle at (2,2), so its base grows to 2 fields.
        assertEquals(2, feld.getBurg(2, 2).getGrundflaeche());
    }

    @Test
    public void ritterZiehen() throws Exception {
        zug.erstenRitterEinsetzen(2, 2, 1);
        assertEquals("1008", fehler(() -> zug.ritterZiehen(2, 5, 2, 6, 1))); // no knight of colour 1
        assertEquals("", fehler(() -> zug.ritterZiehen(2, 2, 2, 3, 1))); // one step down
        assertEquals(-1, feld.getFigur(2, 2));
        assertEquals(1, feld.getFigur(2, 3));
        // Two bricks leave (2,2) two levels above (2,3), so moving back up is refused with 1005.
        feld.incHoehe(2, 2);
        feld.incHoehe(2, 2);
        assertEquals("1005", fehler(() -> zug.ritterZiehen(2, 3, 2, 2, 1))); // two levels up
        assertEquals("1018", fehler(() -> zug.ritterZiehen(2, 3, 6, 6, 1))); // far, no castle between
        // laufeDiagonal takes the colour 1 knight from (2,3) one step diagonally to (3,4).
        assertEquals("", fehler(() -> zug.laufeDiagonal(2, 3, 1, 3, 4)));
        assertEquals("1003", fehler(() -> zug.laufeDiagonal(3, 4, 1, 3, 5))); // straight
    }

    @Test
    public void burgWertung() throws Exception {
        zug.erstenRitterEinsetzen(2, 2, 1);
        zug.setzeBaustein(2, 3);
        zug.setzeBaustein(2, 3);
        Burg burg = feld.getBurg(2, 2);
        assertEquals(2, burg.ritterPunkte(1)); // base 2 times height 1
        assertEquals(0, burg.ritterPunkte(2));
        assertEquals(0, burg.koenigsPunkte(1, 1)); // no king
        zug.versetzeKoenigAuf(2, 3);
        // With the king moved onto (2,3) of this castle, its king points become 5.
        assertEquals(5, burg.koenigsPunkte(1, 1));
        assertEquals(0, burg.koenigsPunkte(1, 2)); // knight not at height 2
    }

    @Test
    public void burgTrennenUndAbbauen() throws Exception {
        // These two bricks together with the raised field at (5,5) form one castle of three
        // fields.
        feld.incHoehe(5, 6);
        feld.incHoehe(6, 6); // castle (5,5) (5,6) (6,6), bent at (5,6)
        Burg burg = feld.getBurg(5, 5);
        assertEquals(3, burg.getGrundflaeche());
        // Moving the brick at the bend would split the castle, refused with 1012; removing the end
        // at (6,6) would not split it.
        assertEquals("1012", fehler(() -> zug.versetzeBaustein(5, 6, 0, 0)));
        assertFalse(burg.wirdGetrennt(6, 6));
        feld.incHoehe(6, 6);
        // A third brick on (6,6) makes the castle's height 2, and taking it off brings it back to
        // 1.
        assertEquals(2, burg.getHoehe());
        feld.entferneStein(6, 6);
        assertEquals(1, burg.getHoehe());

        feld.incHoehe(2, 3); // (2,4) now touches the castles of (2,2) and (2,5)
        feld.setFigur(2, 4, 1);
        // Pushing a brick under the knight at (2,4) would merge two castles and is refused with
        // 1009; the refused push leaves the height at 0.
        assertEquals("1009", fehler(() -> zug.unterschiebeBaustein(2, 4, 1)));
        assertEquals(0, feld.getHoehe(2, 4));
    }

    /** The client side of a new connection on localhost; the server side is dropped. */
    private static Socket verbunden() throws Exception {
        // Port 0 takes any free port; the accepted server-side socket is neither kept nor closed.
        ServerSocket server = new ServerSocket(0);
        Socket client = new Socket("localhost", server.getLocalPort());
        server.accept();
        server.close();
        return client;
    }

    private static Spieler spieler(Spiel spiel, String name) throws Exception {
        Spieler s = new Spieler(verbunden(), spiel);
        s.setName(name);
        spiel.addSpieler(s);
        return s;
    }

    @Test
    public void punkteUeberspringenBesetzteWerte() throws Exception {
        Spiel spiel = new Spiel(3, "p", "", 1500);
        Spieler a = spieler(spiel, "a");
        Spieler b = spieler(spiel, "b");
        Spieler c = spieler(spiel, "c");
        // a and b hold the totals 2 and 3, so when c adds 2 it skips both and ends at 4; adding 0
        // changes nothing.
        a.incPunkte(2);
        b.incPunkte(3);
        c.incPunkte(2); // 2 and 3 are taken
        assertEquals(4, c.getPunkte());
        c.incPunkte(0);
        assertEquals(4, c.getPunkte());
    }

    private static int bausteine(Spieler s, Spiel spiel, int runde) throws Exception {
        Field f = Spiel.class.getDeclaredField("runde");
        f.setAccessible(true);
        // Sets the private round counter, then calls the private berechneBausteine so that the
        // result belongs to that round.
        f.setInt(spiel, runde);
        Method m = Spieler.class.getDeclaredMethod("berechneBausteine");
        m.setAccessible(true);
        m.invoke(s);
        return s.getBausteine();
    }

    @Test
    public void bausteineProZug() throws Exception {
        Spiel zwei = new Spiel(2, "z", "", 1500);
        Spieler z = spieler(zwei, "z");
        spieler(zwei, "y");
        // Two players get 3 bricks in round 1, while four players get 2.
        assertEquals(3, bausteine(z, zwei, 1));
        Spiel vier = new Spiel(4, "v", "", 1500);
        Spieler v = spieler(vier, "v");
        for (int i = 2; i <= 4; i++)
            spieler(vier, "v" + i);
        assertEquals(2, bausteine(v, vier, 1));
        assertEquals(3, bausteine(v, vier, 2)); // two left over: one saved brick is used
        assertEquals(3, bausteine(v, vier, 3)); // three more left over, the phase keeps at most three
    }

    @Test
    public void dritteKarteBleibtImStapel() throws Exception {
        Spiel spiel = new Spiel(2, "k", "", 1500);
        Spieler s = spieler(spiel, "k");
        spieler(spiel, "l");
        Field karten = Spieler.class.getDeclaredField("neueKarten");
        karten.setAccessible(true);
        // The player is given two new cards, so drawing a third is refused.
        karten.set(s, new int[] { 3, 4 });
        int vorher = spiel.spielfeld.stapel.size();
        Method ziehe = Spieler.class.getDeclaredMethod("zieheKarte", String.class);
        ziehe.setAccessible(true);
        try {
            ziehe.invoke(s, "ZIEHE_KARTE");
            fail();
        } catch (java.lang.reflect.InvocationTargetException e) {
            // Reflection wraps the thrown exception, so its cause must be the
            // AktionskarteException.
            assertTrue(e.getCause() instanceof AktionskarteException);
        }
        // The stack keeps its size, so the refused draw took no card.
        assertEquals(vorher, spiel.spielfeld.stapel.size());
    }

    @Test
    public void parserAufFalschenZeilen() throws Exception {
        ServerSocket server = new ServerSocket(0);
        Socket client = new Socket("localhost", server.getLocalPort());
        Socket s = server.accept();
        PrintWriter pw = new PrintWriter(client.getOutputStream(), true);
        // One message: NEU 2, then Y 3, an X with a non-number, an X without a value and a NAME
        // followed by a single space.
        pw.print("NEU 2\nY 3\nX abc\nX\nNAME \n");
        pw.flush();
        Parser p = new Parser(s);
        assertEquals("NEU", p.getMessage());
        assertEquals(2, p.getInteger("NEU"));
        try {
            // The lookup for X meets the Y line and fails.
            p.getInteger("X");
            fail();
        } catch (WrongDataException e) {
            assertEquals(3, p.getInteger("Y")); // the refused line stays
        }
        for (int i = 0; i < 2; i++) {
            try {
                p.getInteger("X");
                fail();
            } catch (WrongDataException e) {
                // "X abc", then "X": consumed
            }
        }
        // NAME followed by a single space gives the empty string.
        assertEquals("", p.getString("NAME"));
        client.close();
        try {
            // After the client closes, the stream ends and asking for another value fails.
            p.getInteger("X");
            fail();
        } catch (WrongDataException e) {
            // the stream ended
        }
        // Once the stream has ended, there is no message name left to read.
        assertEquals(null, p.getMessage());
        server.close();
    }
}
