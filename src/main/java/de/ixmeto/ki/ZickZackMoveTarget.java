/*
 * Three-point target: two stones on to, then the knight moves from from onto it. setup applies
 * this to the ki's spielfeld and the cell states, takes two bricks and adds a bonus to
 * ki.zusatzpunkte. cleanup reverses each step, including that same bonus, and getAktionen lists
 * the three actions in the same order.
 */
package de.ixmeto.ki;

import de.ixmeto.server.Board;
import de.ixmeto.server.Cell;

import java.util.Vector;

public class ZickZackMoveTarget extends AbstractTarget
{
	private UllisAim ki;
    private Cell from, to;
    private int sonderpunkte;
	
	public ZickZackMoveTarget(UllisAim ki, Cell from, Cell to)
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
        return 3;
    }

    /* (non-Javadoc)
	 * @see de.ixmeto.ki.AbstractTarget#setup()
	 */
	public void setup()
	{
        // place two bricks
        ki.spielfeld.incHoehe(to.c, to.r);
        ki.spielfeld.incHoehe(to.c, to.r);
        int player = from.state;
        from.setState(-1);
        to.setState(player);

        ki.bausteine -= 2;
        
        // calculate extra points
        Vector neighbours = from.getNeighbours();
        neighbours.addAll(to.getNeighbours());
        // Vector.remove drops only the first occurrence of from and of to.
        neighbours.remove(from);
        neighbours.remove(to);
        // The bonus is 3 unless a neighbour of from or to lying one level below from holds a state
        // other than -1, 0 or ki.meineFarbe. Example: from.value 2 and a neighbour of value 1 with
        // state 3, while meineFarbe is 1, gives 0. A cell next to both is checked twice, with the
        // same result.
        sonderpunkte = 3;
        for (int j = 0; j < neighbours.size(); j++) 
        {
            Cell n = (Cell) neighbours.elementAt(j);
            int nb = n.state;
            if (n.value == (from.value - 1))
            {
                if (!(nb == -1 || nb == 0 || nb == ki.meineFarbe))
                {
                    sonderpunkte = 0;
                }
            }
        }
        // sonderpunkte is kept so cleanup subtracts exactly what was added; a second setup before
        // cleanup would overwrite it.
        ki.zusatzpunkte += sonderpunkte;
	}

	/* (non-Javadoc)
	 * @see de.ixmeto.ki.AbstractTarget#cleanup()
	 */
	public void cleanup()
	{
        // Reads the knight from to, where setup left it.
        int player = to.state;

        to.setState(-1);
        from.setState(player);
        ki.spielfeld.entferneStein(to.c, to.r);
        ki.spielfeld.entferneStein(to.c, to.r);
        ki.bausteine += 2;

        ki.zusatzpunkte -= sonderpunkte;
        
	}

	/* (non-Javadoc)
	 * @see de.ixmeto.ki.AbstractTarget#getAktionen()
	 */
	public KiAction[] getAktionen()
	{
		return new KiAction[] {
			new KiAction("SETZE_BAUSTEIN", to.c, to.r),
			new KiAction("SETZE_BAUSTEIN", to.c, to.r),
			new KiAction(
				"ZIEHE_RITTER",
				from.c,
				from.r,
				to.c,
				to.r) };
	}

    /* (non-Javadoc)
     * @see de.ixmeto.ki.AbstractTarget#valid(de.ixmeto.server.Board)
     */
    public boolean valid(Board spf)
    {
        return !spf.isShared(to.c, to.r);
    }
    
    /* (non-Javadoc)
     * @see de.ixmeto.ki.AbstractTarget#cooleMessage()
     */
    public String cooleMessage()
    {
        return "Und Hopp! Raufgelaufen!";
    }
}
