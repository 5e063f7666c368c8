/*
 * Checks moves against a Board and applies them only when every precondition holds. Each move
 * method first bounds-checks its coordinates, then tests the board state, throwing GameException
 * with a ServerConstants message at the first failure. Apart from moveFrom, the board is changed
 * only after all checks pass. In these checks a non-negative state counts as occupied, and a state
 * equal to the mover's colour counts as that player's stone; value and group queries decide the
 * height and connection rules. moveFrom is the one method that changes the board before checking,
 * and it restores the start square on failure.
 */
package de.ixmeto.server;

import org.apache.log4j.Logger;

/**
 * Prueft Zuege auf dem Spielbrett und fuehrt sie aus.
 */
public class MoveValidator {

    public static Logger log = Logger.getLogger(MoveValidator.class);

    /**
     * The validator's only state; every check and every change goes through this board.
     */
    private Board board;

	public MoveValidator(Board b) {
		board = b;
	}

    public void capture(int x, int y, int color)  throws GameException {

        checkSquare(x,y);
        if (board.getState(x, y) >= 0)
            throw new GameException(ServerConstants.errorMessage1003);

		// ein benachbarter Stein derselben Farbe muss das Feld erreichen koennen
		boolean captured = false;
		// Offsets come as flat (dx, dy) pairs chosen by the square's edge type, so the loop steps
		// by two; for example, indices 2 and 3 give the second neighbour.
		int offsets[] = ServerConstants.neighbourOffsets[board.getEdgeType(x, y)];
		for (int i = 0; i < offsets.length; i += 2) {
			if (captured)
				break;

			int nx = x + offsets[i];
			int ny = y + offsets[i + 1];
			// A neighbour qualifies when it holds the same colour and valueDifference from it to
			// the target is not negative; the first match claims the square and stops the loop.
			if (board.getState(nx, ny) == color && board.valueDifference(nx, ny, x, y) >= 0) {
                board.setState(x, y, color);
				captured = true;
			}
		}

		if (!captured) {
			throw new GameException(ServerConstants.errorMessage1003);
		}
	}

    public void placePiece(int x, int y, int color)  throws GameException {

        checkSquare(x,y);
        if (board.getState(x, y) >= 0)
            throw new GameException(ServerConstants.errorMessage1003);

        // Placing is allowed only on a free square whose value is exactly 1.
        if (board.getValue(x, y) != 1)
            throw new GameException(ServerConstants.errorMessage1003);

        board.setState (x, y, color);
    }

	/**
     * Unmove one square.
     * 
     * @param x
     * @param y
     */
    public void takeBack(int x, int y) throws GameException {
        checkSquare(x,y);
        
        // Only a square with a state of zero or below and a value of at least 1 can be taken back;
        // its state is then set to 0, after clearEmptyCell runs.
        if (board.getState(x, y) > 0)
            throw new GameException(ServerConstants.errorMessage1003);
        
        if (board.getValue(x, y) < 1)
            throw new GameException(ServerConstants.errorMessage1003);

        board.clearEmptyCell();
        board.setState(x, y, 0);  
    }


	public void move(int fx, int fy, int tx, int ty, int color)
			throws GameException {
		checkSquares(fx, fy, tx, ty);

		// The source must hold the mover's colour, and the target must have a state of exactly -1.
		if (board.getState(fx, fy) != color) {
            throw new GameException(ServerConstants.errorMessage1008 + " der Farbe " + ServerConstants.colors[color]);
		}
		if (board.getState(tx, ty) != -1) {
            throw new GameException(ServerConstants.errorMessage1010);
		}

        // Adjacent targets are plain steps, allowed while valueDifference from target to source
        // stays below 2, so a difference of 1 passes and 2 fails; non-adjacent targets pass only
        // if canOverwrite accepts them.
        if (board.isAdjacent(fx, fy, tx, ty)) {
			// Der Zug ist ein normaler Zug
            if (board.valueDifference(tx, ty, fx, fy) >= 2) {
                throw new GameException(ServerConstants.errorMessage1005);
            }

            board.moveState(fx, fy, tx, ty);

        } else if (board.canOverwrite(fx, fy, tx, ty)) {
            // Der Zug ist ein Fangzug, die Board-Klasse hat bereits
			// festgestellt, dass es einer ist.
			board.moveState(fx, fy, tx, ty);
		} else
            throw new GameException(ServerConstants.errorMessage1018);
	}

    /**
     * Sprungzug auf ein freies Feld.
     * @param startX
     * @param startY
     * @param destX
     * @param destY
     * @throws GameException
     */
    public void jump(int startX, int startY, int destX, int destY) throws GameException {
        checkSquares(startX, startY, destX, destY);


        // A jump needs a free, adjacent target and a valueDifference from start to target of
        // exactly -2; both -1 and -3 are refused.
        if (board.getState(destX, destY) >= 0)
            throw new GameException(ServerConstants.errorMessage1010);

        
        if (!board.isAdjacent(startX, startY, destX, destY)) {
        	throw new GameException(ServerConstants.errorMessage1006);
		}
        
        int steine = board.valueDifference(startX, startY, destX, destY);
        if (steine != -2) {
            throw new GameException(ServerConstants.errorMessage1005);
        }
        
        board.moveState(startX, startY, destX, destY);
    }

    /**
     * 
     * @param x
     * @param y
     * @param color
     * @throws GameException
     */
    public void removeStone(int x, int y, int color) throws GameException {
        checkSquare(x,y);
        
        // The stone must have the caller's colour. A square with a positive value is changed only
        // if its group value exceeds its own value, and a value of 0 only with a liberty; a value
        // of 0 without a liberty, or a negative value, leaves the board unchanged without an
        // error.
        if (board.getState(x, y) != color)
            throw new GameException(ServerConstants.errorMessage1008);
        
        if (board.getValue(x, y) > 0) {
            if (board.getGroupValue(x, y) > board.getValue(x, y)) {
                board.placeStone(x, y);
            }
            else
                throw new GameException(ServerConstants.errorMessage1003);
        } else if (board.getValue(x, y) == 0 && board.hasLiberty(x, y)) {
            board.placeStone(x, y);
        }
        
    }

    /**
     * @param x
     * @param y
     * @throws GameException
     */
    public void dismantle(int x, int y) throws GameException {
        checkSquare(x,y);
        
        if (board.getState(x, y) >= 0)
            throw new GameException(ServerConstants.errorMessage1010);
        
        // Besides a free square, dismantle also needs a group neighbour, which dismantleSingle
        // below does not require; both then need a liberty.
        if ( ! board.hasGroupNeighbour(x, y) )
            throw new GameException(ServerConstants.errorMessage1013);
        
        if (board.hasLiberty(x, y))
            board.placeStone(x, y);
        else
            throw new GameException(ServerConstants.errorMessage1009);
    }

    /**
     * @param x
     * @param y
     * @throws GameException
     */
    public void dismantleSingle(int x, int y) throws GameException {
        checkSquare(x,y);
        
        if (board.getState(x, y) >= 0)
            throw new GameException(ServerConstants.errorMessage1010);
        
        if (board.hasLiberty(x, y))
            board.placeStone(x, y);
        else
            throw new GameException(ServerConstants.errorMessage1009);
    }


    /**
     * Stein zieht diagonal auf ein benachbartes freies Feld.
     * 
     * @param startX
     * @param startY
     * @param color
     * @param destX
     * @param destY
     * @throws GameException
     */
    public void moveDiagonal(int startX, int startY, int color, int destX, int destY)
    		throws GameException 
    {
        checkSquares(startX, startY, destX, destY);
        
        if (board.getState(startX, startY) != color)
            throw new GameException(ServerConstants.errorMessage1008);
        
        boolean ok = false;
        
        // Only an offset of exactly one on both axes counts; (2,2) to (3,3) passes, while (2,2) to
        // (4,4) and (2,2) to (2,3) both fail.
        int offsetX = Math.abs(startX - destX);
        int offsetY = Math.abs(startY - destY);
        if (offsetX == 1 && offsetY == 1)
        
        	ok = true;
            
        
        if (!ok) {
            throw new GameException(ServerConstants.errorMessage1003);
        }

        if (board.getState(destX, destY) >= 0)
            throw new GameException(ServerConstants.errorMessage1010);

        // The target must be free and at most one above the start by valueDifference.
        if (board.valueDifference(destX, destY, startX, startY) > 1)
            throw new GameException(ServerConstants.errorMessage1005);

        board.moveState(startX, startY, destX, destY);

    }


    /**
     * Verlagert eine Ebene von einem freien Feld auf ein anderes freies Feld.
     * @param startX
     * @param startY
     * @param destX
     * @param destY
     * @throws GameException
     */
    public void shiftLevel(int startX, int startY, int destX, int destY) throws GameException {
        checkSquares(startX, startY, destX, destY);

        // The source must be a free square with state -1 and a value of at least 1; once that
        // holds, a move to the same square returns without any change.
        if (board.getState(startX, startY) != -1 || board.getValue(startX, startY) < 1)
            throw new GameException(ServerConstants.errorMessage1003);

        if (startX == destX && startY == destY)
            return;

        if (board.isInGroupEye(startX, startY))
            throw new GameException(ServerConstants.errorMessage1012);

        if (board.getState(destX, destY) >= 0)
            throw new GameException(ServerConstants.errorMessage1010);

        if (!board.hasLibertyAfter(destX, destY, startX, startY))
            throw new GameException(ServerConstants.errorMessage1009);

        // A group of value 1 may not be moved while groupCount is below 7.
        if (board.getGroupValue(startX, startY) == 1 && board.groupCount < 7)
            throw new GameException(ServerConstants.errorMessage1014);

        // Refuses shifts that would merge groups or leave a group without enough liberties; for
        // example, a source of value 1 in a group of value above 1 whose maxValue equals its
        // liberties may not move.
        if (board.wouldMerge(destX, destY, startX, startY))
            throw new GameException(ServerConstants.errorMessage1032);

        if (board.getGroupValue(startX, startY) > 1
                && board.getGroup(startX, startY).maxValue == board.getGroup(startX, startY).liberties
                && board.getValue(startX, startY) == 1)
            throw new GameException(ServerConstants.errorMessage1009);

        // When the target lies in the same group and already has a value of at least the group's
        // liberties minus one, a source of value 1 may not move there; with 4 liberties, for
        // instance, a target of value 3 is refused.
        if (board.getValue(destX, destY) != 0
                && board.getGroup(startX, startY).id == board.getGroup(destX, destY).id
                && board.getValue(destX, destY) >= board.getGroup(startX, startY).liberties - 1
                && board.getValue(startX, startY) == 1)
            throw new GameException(ServerConstants.errorMessage1009);

        // The level is removed from the source before it is placed on the target.
        board.removeStone(startX, startY);
        board.placeStone(destX, destY);
    }


    /**
     * @param startX
     * @param startY
     * @param color
     * @param destX
     * @param destY
     * @throws GameException
     */
    public void moveFrom(int startX, int startY, int color, int destX, int destY) throws GameException {
        checkSquares(startX, startY, destX, destY);
        
        if ( board.getState(startX, startY) != color ) {
            throw new GameException(ServerConstants.errorMessage1008);
        }

        // The start is cleared before capture runs, so the moving stone does not sit on its start
        // square during that check; if capture fails, the colour is written back and the error is
        // replaced by errorMessage1008.
        board.clearState(startX, startY);

        try {
            capture(destX, destY, color);
        }
        catch (GameException ex) {                      // Zug nicht ok
            board.setState(startX, startY, color);
            throw new GameException(ServerConstants.errorMessage1008);
        }
    }

    /**
     * 
     * @param startX
     * @param startY
     * @param color
     * @param destX
     * @param destY
     * @throws GameException
     */
    public void moveNear(int startX, int startY, int color, int destX, int destY) 
            throws GameException {
        
        checkSquares(startX, startY, destX, destY);

        if (board.getState(startX, startY) != color) {
            throw new GameException(ServerConstants.errorMessage1008);
        }
           
        // The non-short-circuit | still just requires a shared row or column; the move must then
        // be at most two squares long, so (3,3) to (3,5) passes, (3,3) to (3,6) fails, and (3,3)
        // to (4,4) fails the line test.
        if ((startX == destX | startY == destY) == false) { // nur waagerecht oder senkrecht
            throw new GameException(ServerConstants.errorMessage1000);
        }

        int offsetX = Math.abs(startX - destX);
        int offsetY = Math.abs(startY - destY);
        if (offsetX > 2 || offsetY > 2) {
            throw new GameException(ServerConstants.errorMessage1003);
        }

        // The height check runs before the free-target check, so an occupied target that is also
        // too high reports errorMessage1005 rather than errorMessage1010.
        if (board.valueDifference(destX, destY, startX, startY) > 1) {
            throw new GameException(ServerConstants.errorMessage1005);
        }
        if (board.getState(destX, destY) >= 0) {
            throw new GameException(ServerConstants.errorMessage1010);
        }
        board.moveState(startX, startY, destX, destY);
    }


    /**
     * Ein Stein zieht auf ein Feld. Das Ziel muß unbesetzt sein.
     * 
     * @param startX
     * @param startY
     * @param color
     * @param destX
     * @param destY
     * @throws GameException
     */
    public void tryMove(int startX, int startY, int color, int destX, int destY) throws GameException {
        checkSquares(startX, startY, destX, destY);
        
        if (board.getState(startX, startY) != color) {
            throw new GameException(ServerConstants.errorMessage1008);
        }
        
        if (board.getState(destX, destY) >= 0) {
            throw new GameException(ServerConstants.errorMessage1010);
        }

        // canReach decides whether the path is valid; only its result is checked here, after the
        // colour and free-target tests.
        if (!board.canReach(destX, destY, startX, startY)) {
            throw new GameException(ServerConstants.errorMessage1003);
        }

        board.moveState(startX, startY, destX, destY);
    }


    /**
     * 
     * @param fx
     * @param fy
     * @throws GameException
     */
    public void checkSquare(int fx, int fy) throws GameException {
        // Both coordinates must lie in 0..7 on the board of side 8, so x = 8 or y = -1 fails.
        if (fx < 0 || fx >= 8) {	// 8 meint Seitenlänge
            throw new GameException(ServerConstants.errorMessage1003); // X ausserhalb des Spielfeldes
        }
        if (fy < 0 || fy >= 8) {
            throw new GameException(ServerConstants.errorMessage1003); // Y ausserhalb des Spielfeldes
        }
    }


    /**
     * 
     * @param fx
     * @param fy
     * @param tx
     * @param ty
     * @throws GameException
     */
    public void checkSquares(int fx, int fy, int tx, int ty) throws GameException {
        // Applies the same range test as checkSquare to both squares, checking the source before
        // the target.
        if (fx < 0 || fx >= 8) {
            throw new GameException(ServerConstants.errorMessage1003); // X ausserhalb des Spielfeldes
        }
        if (fy < 0 || fy >= 8) {
            throw new GameException(ServerConstants.errorMessage1003); // Y ausserhalb des Spielfeldes
        }
        if (tx < 0 || tx >= 8) {
            throw new GameException(ServerConstants.errorMessage1003); // X ausserhalb des Spielfeldes
        }
        if (ty < 0 || ty >= 8) {
            throw new GameException(ServerConstants.errorMessage1003); // Y ausserhalb des Spielfeldes
        }
    }
	
}
