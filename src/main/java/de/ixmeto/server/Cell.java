package de.ixmeto.server;

import java.util.Vector;

	/** Represents a single field on the board. */
	public class Cell 
	{
		/**
		 * -1 means no state; other values are codes that toString prints as letters.
		 */
		public int state;

		/** current value or dice-value of the cell */
	    public int value;
	    
		/** the group to which the cell belongs, or <code>null</code> if 
		not part of a group */
	    public Group group;
	    
		/** the current column position of the cell on the board */
	    public int c;

		/** the current row position of the cell on the board */
	    public int r;
	    
	    private Board board;
	    private Vector neighbours = new Vector(4);
	    private boolean neighboursComputed = false;

	    public Cell(int v, int col, int row, Board b) 
	    {
	    	state = -1;
			value = v;
			board = b;
			c = col;
			r = row;
	    }
	    
		/**
		 * sets the current selection status of the cell, 
		 * and adjusts the group activity accordingly
		 * @param s new state
		 */
	    public void setState(int s) 
	    {
			// Checked before assigning: leaving state 0 deactivates the group, and entering state
			// 0 activates it.
			if (state == 0 && group != null) {
				group.active = false;
			}
			state = s;
			if (state == 0 && group != null) {
				group.active = true;
			}
	    }

		/**
		 * returns the status and values of the cell in a String object
		 * @return toString-data
		 */
	    public String toString() 
	    {
			String info = " ";
			if (state==0) {
				info = "K";
			}
			if (state==3) {
				info = "G";
			}
			if (state==1) {
				info = "B";
			}
			if (state==4) {
				info = "S";
			}
			if (state==2) {
				info = "O";
			}
			// Example: value 2 with state 1 gives "2B"; with no state it gives "2 ".
			return value + info;
	    }

	    public String describe() 
	    {
			String info = " ";
			if (state==0) {
				info = "K";
			}
			if (state==3) {
				info = "G";
			}
			if (state==1) {
				info = "B";
			}
			if (state==4) {
				info = "S";
			}
			if (state==2) {
				info = "O";
			}
			return value + info + ":" + c + "," + r + ":" + (group==null ? " ":(group.id+""));
	    }
	    
	    /**
	     * 
	     * @return neighbours vector if neighbours have already been computed, 
	     * otherwise fills the vector with the neighbours
	     */
		public Vector getNeighbours() {
			// Computed once and cached. Callers get the shared Vector and must not change it; the
			// cache holds only as long as board.cells entries are not replaced.
			if (neighboursComputed) {
				return neighbours;
			}
	
			// Same order as placeStone: left, up, right, down.
			if (c>0) {
		    	neighbours.add(board.cells[c-1][r]);
			}
			if (r>0) {
		    	neighbours.add(board.cells[c][r-1]);
			}
			if (c<7) {
		    	neighbours.add(board.cells[c+1][r]);
			}
			if (r<7) {
		    	neighbours.add(board.cells[c][r+1]);
			}
			neighboursComputed = true;
			return neighbours;
		}
	    
	}
