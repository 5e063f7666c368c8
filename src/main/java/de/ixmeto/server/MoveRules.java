package de.ixmeto.server;

import org.apache.log4j.Logger;

/**
 * checks and processes stone-moves sent by the client 
 */
public class MoveRules
{
	public static Logger logger = Logger.getLogger(MoveRules.class);

	private Board board;

	public MoveRules(Board b)
	{
		board = b;
	}


	/**
	 * sets the given state on a cell without state, if a neighbour
	 * with that state has an identical or higher value
	 *
	 * @param col int
	 * @param row int
	 * @param state int
	 * @exception MoveException
	 */
	public void placeStoneAt(int col, int row, int state)
		throws MoveException
	{
		requireOnBoard(col, row);
		// Only a cell without state (-1) may receive one.
		if (board.getState(col, row)>=0) {
			throw new MoveException(ServerConstants.errorMessage1003);
		}

		boolean moved = false;

		// find nearest neighbour with same state
		int type = board.getEdgeType(col, row);
		// use values of constant class
		for (int i=0; i<ServerConstants.neighbourOffsets[type].length && !moved; i+=2) {
			// Offsets come in (column, row) pairs from the row for this edge type. No bounds check
			// is made, so each row may only hold offsets that stay on the board. The loop stops at
			// the first match; a neighbour holding 3 allows a target holding 3 or less.
			int c = col + ServerConstants.neighbourOffsets[type][i];
			int r = row + ServerConstants.neighbourOffsets[type][i+1];

			// can only expand to lower or identical values
			// look for higher or identical neighbours
			if (board.getState(c, r)==state && board.valueDifference(c, r, col, row)>=0) {
				board.setState(col, row, state);
				moved = true;
			}
		}

		// if no such stone exist, then still disallow
		if (!moved) {
			throw new MoveException(ServerConstants.errorMessage1003);
		}
	}

	/**
	 * sets the given state on a cell without state holding exactly one stone
	 *
	 * @param col int
	 * @param row int
	 * @param state int
	 * @exception MoveException
	 */
	public void placeSingle(int col, int row, int state)
		throws MoveException
	{
		requireOnBoard(col, row);
		if (board.getState(col, row) >= 0)
			throw new MoveException(ServerConstants.errorMessage1003); 
		// Exactly one stone, no more.
		if (board.getValue(col, row) != 1)
			throw new MoveException(ServerConstants.errorMessage1003);
		
		board.setState(col, row, state);
	}

	/**
	 * gives state 0 to a cell holding a stone
	 *
	 * @param col int
	 * @param row int
	 * @exception MoveException
	 */
	public void takeStone(int col, int row)
		throws MoveException
	{
		requireOnBoard(col, row);
		// State 0 passes, so taking the cell that already has it is accepted.
		if (board.getState(col, row) > 0) {
			throw new MoveException(ServerConstants.errorMessage1003);
		}
		if (board.getValue(col, row) < 1) {
			throw new MoveException(ServerConstants.errorMessage1003);
		}

		// the cell that had state 0 before loses it
		board.clearEmptyCell();
		
		// Clearing must come first; if state 0 were set here first, clearEmptyCell could clear
		// this very cell.
		board.setState(col, row, 0);
	}

	/**
	 * moves a state to a cell without state, either to an adjacent cell
	 * or by capturing across a linked higher group
	 *
	 * @param cOld int
	 * @param rOld int
	 * @param cNew int
	 * @param rNew int
	 * @param state int
	 * @exception MoveException
	 */
	public void moveWithCapture(int cOld, int rOld, int cNew, int rNew, int state)
		throws MoveException
	{
		requireOnBoardPair(cOld, rOld, cNew, rNew);
		if (board.getState(cOld, rOld) != state) {
			// state must be a valid index into ServerConstants.colors, otherwise building this
			// message throws instead.
			throw new MoveException(ServerConstants.errorMessage1008 + " der Farbe "+ServerConstants.colors[state]);
		}
		if (board.getState(cNew, rNew) != -1) {
			throw new MoveException(ServerConstants.errorMessage1006);
		}
		
		// check for move as a neighbour, else check to skip over higher number
		if (board.isAdjacent(cOld, rOld, cNew, rNew)) {
			// only +- 1 allowed when not capturing
			if (board.valueDifference(cNew, rNew, cOld, rOld)>=2) {
				// Example: moving from 2, a target of 3 is allowed and 4 is not. Moving to a lower
				// value is allowed by any amount.
				throw new MoveException(ServerConstants.errorMessage1005);
			}
			board.moveState(cOld, rOld, cNew, rNew);
		} else {
			// we are trying to capture a part of the board here
			if (!board.canOverwrite(cOld, rOld, cNew, rNew)) {
				throw new MoveException(ServerConstants.errorMessage1018);
			}
			board.moveState(cOld, rOld, cNew, rNew);
		}
	}

	/**
	 * moves a state to an adjacent cell without state whose value is two higher
	 *
	 * @param cOld int
	 * @param rOld int
	 * @param cNew int
	 * @param rNew int
	 * @exception MoveException
	 */
	public void connectFrom(int cOld, int rOld, int cNew, int rNew)
		throws MoveException
	{
		requireOnBoardPair(cOld, rOld, cNew, rNew);

		if (board.getState(cNew, rNew)>=0) {
			throw new MoveException(ServerConstants.errorMessage1006);
		}

		if (!board.isAdjacent(cOld, rOld, cNew, rNew)) {
			throw new MoveException(ServerConstants.errorMessage1007);
		}

		// Example: an origin of 1 needs a target of 3.
		if (board.valueDifference(cOld, rOld, cNew, rNew) != -2) {
			throw new MoveException(ServerConstants.errorMessage1005);
		}

		board.moveState(cOld, rOld, cNew, rNew);
	}

	/**
	 * places a stone on a cell without state next to a group
	 *
	 * @param cNew int
	 * @param rNew int
	 * @exception MoveException
	 */
	public void retreatAt(int cNew, int rNew)
		throws MoveException
	{
		requireOnBoard(cNew, rNew);
		if (board.getState(cNew, rNew) >= 0) {
			throw new MoveException(ServerConstants.errorMessage1006);
		}

		// check for a nearby group
		if (!board.hasGroupNeighbour(cNew, rNew)) {
			throw new MoveException(ServerConstants.errorMessage1013);
		}

		// good move
		if (board.hasLiberty(cNew, rNew)) {
			board.placeStone(cNew, rNew);
		} else {
			throw new MoveException(ServerConstants.errorMessage1009);
		}
	}

	/**
	 * places a stone on a cell carrying the given state
	 *
	 * @param col int
	 * @param row int
	 * @param state int
	 * @exception MoveException
	 */
	public void captureAt(int col, int row, int state)
		throws MoveException
	{
		requireOnBoard(col, row);
		// the cell must carry the given state
		if (board.getState(col, row) != state) {
			throw new MoveException(ServerConstants.errorMessage1008);
		}

		if (board.getValue(col, row)>0) {
			// Example: a group of 3 cells allows adding to a cell with 2 stones, but not to one
			// with 3.
			if (board.getGroupValue(col, row) > board.getValue(col, row)) {
				board.placeStone(col, row);
			} else {
				throw new MoveException(ServerConstants.errorMessage1003);
			}
		} else if (board.getValue(col, row) == 0 && board.hasLiberty(col, row)){
			board.placeStone(col, row);
		} else
			throw new MoveException(ServerConstants.errorMessage1009);
	}

	/**
	 * places a stone on a cell without state
	 *
	 * @param col int
	 * @param row int
	 * @exception MoveException
	 */
	public void captureOwn(int col, int row)
		throws MoveException
	{
		requireOnBoard(col, row);
		if (board.getState(col, row) >= 0) {
			throw new MoveException(ServerConstants.errorMessage1006);
		}
		if (board.hasLiberty(col, row)) {
			board.placeStone(col, row);
		} else {
			throw new MoveException(ServerConstants.errorMessage1009);
		}
	}

	/**
	 * checks whether a cell without state touches exactly one group that may take it
	 * @param col
	 * @param row
	 * @return
	 */
	public boolean canPlace(int col, int row) {
		// cell is already owned
		if (board.getState(col, row) != -1)
			return false;
	
		return board.isSingleGroupOwned(col, row);	
	}

	/**
	 * moves a state one step diagonally to a cell without state
	 *
	 * @param cOld int
	 * @param rOld int
	 * @param state int
	 * @param cNew int
	 * @param rNew int
	 * @exception MoveException
	 */
	public void diagonalMove(int cOld, int rOld, int state, int cNew, int rNew)
		throws MoveException
	{
		requireOnBoardPair(cOld, rOld, cNew, rNew);

		if (board.getState(cOld, rOld) != state) {
			throw new MoveException(ServerConstants.errorMessage1008);
		}

		// Exactly one step along each axis.
		if (Math.abs(cOld-cNew)==1 && Math.abs(rOld-rNew)==1) {
			if (board.getState(cNew, rNew)>=0) {
				throw new MoveException(ServerConstants.errorMessage1006);
			}
			if (board.valueDifference(cNew, rNew, cOld, rOld)>1) {
				throw new MoveException(ServerConstants.errorMessage1005);
			}
			board.moveState(cOld, rOld, cNew, rNew);
			return;
		}
		throw new MoveException(ServerConstants.errorMessage1003);
	}

	/**
	 * moves a stone from a cell without state to another cell without state
	 *
	 * @param cOld int
	 * @param rOld int
	 * @param cNew int
	 * @param rNew int
	 * @exception MoveException
	 */
	public void attackAt(int cOld, int rOld, int cNew, int rNew)
		throws MoveException
	{
		requireOnBoardPair(cOld, rOld, cNew, rNew);
		// old spot must hold a stone without state
		if (board.getState(cOld, rOld)!=-1 || board.getValue(cOld, rOld)<1) {
			throw new MoveException(ServerConstants.errorMessage1003);
		}
		// The checks run in this order, so the first rule that fails decides the error message.
		if (board.isInGroupEye(cOld, rOld)) {
			throw new MoveException(ServerConstants.errorMessage1012);
		} else if (board.getState(cNew, rNew)>=0) {
			throw new MoveException(ServerConstants.errorMessage1006);
		} else if (!board.hasLibertyAfter(cNew, rNew, cOld, rOld)) {
			throw new MoveException(ServerConstants.errorMessage1009);
		} else if (board.getGroupValue(cOld, rOld) == 1 && board.groupCount < 7) {
			throw new MoveException(ServerConstants.errorMessage1014);
		} else if (board.wouldMerge(cNew, rNew, cOld, rOld)) {
			throw new MoveException(ServerConstants.errorMessage1032);
		} else if (board.getGroupValue(cOld, rOld)>1 && board.getValue(cOld, rOld)==1 
				&& board.getGroup(cOld, rOld).maxValue==board.getGroupValue(cOld, rOld)) {
			throw new MoveException(ServerConstants.errorMessage1009);
		}

		// Remove first: a single-stone origin loses its group, so placeStone on the target cannot
		// join it, matching hasLibertyAfter and wouldMerge, which both ignore that group.
		board.removeStone(cOld, rOld);
		board.placeStone(cNew, rNew);
	}

	/**
	 * sets the state on a new cell via <code>placeStoneAt</code>
	 * and clears it on the old cell
	 *
	 * @param colOld int
	 * @param rowOld int
	 * @param state int
	 * @param cNew int
	 * @param rNew int
	 * @exception MoveException
	 */
	public void retreatMove(int colOld, int rowOld, int state, int cNew, int rNew)
		throws MoveException
	{
		requireOnBoardPair(colOld, rowOld, cNew, rNew);

		if (board.getState(colOld, rowOld) != state) {
			throw new MoveException(ServerConstants.errorMessage1008);
		}

		// Runs before clearState, so a rejected placement leaves the old state in place. A target
		// equal to the origin is rejected because it already has a state.
		placeStoneAt(cNew, rNew, state);
		board.clearState(colOld, rowOld);
	}


	public void straightOrDiagonalMove(int cOld, int rOld, int state, int cNew, int rNew)
		throws MoveException
	{
		requireOnBoardPair(cOld, rOld, cNew, rNew);

		if (board.getState(cOld, rOld) != state) {
			throw new MoveException(ServerConstants.errorMessage1008);
		}

		// Valid when both cells share a column or a row; with the distance check below, this
		// allows at most two steps. The same cell as the target is rejected by the state check.
		boolean sameCol = cOld==cNew; 
		boolean sameRow = rOld==rNew;
		boolean validMove = sameCol | sameRow ;
		if (!validMove) {
			throw new MoveException(ServerConstants.errorMessage1010);
		}
		else if (Math.abs(cOld-cNew)>2 || Math.abs(rOld-rNew)>2) {
			throw new MoveException(ServerConstants.errorMessage1003);
		}
		else if (board.valueDifference(cNew, rNew, cOld, rOld)>1) {
			throw new MoveException(ServerConstants.errorMessage1005);
		}
		else if (board.getState(cNew, rNew)>=0) {
			throw new MoveException(ServerConstants.errorMessage1006);
		}

		// good move
		board.moveState(cOld, rOld, cNew, rNew);

	}


	/**
	 * moves a state to a cell without state that is reachable
	 * through a linked higher group
	 *
	 * @param cOld int
	 * @param rOld int
	 * @param state int
	 * @param cNew int
	 * @param rNew int
	 * @exception MoveException
	 */
	public void slideMove(int cOld, int rOld, int state, int cNew, int rNew) 
	throws MoveException 
	{
		requireOnBoardPair(cOld, rOld, cNew, rNew);
		
		if (board.getState(cOld, rOld)!=state) {
			throw new MoveException(ServerConstants.errorMessage1008);
		}

		if (board.getState(cNew, rNew)>=0) {
			throw new MoveException(ServerConstants.errorMessage1006);
		}

		// canReach takes the target first, so the higher-neighbour test starts from the target's
		// side.
		if (!board.canReach(cNew, rNew, cOld, rOld)) {
			throw new MoveException(ServerConstants.errorMessage1003);
		}

		// good move
		board.moveState(cOld, rOld, cNew, rNew);
	}

	/**
	 * checks to see if a move with possible capture would succeed
	 *
	 * @param cOld int
	 * @param rOld int
	 * @param cNew int
	 * @param rNew int
	 * @param state int
	 * @return boolean
	 */
	public boolean canMoveWithCapture(int cOld, int rOld, int cNew, int rNew, int state)
	{
		// Mirrors moveWithCapture without moving, and the two must be kept in step. For ints, ">
		// 1" here equals ">= 2" there.
		try {
			requireOnBoardPair(cOld, rOld, cNew, rNew);
		} catch (MoveException me) {
			return false;
		}

		if (board.getState(cOld, rOld) != state) {
			return false;
		}

		if (board.getState(cNew, rNew) != -1) {
			return false;
		}

		// check for move as a neighbour, else check to skip over higher number
		if (board.isAdjacent(cOld, rOld, cNew, rNew)) {
			// only +- 1 allowed when not capturing
			if (board.valueDifference(cNew, rNew, cOld, rOld)>1) {
				return false;
			}
		} else {
			// we are trying to capture a part of the board here
			if (!board.canOverwrite(cOld, rOld, cNew, rNew)) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * checks whether <code>placeStoneAt</code> would succeed
	 *
	 * @param col int
	 * @param row int
	 * @param state int
	 * @return boolean
	 */
	public boolean isLegalPlacement(int col, int row, int state)
	{
		// Mirrors placeStoneAt without setting the state.
		try {
			requireOnBoard(col, row);
		} catch (MoveException me) {
			return false;
		}

		// for new pieces only
		if (board.getState(col, row) >= 0) {
			return false;
		}

		boolean moved = false;
		// for all neighbours with given state and identical or 
		// lower value
		int type = board.getEdgeType(col, row);
		for (int i=0; i<ServerConstants.neighbourOffsets[type].length && !moved; i+=2) {
			int c = col + ServerConstants.neighbourOffsets[type][i];
			int r = row + ServerConstants.neighbourOffsets[type][i+1];
			if (board.getState(c, r)==state && board.valueDifference(c, r, col, row)>=0) {
				moved = true;
			}
		}

		// must have found some match now
		if (!moved) {
			return false; 
		}

		return true;
	}

	/**
	 * checks whether value pair lies within board coordinates (0...7)
	 * @param col
	 * @param row
	 * @throws MoveException
	 */
	public void requireOnBoard(int col, int row) throws MoveException {
		// Valid coordinates are 0 to 7 inclusive.
		if (col < 0 || col >= 8) {
			throw new MoveException(ServerConstants.errorMessage1003);
		}
		if (row < 0 || row >= 8) {
			throw new MoveException(ServerConstants.errorMessage1003);
		}
	}
	
	/**
	 * checks whether both value pairs lie within board coordinates (0...7)
	 * @param cOld
	 * @param rOld
	 * @param cNew
	 * @param rNew
	 * @throws MoveException
	 */
	public void requireOnBoardPair(int cOld, int rOld, int cNew, int rNew) throws MoveException {
		if (cOld < 0 || cOld >= 8) {
			throw new MoveException(ServerConstants.errorMessage1003);
		}
		if (rOld < 0 || rOld >= 8) {
			throw new MoveException(ServerConstants.errorMessage1003);
		}
		if (cNew < 0 || cNew >= 8) {
			throw new MoveException(ServerConstants.errorMessage1003);
		}
		if (rNew < 0 || rNew >= 8) {
			throw new MoveException(ServerConstants.errorMessage1003);
		}
	}

}
