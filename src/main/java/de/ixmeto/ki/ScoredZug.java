/*
 * Scored sequence of actions. The search pushes and pops actions in step with its board changes
 * and takes a snapshot with getMovesClone when a line scores best. toString and toServer walk the
 * stack from bottom to top, so actions come out in the order they were pushed.
 */
package de.ixmeto.ki;

import java.util.Iterator;
import java.util.Stack;

public class ScoredZug {
	
	private Stack moves = new Stack();
	public int score;
	public String message = null;
	
	public ScoredZug()
	{
		super();
	}

	/**
	 * Keeps the given stack itself; callers pass a clone, so later push and pop on the live
	 * sequence leave this one unchanged.
	 */
	public ScoredZug(Stack movesClone)
	{
		super();
		this.moves = movesClone;
	}
	
	public ScoredZug(Stack movesClone, String s)
	{
		super();
		this.moves = movesClone;
		message = s;
	}
	
	public void push(KiAction a)
	{
		if (a.type.equals("SETZE_RITTER")) {
		}
		moves.push(a);
	}
	
	public KiAction pop()
	{
		return (KiAction) moves.pop();
	}
	
	public Stack getMovesClone()
	{
		// Stack.clone copies shallowly: the KiAction objects are shared, but the sequence is
		// independent.
		return (Stack) moves.clone();
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		for (Iterator iter = moves.iterator(); iter.hasNext(); ) {
			KiAction element = (KiAction) iter.next();
			sb.append(element+";");
		}
		// Drops the trailing semicolon; needs at least one action, because with none the index is
		// -1 and deleteCharAt throws.
		sb.deleteCharAt(sb.length()-1);
		return sb.toString();
	}
	
	public String toServer()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("ZUG");
		for (Iterator iter = moves.iterator(); iter.hasNext(); ) {
			KiAction element = (KiAction) iter.next();
			sb.append(element.toServer());
		}
		sb.append("\nZUGENDE");
		return sb.toString();
	}
	
	public int countPlacedKnights() {
		int ritter = 0;
		for (Iterator iter = moves.iterator(); iter.hasNext(); ) {
			KiAction a = (KiAction) iter.next();
			if (a.type.equals("SETZE_RITTER")) {
				++ritter;
			}
		}
		return ritter;
	}
	
}
