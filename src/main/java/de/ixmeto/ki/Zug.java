/*
 * Action sequence with a value and an optional message. Aktion objects are pushed and popped as a
 * stack and copied with getAktionenClone. toString and toServer walk them from bottom to top, and
 * toServer wraps the actions' server lines in ZUG and ZUGENDE.
 */
package de.ixmeto.ki;

import java.util.Iterator;
import java.util.Stack;

public class Zug
{
	private Stack aktionen = new Stack();
	private int wert;
	private String myMessage = null;
	
	public Zug()
	{
		super();
	}

	/**
	 * Keeps the given stack itself rather than copying it, so the caller must not change it
	 * afterwards.
	 */
	public Zug(Stack aktionenClone)
	{
		super();
		aktionen = aktionenClone;
	}
	
	public Zug(Stack aktionenClone, String s)
	{
		super();
		aktionen = aktionenClone;
		myMessage = s;
	}
	
	public void push(Aktion a)
	{
		if (a.getType().equals("SETZE_RITTER")) {
		}
		aktionen.push(a);
	}
	
	public Aktion pop()
	{
		return (Aktion) aktionen.pop();
	}
	
	public Stack getAktionenClone()
	{
		return (Stack) aktionen.clone();
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		for (Iterator iter = aktionen.iterator(); iter.hasNext(); ) {
			Aktion element = (Aktion) iter.next();
			sb.append(element+";");
		}
		// Removes the last semicolon; needs at least one action, because with none the index is -1
		// and deleteCharAt throws.
		sb.deleteCharAt(sb.length()-1);
		return sb.toString();
	}
	
	public String toServer()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("ZUG");
		for (Iterator iter = aktionen.iterator(); iter.hasNext(); ) {
			Aktion element = (Aktion) iter.next();
			sb.append(element.toServer());
		}
		sb.append("\nZUGENDE");
		return sb.toString();
	}
	
	/**
	 * Counts the SETZE_RITTER actions, that is, the knights placed in this move.
	 */
	public int gesetzteRitter() {
		int ritter = 0;
		for (Iterator iter = aktionen.iterator(); iter.hasNext(); ) {
			Aktion aktion = (Aktion) iter.next();
			if (aktion.getType().equals("SETZE_RITTER")) {
				++ritter;
			}
		}
		return ritter;
	}
	
	public int getWert()
	{
		return wert;
	}

	public void setWert(int wert)
	{
		this.wert = wert;
	}

	public void setMessage(String s)
	{
		myMessage = s;
	}
	
	public String getMessage() {
		return myMessage;
	}
}
