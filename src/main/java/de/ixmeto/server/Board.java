package de.ixmeto.server;

import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

/**
 * Represents the game board with all dice and stones
 */
public class Board 
{

	/** all dice on the board, access as "Cell[x][y]" */
    public Cell[][] cells = new Cell[8][8];
    /**
     * Pool of ids 0 to 38, filled by the constructor; takeRandomFreeId removes one at random.
     */
    Vector freeIds = new Vector();
    /**
     * Read as the id of each new Group, incremented when a group is created and decremented when a
     * group loses its last cell.
     */
    public int groupCount = 0;

	/** constructor, creates a new board with the 8 starting dice values in place */
    public Board() 
    {
		// All 64 cells must exist before placeStone runs, since it reads neighbouring cells.
		for (int i=0; i<8; i++) {
	    	for (int j=0; j<8; j++) {
				cells[i][j] = new Cell(0, i, j, this);
	    	}
		}

		// None of these eight cells touch each other, so each starting stone founds its own group
		// and groupCount ends at 8.
		placeStone(0, 4);
		placeStone(2, 2);
		placeStone(5, 5);
		placeStone(3, 0);

		placeStone(4, 7);
		placeStone(5, 2);
		placeStone(7, 3);
		placeStone(2, 5);

		for (int i=0; i<39; i++)
		    freeIds.addElement(new Integer(i));
    }


    /**
     * Each id is handed out at most once; once the pool is empty this returns -1.
     */
    protected int takeRandomFreeId() {
		if (!freeIds.isEmpty()) {
		    int index = new Random().nextInt(freeIds.size());
		    return ((Integer)freeIds.remove(index)).intValue();
		}
		return -1;
    }
    

	/** 
	 * gets the value of the specific cell 
	 * @param c column
	 * @param r row
	 */
    public int getValue(int c, int r)
    {
		return cells[c][r].value;
    }
    

	/** 
	 * places a stone at the specified cell, joining a group if possible
	 * @param c column
	 * @param r row
	 */
    public void placeStone(int c, int r) 
    {
    	Group g = null;

		// An empty cell joins the first neighbouring group found, checked left, up, right, down; a
		// cell already holding stones keeps its own group.
		if (getValue(c, r) == 0) {
			if (c>0) {
				g = getGroup(c-1, r);
			}
			if (g==null && r>0) {
				g = getGroup(c, r-1);
			}
			if (g==null && c<7) {
				g = getGroup(c+1, r);
			}
			if (g==null && r<7) {
				g = getGroup(c, r+1);
			}
		} else {
			g = cells[c][r].group;
		}
		if (g==null)
	    	g = new Group(this);
    	// addCell must run before the increment: it reads the old value to decide whether the cell
    	// is new to the group, and sets maxValue to the old value plus one. Example: placing on a
    	// 2 gives value 3 and maxValue at least 3.
    	cells[c][r].group = g;
    	g.addCell(c, r);
    	cells[c][r].value++;
    }
    
	/** 
	 * gets the group at the specified cell 
	 * @param c column
	 * @param r row
	 */
    public Group getGroup(int c, int r)
    {
		return cells[c][r].group;
    }
    
	/** 
	 * gets the group "liberties" at the specified cell 
	 * @param c column
	 * @param r row
	 */
    public int getGroupValue(int c, int r)
    {
		// Throws NullPointerException on a cell without a group.
		return cells[c][r].group.liberties;
    }
    
	/** 
	 * gets the state of the specified cell
	 * @param c column
	 * @param r row
	 */
    public int getState(int c, int r) 
    {
    	return cells[c][r].state;
    }
    
	/** 
	 * sets the state of the specified cell, 
	 * using the <code>setState()</code> method of <code>Cell.java</code>
	 * @param c column
	 * @param r row
	 * @param state new state
	 */
    public void setState(int c, int r, int state) 
    {
		cells[c][r].setState(state);
    }
    
	/** 
	 * removes the state of the specified cell  
	 * @param c column
	 * @param r row
	 */
    public void clearState(int c, int r) 
    {
		cells[c][r].setState(-1);
    }
    
	/** 
	 * finds a cell with state 0
	 * @return new Position(a,b)
	 */
    public Position findEmptyCell()
    {
		// Stays (-1,-1) when no cell has state 0; clearEmptyCell checks for that.
		int a = -1;
		int b = -1;

		for (int i=0; i<8; i++) {
			for (int j=0; j<8; j++) {
				if (cells[i][j].state == 0) {
					a = i;
					b = j;
					break;
				}
			}
		}
		
		return new Position(a,b);
    }
    
	/** 
	 * removes the state of the cell with state 0
	 */
    public void clearEmptyCell()
    {
		Position pos = findEmptyCell();
		if (pos.col>=0 && pos.row>=0)
			cells[pos.col][pos.row].setState(-1);
    }
    
	/** 
	 * moves the state of the specified cell to another position 
	 */
    protected void moveState(int cFrom, int rFrom, int cTo, int rTo) 
    {
    	// Read before clearing, since clearState overwrites it with -1.
    	int state = getState(cFrom, rFrom);
		clearState(cFrom, rFrom);
		setState(cTo, rTo, state);
    }

	/** removes stone from specified cell */
    public void removeStone(int c, int r) 
    {
		// removeCell must see the value before the decrement; at 1 it unlinks the cell from its
		// group.
		cells[c][r].group.removeCell(c, r);
		cells[c][r].value--;
    }
    
    /**
     * Positive when the first cell holds more stones than the second.
     */
    protected int valueDifference(int cFrom, int rFrom, int cTo, int rTo) 
    {
		return getValue(cFrom, rFrom) - getValue(cTo, rTo);
    }
    
    /** 
     * takes a piece
     */
    protected boolean canOverwrite(int cFrom, int rFrom, int cTo, int rTo) 
    {
		// can not take another piece with a lower value
		if (cells[cFrom][rFrom].value < cells[cTo][rTo].value)
	    	return false;
	
		// the taken piece is part of another group that also *touches* the current piece
		return hasLinkedHigherGroup(cells[cFrom][rFrom], cells[cTo][rTo]);
    }
    

	/**
	 * checks whether a higher neighbour of the first cell belongs to the same
	 * group as a higher neighbour of the second cell
	 */
    private boolean hasLinkedHigherGroup(Cell cFrom, Cell cTo) 
    {
		Vector fromNeighbours = cFrom.getNeighbours();
		Vector toNeighbours = cTo.getNeighbours();

		// Example: from holds 2 beside a 3 of group G, to holds 1 beside a 4 of G; both neighbours
		// are higher and share G, so the result is true.
		for (int i=0; i<fromNeighbours.size(); i++) {
			Cell n1 = (Cell)fromNeighbours.elementAt(i);
			Group group = n1.group;
			if (cFrom.value < n1.value) // only neighbours with higher value count
				for (int j=0; j<toNeighbours.size(); j++) {
					Cell n2 = (Cell)toNeighbours.elementAt(j);
					if (group == n2.group && n2.value > cTo.value)
						return true;
				}
		}
		return false;
    }
    

    protected boolean canReach(int c1, int r1, int c2, int r2) 
    {
		// the taken piece is part of another group that also *touches* the current piece
		return hasLinkedHigherGroup(
				cells[c1][r1], 
				cells[c2][r2]);
    }
    

    protected boolean hasGroupNeighbour(int col, int row) 
    {
		Vector neighbours = getNeighbours(col, row);
	
		return firstGroup(neighbours)!=null;
    }
    

	/**
	 * checks whether no group or exactly one group that may take the cell touches it
	 */
    protected boolean hasLiberty(int col, int row) 
    {
		Vector neighbours = getNeighbours(col, row);
	
		// Local count of distinct neighbouring groups; it shadows the board-wide groupCount field.
		int groupCount = countGroups(neighbours);

		return groupCount==0 || 
					groupCount==1 && firstGroup(neighbours).canAttach(col, row);
    }
    
	/**
	 * like <code>hasLiberty</code>, but ignores the group at the second cell
	 * if it consists of a single cell
	 */
    protected boolean hasLibertyAfter(int cFrom, int rFrom, int cTo, int rTo) 
    {
		Vector neighbours = getNeighbours(cFrom, rFrom);
	
		int groupCount = countGroupsExcluding(neighbours, cTo, rTo);

		// The one group counted is the first in scratchGroups; the ignored group may come earlier.
		return groupCount==0 || 
					groupCount==1 && ((Group)scratchGroups.elementAt(0)).canAttach(cFrom, rFrom);
    }

	/**
	 * checks whether exactly one group that may take the cell touches it
	 */
    protected boolean isSingleGroupOwned(int col, int row) 
    {
		Vector neighbours = getNeighbours(col, row);
	
		return countGroups(neighbours)==1 && firstGroup(neighbours).canAttach(col, row);
    }
    

	/**
	 * Shared by countGroups and countGroupsExcluding and cleared on each call, so two threads must
	 * not call them on one board at the same time.
	 */
	private final Vector scratchGroups = new Vector(4);

	/**
	 * counts the groups  
	 */
    protected int countGroups(Vector neighbours) 
    {
		scratchGroups.clear();

		for (int i=0; i<neighbours.size(); i++) {
			Cell cell = (Cell)neighbours.elementAt(i);
	    	Group g = cell.group;
	    	// contains compares with equals, which Group inherits from Object, so each group
	    	// object counts once.
	    	if (g!=null && !scratchGroups.contains(g))
	    		scratchGroups.addElement(g);
		}
	    
		return scratchGroups.size();
    }
    
	/**
	 * counts the groups in a Vector
	 */
    protected int countGroupsExcluding(Vector neighbours, int col, int row) 
    {
		// The cell must belong to a group. Its group is left out of the count only when it has a
		// single cell.
		Group excluded = getGroup(col, row);
		if (excluded.liberties>1)
			excluded = null;
	
		scratchGroups.clear();

		for (int i=0; i<neighbours.size(); i++) {
			Cell cell = (Cell)neighbours.elementAt(i);
	    	Group g = cell.group;
	    	if (g!=null && g!=excluded && !scratchGroups.contains(g))
	    		scratchGroups.addElement(g);
		}
	    
		return scratchGroups.size();
    }
    
	/**
	 * gets the first group from a Vector
	 */
    protected Group firstGroup(Vector neighbours) 
    {
		// Neighbours come in the order left, up, right, down, so this returns the first group in
		// that order, or null.
		for (int i=0; i<neighbours.size(); i++) {
			Cell cell = (Cell)neighbours.elementAt(i);
	    	Group g = cell.group;
	    	if (g!=null)
	    		return g;
		}
		return null;
    }
    

    protected boolean isInGroupEye(int col, int row) 
    {
		Group g = getGroup(col, row);
		if (g == null)
			return false;
		return g.splitsGroup(col, row);
    }

    public boolean wouldMerge(int cFrom, int rFrom, int cTo, int rTo) 
    {
		return countGroupsExcluding(cells[cFrom][rFrom].getNeighbours(), cTo, rTo) > 1;
    }
    
    public boolean isShared(int c, int r) 
    {
		return countGroups(cells[c][r].getNeighbours())>1;
    }

    public Vector getNeighbours(int col, int row) 
    {
		return cells[col][row].getNeighbours();
    }

	/** 
	 * identifies edge type  
	 * @param i column
	 * @param j row
	 */
    public int getEdgeType(int i, int j) 
    {
		// The code selects the row of ServerConstants.neighbourOffsets used by MoveRules: 0
		// inside, 1 to 4 edges, 5 to 8 corners.
		int edgeType = 0;

		if (i==0 && j==0)
			edgeType = 6;
		else if (i==7 && j==0)
			edgeType = 8;
		else if (i==0 && j==7)
			edgeType = 7;
		else if (i==7 && j==7)
			edgeType = 5;
		else if (i==0 && j>0 && j<7)
			edgeType = 4;
		else if (i==7 && j>0 && j<7)
			edgeType = 2;
		else if (j==0 && i>0 && i<7)
			edgeType = 3;
		else if (j==7 && i>0 && i<7)
			edgeType = 1;
		// else is the inside, edgeType remains 0

		return edgeType;
    }

	/** picks a random cell holding a stone and having no state */
    public Position randomFreeCell() 
    {
		// Starts at a random cell and wraps around, so each of the 64 cells is tried once; with
		// col 6 the columns run 6, 7, 0 to 5.
		Random rnd = new Random();
		int col = rnd.nextInt(8);
		int row = rnd.nextInt(8);
	
		for (int i=col; i<cells.length+col; i++)
			for (int j=row; j<cells.length+row; j++) {
				int c = i%cells.length;
				int r = j%cells.length;
				if (getValue(c, r)>=1 && getState(c, r)==-1) {
					return new Position(c, r);
				}
			}

		// No cell holds a stone without a state.
		return null;
    }

    /**
     * Swapping the axes of both pairs gives the same result, so callers passing the column first
     * get the same answer.
     */
    protected boolean isAdjacent(int rOld, int cOld, int rNew, int cNew)
    {
		if (rOld+1 == rNew && cOld==cNew)
			return true;
		if (rOld-1 == rNew && cOld==cNew)
			return true;
		if (cOld+1 == cNew && rOld==rNew)
			return true;
		if (cOld-1 == cNew && rOld==rNew)
			return true;
		return false;
    }

    public String toString() 
    {
		StringBuffer sb = new StringBuffer();
		int idx = 0;

		// heading for columns
		sb.append("\n    ");
		for (int i=1; i<=cells.length; i++) {
			// idx equals i-1, printing column numbers 0 to 7.
			sb.append(idx + "   ");
			idx++;
		}
		sb.append("\n");

		for (int i=0; i<cells.length; i++) {
			for (int j=0; j<cells.length; j++) {

				// line headings for rows
				if (j==0) {
					sb.append(i + "  ");
				}

				// Indexed [column][row], so each printed line is one row.
				sb.append(cells[j][i] + "  ");
			}
			sb.append("\n");
		}
		return sb.toString();
    }
    
	/**
	 * a group has been created: increment group counter
	 */
    public void groupCreated() 
    {
    	groupCount++;
    }
    
	/**
	 * a group disappeared: decrement group counter
	 */
    public void groupRemoved() 
    {
    	groupCount--;
    }
    

	private Vector groupList = new Vector(8);

	/**
	 * a group is registered: add group to list
	 */
    public void registerGroup(Group g) 
    {
    	groupList.add(g);
    }

	/**
	 * a group is unregistered: remove group from list
	 */
    public void unregisterGroup(Group g) 
    {
    	groupList.remove(g);
    }
    
    static Vector groupsOf(Board board) {
    	return board.groupList;
    }
    
    public Enumeration groups() 
    {
		// Reads the live list on each call, so groups registered or unregistered during an
		// enumeration shift the elements that follow.
		return new Enumeration() {
			int index = 0;
			public boolean hasMoreElements() {
				return index<groupsOf(Board.this).size();
			}
			public Object nextElement() {
				Group g = (Group)groupsOf(Board.this).elementAt(index);
				index++;
				return g;
			}
		};
    }

    public Position findStarPoint() 
    {
		int c = 2; int r = 2;
		// Checks (2,2), (2,5), (5,2), (5,5) in that order.
		for (int i=c; i<6; i+=3) {
			for (int j=r; j<6; j+=3) {
				if (getValue(i, j)>=1 && getState(i, j)==-1) {
					return new Position(i, j);
				}
			}
		}
		return null;
    }

	/**
	 * finds the first cell of a group, having no state, nearest to the given position
	 */
    public Position findNearestGroupCell(Position start) 
    {
		Position res = null;
		// Larger than any distance on the board, which is at most 14. The strict comparison keeps
		// the earlier group on ties; the result is null when no first cell is without state.
		int min = 1000;
		for (int i=0; i<groupList.size(); i++) {
			Cell c = ((Group)groupList.elementAt(i)).firstCell();

			if (c.state==-1 && manhattanDistance(c, start)<min) {
		    	res = new Position(c.c, c.r);
		    	min = manhattanDistance(c, start);
			}
		}
		return res;
    }
    

    protected int manhattanDistance(Cell c, Position start) 
    {
    	// Example: cell (1,2) and start (4,0) give 3 + 2 = 5.
    	return Math.abs(c.c-start.col) + Math.abs(c.r-start.row);
    }
}
