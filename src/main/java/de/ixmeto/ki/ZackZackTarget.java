/*
 * Five-point target that leaves the figure on from with two more stones under it and one more
 * stone on to. setup applies this to the ki's spielfeld and the fields' figures and takes three
 * bricks from ki.bausteine. cleanup undoes it in reverse order, and getAktionen lists the five
 * actions in playing order: stone on to, move there, two stones on from, move back.
 */
package de.ixmeto.ki;

import de.ixmeto.server.Spielfeld;
import de.ixmeto.server.Spielfeldchen;

public class ZackZackTarget extends Target
{
    private Spielfeldchen from, to;
    private UllisAim ki;

    public ZackZackTarget(Spielfeldchen from, Spielfeldchen to, UllisAim ki)
    {
        super();
        this.ki = ki;
        this.from = from;
        this.to = to;
    }

    /* (non-Javadoc)
     * @see de.ixmeto.ki.Target#aktionspunkte()
     */
    public int aktionspunkte()
    {
        return 5;
    }

    /* (non-Javadoc)
     * @see de.ixmeto.ki.Target#setup()
     */
    public void setup()
    {
        // The figure's moves are replayed on the fields in the same order as getAktionen, so the
        // two stones on from are set while the figure stands on to; at the end it is back on from.
        ki.spielfeld.incHoehe(to.getX(), to.getY());
        int player = from.getFigur();
        from.setFigur(-1);
        to.setFigur(player);
        // place two bricks
        ki.spielfeld.incHoehe(from.getX(), from.getY());
        ki.spielfeld.incHoehe(from.getX(), from.getY());
        to.setFigur(-1);
        from.setFigur(player);

        // Three stones are used, matching the three SETZE_BAUSTEIN actions.
        ki.bausteine -= 3;
    }

    /* (non-Javadoc)
     * @see de.ixmeto.ki.Target#cleanup()
     */
    public void cleanup()
    {
        // Reads from, because setup ends with the figure back there; cleanup must follow a setup.
        int player = from.getFigur();

        from.setFigur(-1);
        to.setFigur(player);
        ki.spielfeld.entferneStein(from.getX(), from.getY());
        ki.spielfeld.entferneStein(from.getX(), from.getY());
        to.setFigur(-1);
        from.setFigur(player);
        ki.spielfeld.entferneStein(to.getX(), to.getY());
        ki.bausteine += 3;
    }

    /* (non-Javadoc)
     * @see de.ixmeto.ki.Target#getAktionen()
     */
    public Aktion[] getAktionen()
    {
        return new Aktion[] {
            new Aktion("SETZE_BAUSTEIN", to.getX(), to.getY()),
            new Aktion(
                "ZIEHE_RITTER",
                from.getX(),
                from.getY(),
                to.getX(),
                to.getY()),
            new Aktion("SETZE_BAUSTEIN", from.getX(), from.getY()),
            new Aktion("SETZE_BAUSTEIN", from.getX(), from.getY()),
            new Aktion(
                "ZIEHE_RITTER",
                to.getX(),
                to.getY(),
                from.getX(),
                from.getY())};
    }

    /* (non-Javadoc)
     * @see de.ixmeto.ki.Target#valid(de.ixmeto.server.Spielfeld)
     */
    public boolean valid(Spielfeld spf)
    {
        // The target is refused when burgenWerdenVerbunden holds for to.
        return !spf.burgenWerdenVerbunden(to.getX(), to.getY());
    }
    
    /* (non-Javadoc)
     * @see de.ixmeto.ki.Target#cooleMessage()
     */
    public String cooleMessage()
    {
        return "Zack-Zack -- hoch gehts.";
    }
}
