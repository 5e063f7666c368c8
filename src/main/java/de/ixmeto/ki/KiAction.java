/*
 * One game action: a type plus no cell, one cell or a from/to pair, chosen by the constructor
 * used. toString gives a compact form for logs, and toServer gives the protocol lines that a
 * move's toServer appends after its ZUG header.
 */
package de.ixmeto.ki;

public class KiAction {
	boolean hasTarget = false;
	boolean hasNoCoords = false;
	private int cost = 0;
	public String type;
	private int fromX, fromY;
	private int toX, toY;
	
	public KiAction(String type)
	{
		super();
		this.type = type;
		hasNoCoords = true;
		cost = 1;
	}
    
	public KiAction(String type, int fromX, int fromY)
	{
		super();
		this.type = type;
		this.fromX = fromX;
		this.fromY = fromY;
		// Placing a knight costs two points; any other single-cell action costs one.
		if (type.equals("SETZE_RITTER")) {
			cost = 2;
		} else {
			cost = 1;
		}
	}
	
	public KiAction(String type, int fromX, int fromY, int toX, int toY)
	{
		super();
		this.type = type;
		this.fromX = fromX;
		this.fromY = fromY;
		this.toX = toX;
		this.toY = toY;
		hasTarget = true;
		cost = 1;
	}
		
	public String toString() {
		if (hasNoCoords) {
			return type;
		}
		if (hasTarget) {
			return type+"("+fromX+","+fromY+")->"+"("+toX+","+toY+")";
		} else{
			return type+"("+fromX+","+fromY+")";
		}
	}

	public String toServer() {
		if (hasNoCoords) {
			return "\nAKTION "+type;
		}
		// Example: ZIEHE_RITTER from (1,2) to (3,4) yields \nAKTION ZIEHE_RITTER\nX 1\nY 2\nX 3\nY
		// 4; each line starts with a newline, so actions can be appended one after another.
		if (hasTarget) {
			return "\nAKTION "+type
			+"\nX "+fromX+"\nY "+fromY
			+"\nX "+toX+"\nY "+toY;
		} else{
			return "\nAKTION "+type
			+"\nX "+fromX+"\nY "+fromY;
		}
	}

	
}
