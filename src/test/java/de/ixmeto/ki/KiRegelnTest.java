/*
 * Tests the computer-player side without a server: the text a Zug sends, how SpielStatus moves
 * through rounds and phases, and what an Aim suggests for a given board. The Aim runs on a thread
 * of its own. besterVorschlag gives it a receiver, starts one calculation and then blocks on a
 * semaphore until the Aim reports the end. It returns the last suggestion collected, which the
 * tests treat as the best one.
 */
package de.ixmeto.ki;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import org.junit.Test;

import de.ixmeto.server.Spielfeld;

/** What the computer players send rests on Zug.toServer and on SpielStatus counting the rounds. */
public class KiRegelnTest {

    @Test
    public void zugFuerDenServer() {
        Zug zug = new Zug();
        assertEquals("ZUG\nZUGENDE", zug.toServer()); // the empty move UllisAim sends when it found none
        zug.push(new Aktion("NEHME_PUNKT"));
        zug.push(new Aktion("SETZE_BAUSTEIN", 2, 3));
        zug.push(new Aktion("ZIEHE_RITTER", 2, 2, 2, 3));
        zug.push(new Aktion("SETZE_RITTER", 4, 4));
        // Each action becomes an AKTION line followed by its X and Y lines, in push order;
        // ZIEHE_RITTER carries two coordinate pairs.
        assertEquals("ZUG\nAKTION NEHME_PUNKT\nAKTION SETZE_BAUSTEIN\nX 2\nY 3"
                + "\nAKTION ZIEHE_RITTER\nX 2\nY 2\nX 2\nY 3\nAKTION SETZE_RITTER\nX 4\nY 4\nZUGENDE", zug.toServer());
        // The ZIEHE_RITTER action is not counted; only the one SETZE_RITTER is.
        assertEquals(1, zug.gesetzteRitter());
    }

    @Test
    public void zweiSpielerSpielenVierRundenJePhase() {
        SpielStatus st = new SpielStatus(2);
        st.spieler = new String[] { "a", "b" };
        st.phase = 2;
        st.runde = 1;
        // With two players a phase has four rounds: three calls take round 1 to 4, and the fourth
        // wraps to round 1 of phase 3.
        for (int i = 0; i < 3; i++)
            st.neueRunde();
        assertEquals(4, st.runde);
        assertEquals(2, st.phase);
        st.neueRunde();
        assertEquals(1, st.runde);
        assertEquals(3, st.phase);

        SpielStatus drei = new SpielStatus(3); // later phases have three rounds
        drei.spieler = new String[] { "a", "b", "c" };
        drei.phase = 2;
        drei.runde = 3;
        drei.neueRunde();
        assertEquals(1, drei.runde);
        assertEquals(3, drei.phase);
    }

    /** Runs one search of the Aim and returns its last, best suggestion, or null. */
    private static Zug besterVorschlag(Aim aim, Spielfeld feld, SpielStatus st) throws Exception {
        // Vector is synchronized, so the Aim's thread can add suggestions while this thread later
        // reads them.
        final Vector vorschlaege = new Vector();
        final Semaphore fertig = new Semaphore(0);
        aim.setZugEmpfaenger(new ZugEmpfaenger() {
            public void zugVorschlagEingetroffen(Zug z) { vorschlaege.add(z); }
            public void zugRechnungBeendet(String s) { fertig.release(); }
            public void updateTimeout() { }
        });
        aim.rechneZuegeAus(feld, st, 2, 0);
        // Blocks until zugRechnungBeendet releases the single permit; suggestions sent after that
        // are not waited for.
        fertig.acquire();
        return vorschlaege.isEmpty() ? null : (Zug) vorschlaege.lastElement();
    }

    @Test(timeout = 120000)
    public void aimZaehltGekauftePunkteUndVerbauteSteine() throws Exception {
        Aim aim = new Aim();
        new Thread(aim).start();
        SpielStatus st = new SpielStatus(4);
        st.spieler = new String[] { "a", "b", "c", "d" };
        st.phase = 1;
        st.runde = 1;
        // colour 2 without a knight: only the points bought raise the value
        Zug zug = besterVorschlag(aim, new Spielfeld(), st);
        // With no knight of its own on the empty board, the Aim spends the whole move on
        // NEHME_PUNKT, five times.
        assertEquals("NEHME_PUNKT;NEHME_PUNKT;NEHME_PUNKT;NEHME_PUNKT;NEHME_PUNKT", zug.toString());

        Spielfeld feld = new Spielfeld();
        feld.setFigur(2, 2, 2);
        zug = besterVorschlag(aim, feld, st); // builds both of its two stones
        assertEquals(2, zug.toString().split("SETZE_BAUSTEIN").length - 1);
        st.runde = 2;
        // A second round on the same board; the private field bausteine is then read by
        // reflection.
        besterVorschlag(aim, feld, st);
        Field bausteine = Aim.class.getDeclaredField("bausteine");
        bausteine.setAccessible(true);
        assertEquals(2, bausteine.getInt(aim)); // nothing was saved
        aim.terminiere();
    }
}
