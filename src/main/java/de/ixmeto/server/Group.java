package de.ixmeto.server;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Cells joined through placeStone; liberties counts them and maxValue tracks the highest stone
 * count.
 */
public class Group 
{

	/** number of cells belonging to the group */
    public int liberties = 0;
    
	private static Logger logger = Logger.getLogger(Group.class);
    
    public int maxValue = 0;
    public boolean active;
    private Board board;
    private Vector cells = new Vector(12);
    /**
     * Taken from board.groupCount before groupCreated increments it.
     */
    public int id = 0;

    public Group(Board b) {
		board = b;
		id = b.groupCount;
		board.groupCreated();
    	board.registerGroup(this);
    }
    

	/**
	 * a cell is added to a group
	 * @param c column position of the cell
	 * @param r row position of the cell
	 */
    public void addCell(int c, int r) {
		// Only the first stone on a cell adds the cell to the list; maxValue adds 1 because
		// placeStone raises the value afterwards.
		if (board.getValue(c, r)==0) {
		    liberties++;
			cells.add(board.cells[c][r]);
		}
		maxValue = Math.max(maxValue, board.getValue(c, r)+1);
    }
    

	/**
	 * remove a cell from a group
	 * @param c column position
	 * @param r row position
	 */
    public void removeCell(int c, int r) {
    	Cell cell = board.cells[c][r];
		// Value 1 means the last stone leaves, so the cell drops out; with no cells left the group
		// is unregistered.
		if (cell.value==1) {
	    	cell.group = null;
		    cells.remove(cell);
		    liberties--;
		    if (liberties==0) { // group disappears
				board.groupRemoved();
		    	board.unregisterGroup(this);
		    }
		}
		// The cell's value is lowered by one for the recount, as removeStone does afterwards.
		if (cell.value==maxValue) {
		    cell.value--;
		    recomputeMaxValue();
		    cell.value++;
		}
    }

	/**
	 * recompute the maximum value of the group
	 */
    private void recomputeMaxValue() {
    	maxValue = 0;
    	for (int i=0; i<cells.size(); i++) {
    		Cell c = (Cell)cells.elementAt(i);
    		maxValue = Math.max(maxValue, c.value);
    	}
    }
    


    public boolean canAttach(int col, int row) {
		// no piece or smaller piece: empty position
		return board.cells[col][row].value==0 || board.cells[col][row].value<liberties;
    }

	/**
	 * checks whether removing the single stone at the cell would split the group
	 */
    public boolean splitsGroup(int col, int row) {
    	if (board.getGroup(col, row) != this)
    		return false;
		if (board.getValue(col, row)>1)
			return false;
		// With fewer than three cells, at most one cell remains after removal, so no split is
		// possible.
		if (this.liberties<3)
			return false;
		
		// Works on a copy so the group's own list is unchanged; at least two cells remain, so
		// elementAt(0) exists.
		Vector v = (Vector)cells.clone();
		for (int i=0; i<v.size(); i++) {
			Cell c = (Cell)v.elementAt(i);  
			logger.debug(c.describe()); 
		}
		v.remove(board.cells[col][row]);
		Set groupCells = new HashSet(cells.size());
		// The removed cell counts as visited, so the fill does not pass through it.
		groupCells.add(board.cells[col][row]);
    	floodFill(groupCells, (Cell)v.elementAt(0));
    	
		// Reaching fewer cells than remain means the rest are disconnected.
		return groupCells.size() - 1 < v.size();
    }
    
    /**
     * Recursion depth is bounded by the 64 cells.
     */
    private void floodFill(Set visited, Cell current) {
    	visited.add(current);
    	Vector v = current.getNeighbours();
    	for (int i=0; i<v.size(); i++) {
    		Cell neighbour = (Cell)v.elementAt(i);  
    		if (visited.contains(neighbour))
    			continue;
    		if (neighbour.group == this)
    			floodFill(visited, neighbour);
    	}
    }

    public int libertyScore(int state) {
		// Example: 4 cells whose highest value under the state is 3 give 12; the result is 0 when
		// no cell has the state.
		return liberties*maxValueWithState(state);
    }
    

    private int maxValueWithState(int state) {
		int res = 0;
		for (int i=0; i<cells.size(); i++) {
	    	Cell c = (Cell)cells.elementAt(i);
	    	if (c.state == state) {
				res = Math.max(res, c.value);
	    	}
		}
		return res;
    }
    

	/**
	 * computes a score based on the state value and the 
	 * value of the piece at position
	 * @param state current state
	 * @param value sought value
	 */
    public int scoreAt(int state, int value) {
		if (!active) {
			return 0; // group inactive, no bonus
		}
		if (containsStateAt(state, value)) {
			// Example: value 3 scores 15.
			return 5*value;
		}
		return 0;
    }

    private boolean containsStateAt(int state, int value) {
		for (int i=0; i<cells.size(); i++) {
	    	Cell c = (Cell)cells.elementAt(i);
	    	if (c.state == state && c.value == value) {
	    		return true;
	    	}
		}
		return false;
    }

	/**
	 * 
	 * @return cells.elementAt(0)
	 */
    public Cell firstCell() {
    	// Throws ArrayIndexOutOfBoundsException on a group with no cells.
    	return (Cell)cells.elementAt(0);
    }
}
