/*
 * Five-point target that leaves the knight on from with two more stones under it and one more
 * stone on to. setup applies this to the ki's spielfeld and the cell states and takes three bricks
 * from ki.bausteine. cleanup undoes it in reverse order, and getAktionen lists the five actions in
 * playing order: stone on to, move there, two stones on from, move back.
 */
package de.ixmeto.ki;

import de.ixmeto.server.Board;
import de.ixmeto.server.Cell;

public class ZackZackMoveTarget extends AbstractTarget
{
    private Cell from, to;
    private UllisAim ki;

    public ZackZackMoveTarget(Cell from, Cell to, UllisAim ki)
    {
        super();
        this.ki = ki;
        this.from = from;
        this.to = to;
    }

    /* (non-Javadoc)
     * @see de.ixmeto.ki.AbstractTarget#aktionspunkte()
     */
    public int aktionspunkte()
    {
        return 5;
    }

    /* (non-Javadoc)
     * @see de.ixmeto.ki.AbstractTarget#setup()
     */
    public void setup()
    {
        // The knight's moves are replayed on the cell states in the same order as getAktionen, so
        // the two stones on from are set while the knight stands on to; at the end the knight is
        // back on from.
        ki.spielfeld.incHoehe(to.c, to.r);
        int player = from.state;
        from.setState(-1);
        to.setState(player);
        // place two bricks
        ki.spielfeld.incHoehe(from.c, from.r);
        ki.spielfeld.incHoehe(from.c, from.r);
        to.setState(-1);
        from.setState(player);

        // Three stones are used, matching the three SETZE_BAUSTEIN actions.
        ki.bausteine -= 3;
    }

    /* (non-Javadoc)
     * @see de.ixmeto.ki.AbstractTarget#cleanup()
     */
    public void cleanup()
    {
        // Reads from, because setup ends with the knight back there; cleanup must follow a setup.
        int player = from.state;

        from.setState(-1);
        to.setState(player);
        ki.spielfeld.entferneStein(from.c, from.r);
        ki.spielfeld.entferneStein(from.c, from.r);
        to.setState(-1);
        from.setState(player);
        ki.spielfeld.entferneStein(to.c, to.r);
        ki.bausteine += 3;
    }

    /* (non-Javadoc)
     * @see de.ixmeto.ki.AbstractTarget#getAktionen()
     */
    public KiAction[] getAktionen()
    {
        return new KiAction[] {
            new KiAction("SETZE_BAUSTEIN", to.c, to.r),
            new KiAction(
                "ZIEHE_RITTER",
                from.c,
                from.r,
                to.c,
                to.r),
            new KiAction("SETZE_BAUSTEIN", from.c, from.r),
            new KiAction("SETZE_BAUSTEIN", from.c, from.r),
            new KiAction(
                "ZIEHE_RITTER",
                to.c,
                to.r,
                from.c,
                from.r)};
    }

    /* (non-Javadoc)
     * @see de.ixmeto.ki.AbstractTarget#valid(de.ixmeto.server.Board)
     */
    public boolean valid(Board spf)
    {
        // The target is refused when the board reports to as shared.
        return !spf.isShared(to.c, to.r);
    }
    
    /* (non-Javadoc)
     * @see de.ixmeto.ki.AbstractTarget#cooleMessage()
     */
    public String cooleMessage()
    {
        return "Zack-Zack -- hoch gehts.";
    }
}
