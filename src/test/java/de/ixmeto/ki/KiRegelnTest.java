package de.ixmeto.ki;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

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
        assertEquals("ZUG\nAKTION NEHME_PUNKT\nAKTION SETZE_BAUSTEIN\nX 2\nY 3"
                + "\nAKTION ZIEHE_RITTER\nX 2\nY 2\nX 2\nY 3\nAKTION SETZE_RITTER\nX 4\nY 4\nZUGENDE", zug.toServer());
        assertEquals(1, zug.gesetzteRitter());
    }

    @Test
    public void zweiSpielerSpielenVierRundenJePhase() {
        SpielStatus st = new SpielStatus(2);
        st.spieler = new String[] { "a", "b" };
        st.phase = 2;
        st.runde = 1;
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
}
