/*
 * Models one board cell: its height, the piece on it (-1 means none), the castle it belongs to and
 * its grid position. setFigur keeps the castle's king flag in step with figure 0, and the
 * neighbour list is built on first request from the board's array, then reused.
 */
package de.ixmeto.server;

import java.util.Vector;

/**
 * One field on game board
 */
public class Spielfeldchen {
	private int hoehe;
	
	private int figur=-1;
	private Burg myBurg;
	private int x, y;
	//Board this field belongs to
	private Spielfeld spielfeld;
	
	private Vector angrFelder= new Vector(4);
	private boolean angrFelderBekannt=false;

	/**
	 * 
	 * @param hoehe  initial height of this field
	 * @param spf board on which this element is located
	 */
	public Spielfeldchen(int hoehe, int x, int y, Spielfeld spf) { 
		this.hoehe=hoehe;
		spielfeld=spf;
		this.x=x;
		this.y=y;
	}
	
	
	
	public void setHoehe(int i) {
		hoehe = i;
	}
	
	public int getHoehe() {
		return hoehe;
	}
	
	public void setFigur(int i) {
		// The old castle loses its king flag before the new value is written; placing 0 then sets
		// the flag on the current castle, and without a castle neither step happens.
		if (figur==0) {
			if (myBurg!=null) {
				myBurg.setKoenig(false);
			}
		}
		figur=i;
		if (i==0) {
			if (myBurg!=null) {
				myBurg.setKoenig(true);
			}
		}
	}
	
	public int getFigur() {
		return figur;
	}
	
	public Burg getMyBurg() {
		return myBurg;
	}
	
	public void setBurg(Burg burg) {
		myBurg = burg;
	}
	
	public String toString() { 
		String fig=" ";
		if(figur==0) fig="K";
		if(figur==3) fig="G";
		if(figur==1) fig="B";
		if(figur==4) fig="S";
		if(figur==2) fig="O";
		return hoehe + fig; 
	}
	
	public String toDebugString() { 
		String fig=" ";
		if(figur==0) fig="K";
		if(figur==3) fig="G";
		if(figur==1) fig="B";
		if(figur==4) fig="S";
		if(figur==2) fig="O";
		
		return hoehe + fig + ":" + x + "," + y + ":" + ((myBurg==null) ? " " : myBurg.getID() + ""); 
	}
	
	public Vector getAngrenzendeFelder() {
		// Neighbours are collected once, in the order left, up, right, down, with edges skipped (a
		// corner yields 2), and every call returns this same Vector.
		if (angrFelderBekannt) return angrFelder;
		
		if (x > 0) 
			angrFelder.add(spielfeld.spielfeldchen[x-1][y]);
		if (y > 0) 
			angrFelder.add(spielfeld.spielfeldchen[x][y-1]);
		if (x < 7) 
			angrFelder.add(spielfeld.spielfeldchen[x+1][y]);
		if (y < 7) 
			angrFelder.add(spielfeld.spielfeldchen[x][y+1]);
		
		angrFelderBekannt=true;
		return angrFelder;
	}
	
	public int getX() {
		return x;
	}
	
	public int getY() {
		return y;
	}

}
