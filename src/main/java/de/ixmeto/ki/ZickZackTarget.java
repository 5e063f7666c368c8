/*
 * Three-point target: two stones on to, then the figure moves from from onto it. setup applies
 * this to the ki's spielfeld and the fields' figures, takes two bricks and adds a bonus to
 * ki.zusatzpunkte. cleanup reverses each step, including that same bonus, and getAktionen lists
 * the three actions in the same order.
 */
package de.ixmeto.ki;

import de.ixmeto.server.Spielfeld;
import de.ixmeto.server.Spielfeldchen;

import java.util.Vector;

public class ZickZackTarget extends Target
{
	private UllisAim ki;
    private Spielfeldchen from, to;
    private int sonderpunkte;
	
	public ZickZackTarget(UllisAim ki, Spielfeldchen from, Spielfeldchen to)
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
        return 3;
    }

    /* (non-Javadoc)
	 * @see de.ixmeto.ki.Target#setup()
	 */
	public void setup()
	{
        // place two bricks
        ki.spielfeld.incHoehe(to.getX(), to.getY());
        ki.spielfeld.incHoehe(to.getX(), to.getY());
        int player = from.getFigur();
        from.setFigur(-1);
        to.setFigur(player);

        ki.bausteine -= 2;
        
        // calculate extra points
        Vector neighbours = from.getAngrenzendeFelder();
        neighbours.addAll(to.getAngrenzendeFelder());
        // Vector.remove drops only the first occurrence of from and of to.
        neighbours.remove(from);
        neighbours.remove(to);
        // The bonus is 3 unless a neighbour of from or to whose height is one below from's holds a
        // figure other than -1, 0 or ki.meineFarbe. Example: from at height 2 and a neighbour at
        // height 1 with figure 3, while meineFarbe is 1, gives 0. A field next to both is checked
        // twice, with the same result.
        sonderpunkte = 3;
        for (int j = 0; j < neighbours.size(); j++) 
        {
            Spielfeldchen n = (Spielfeldchen) neighbours.elementAt(j);
            int nb = n.getFigur();
            if (n.getHoehe() == (from.getHoehe() - 1))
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
	 * @see de.ixmeto.ki.Target#cleanup()
	 */
	public void cleanup()
	{
        // Reads the figure from to, where setup left it.
        int player = to.getFigur();

        to.setFigur(-1);
        from.setFigur(player);
        ki.spielfeld.entferneStein(to.getX(), to.getY());
        ki.spielfeld.entferneStein(to.getX(), to.getY());
        ki.bausteine += 2;

        ki.zusatzpunkte -= sonderpunkte;
        
	}

	/* (non-Javadoc)
	 * @see de.ixmeto.ki.Target#getAktionen()
	 */
	public Aktion[] getAktionen()
	{
		return new Aktion[] {
			new Aktion("SETZE_BAUSTEIN", to.getX(), to.getY()),
			new Aktion("SETZE_BAUSTEIN", to.getX(), to.getY()),
			new Aktion(
				"ZIEHE_RITTER",
				from.getX(),
				from.getY(),
				to.getX(),
				to.getY()) };
	}

    /* (non-Javadoc)
     * @see de.ixmeto.ki.Target#valid(de.ixmeto.server.Spielfeld)
     */
    public boolean valid(Spielfeld spf)
    {
        return !spf.burgenWerdenVerbunden(to.getX(), to.getY());
    }
    
    /* (non-Javadoc)
     * @see de.ixmeto.ki.Target#cooleMessage()
     */
    public String cooleMessage()
    {
        return "Und Hopp! Raufgelaufen!";
    }
}
