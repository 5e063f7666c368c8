/*
 * Target that moves one knight between two cells. setup plays the move on the cells' states and
 * cleanup plays it back, so the two must alternate. getAktionen gives the single move, at the
 * inherited cost of one point.
 */
package de.ixmeto.ki;

import de.ixmeto.server.Board;
import de.ixmeto.server.Cell;

public class EasyGoingTarget extends AbstractTarget
{
	private Board board;
	private Cell from, to;

	public EasyGoingTarget(Board b, Cell from, Cell to)
	{
		super();
		board = b;
		this.from = from;
		this.to = to;
	}

	/* (non-Javadoc)
	 * @see de.ixmeto.ki.AbstractTarget#setup()
	 */
	public void setup()
	{
		int player = from.state;
		from.setState(-1);
		to.setState(player);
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
	}

	/* (non-Javadoc)
	 * @see de.ixmeto.ki.AbstractTarget#getAktionen()
	 */
	public KiAction[] getAktionen()
	{
		return new KiAction[] {
			new KiAction(
				"ZIEHE_RITTER",
				from.c,
				from.r,
				to.c,
				to.r) };
	}

	/* (non-Javadoc)
	 * @see de.ixmeto.ki.AbstractTarget#cooleMessage()
	 */
	public String cooleMessage()
	{
		return "Easy going. Einfach hoch.";
	}
}
