package de.ixmeto.server;

import org.apache.log4j.Logger;

/**
 * Prueft Zuege auf dem Spielbrett und fuehrt sie aus.
 */
public class MoveValidator {

    public static Logger log = Logger.getLogger(MoveValidator.class);

    private Board board;

	public MoveValidator(Board b) {
		board = b;
	}

    public void capture(int x, int y, int color)  throws GameException {

        checkSquare(x,y);
        if (board.getColor(x, y) >= 0)
            throw new GameException(ServerConstants.errorMessage1003);

		// ein benachbarter Stein derselben Farbe muss das Feld erreichen koennen
		boolean captured = false;
		int offsets[] = ServerConstants.neighbourOffsets[board.getFieldType(x, y)];
		for (int i = 0; i < offsets.length; i += 2) {
			if (captured)
				break;

			int nx = x + offsets[i];
			int ny = y + offsets[i + 1];
			if (board.getColor(nx, ny) == color && board.pathCost(nx, ny, x, y) >= 0) {
                board.setStone(x, y, color);
				captured = true;
			}
		}

		if (!captured) {
			throw new GameException(ServerConstants.errorMessage1003);
		}
	}

    public void placePiece(int x, int y, int color)  throws GameException {

        checkSquare(x,y);
        if (board.getColor(x, y) >= 0)
            throw new GameException(ServerConstants.errorMessage1003);

        if (board.getLevel(x, y) != 1)
            throw new GameException(ServerConstants.errorMessage1003);

        board.setStone (x, y, color);
    }

	/**
     * Unmove one square.
     * 
     * @param x
     * @param y
     */
    public void takeBack(int x, int y) throws GameException {
        checkSquare(x,y);
        
        if (board.getColor(x, y) > 0)
            throw new GameException(ServerConstants.errorMessage1003);
        
        if (board.getLevel(x, y) < 1)
            throw new GameException(ServerConstants.errorMessage1003);

        board.reset();
        board.setStone(x, y, 0);  
    }


	public void move(int fx, int fy, int tx, int ty, int color)
			throws GameException {
		checkSquares(fx, fy, tx, ty);

		if (board.getColor(fx, fy) != color) {
            throw new GameException(ServerConstants.errorMessage1008 + " der Farbe " + ServerConstants.colors[color]);
		}
		if (board.getColor(tx, ty) != -1) {
            throw new GameException(ServerConstants.errorMessage1010);
		}

        if (board.isStraightMove(fx, fy, tx, ty)) {
			// Der Zug ist ein normaler Zug
            if (board.pathCost(tx, ty, fx, fy) >= 2) {
                throw new GameException(ServerConstants.errorMessage1005);
            }

            board.moveStone(fx, fy, tx, ty);

        } else if (board.isCaptureMove(fx, fy, tx, ty)) {
            // Der Zug ist ein Fangzug, die Board-Klasse hat bereits
			// festgestellt, dass es einer ist.
			board.moveStone(fx, fy, tx, ty);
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


        if (board.getColor(destX, destY) >= 0)
            throw new GameException(ServerConstants.errorMessage1010);

        
        if (!board.isStraightMove(startX, startY, destX, destY)) {
        	throw new GameException(ServerConstants.errorMessage1006);
		}
        
        int steine = board.pathCost(startX, startY, destX, destY);
        if (steine != -2) {
            throw new GameException(ServerConstants.errorMessage1005);
        }
        
        board.moveStone(startX, startY, destX, destY);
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
        
        if (board.getColor(x, y) != color)
            throw new GameException(ServerConstants.errorMessage1008);
        
        if (board.getLevel(x, y) > 0) {
            if (board.getMaxLevel(x, y) > board.getLevel(x, y)) {
                board.raiseLevel(x, y);
            }
            else
                throw new GameException(ServerConstants.errorMessage1003);
        } else if (board.getLevel(x, y) == 0 && board.canRaise(x, y)) {
            board.raiseLevel(x, y);
        }
        
    }

    /**
     * @param x
     * @param y
     * @throws de.ixmeto.server.GameException
     */
    public void dismantle(int x, int y) throws GameException {
        checkSquare(x,y);
        
        if (board.getColor(x, y) >= 0)
            throw new GameException(ServerConstants.errorMessage1010);
        
        if ( ! board.isOwnField(x, y) )
            throw new GameException(ServerConstants.errorMessage1013);
        
        if (board.canRaise(x, y))
            board.raiseLevel(x, y);
        else
            throw new GameException(ServerConstants.errorMessage1009);
    }

    /**
     * @param x
     * @param y
     * @throws de.ixmeto.server.GameException
     */
    public void dismantleSingle(int x, int y) throws GameException {
        checkSquare(x,y);
        
        if (board.getColor(x, y) >= 0)
            throw new GameException(ServerConstants.errorMessage1010);
        
        if (board.canRaise(x, y))
            board.raiseLevel(x, y);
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
        
        if (board.getColor(startX, startY) != color)
            throw new GameException(ServerConstants.errorMessage1008);
        
        boolean ok = false;
        
        int offsetX = Math.abs(startX - destX);
        int offsetY = Math.abs(startY - destY);
        if (offsetX == 1 && offsetY == 1)
        
        	ok = true;
            
        
        if (!ok) {
            throw new GameException(ServerConstants.errorMessage1003);
        }

        if (board.getColor(destX, destY) >= 0)
            throw new GameException(ServerConstants.errorMessage1010);

        if (board.pathCost(destX, destY, startX, startY) > 1)
            throw new GameException(ServerConstants.errorMessage1005);

        board.moveStone(startX, startY, destX, destY);

    }


    /**
     * Verlagert eine Ebene von einem freien Feld auf ein anderes freies Feld.
     * @param startX
     * @param startY
     * @param destX
     * @param destY
     * @throws de.ixmeto.server.GameException
     */
    public void shiftLevel(int startX, int startY, int destX, int destY) throws GameException {
        checkSquares(startX, startY, destX, destY);

        if (board.getColor(startX, startY) != -1 || board.getLevel(startX, startY) < 1)
            throw new GameException(ServerConstants.errorMessage1003);

        if (startX == destX && startY == destY)
            return;

        if (board.isLocked(startX, startY))
            throw new GameException(ServerConstants.errorMessage1012);

        if (board.getColor(destX, destY) >= 0)
            throw new GameException(ServerConstants.errorMessage1010);

        if (!board.isReachable(destX, destY, startX, startY))
            throw new GameException(ServerConstants.errorMessage1009);

        if (board.getMaxLevel(startX, startY) == 1 && board.moveCount < 7)
            throw new GameException(ServerConstants.errorMessage1014);

        if (board.isBlocked(destX, destY, startX, startY))
            throw new GameException(ServerConstants.errorMessage1032);

        if (board.getMaxLevel(startX, startY) > 1
                && board.getArea(startX, startY).filled == board.getArea(startX, startY).size
                && board.getLevel(startX, startY) == 1)
            throw new GameException(ServerConstants.errorMessage1009);

        if (board.getLevel(destX, destY) != 0
                && board.getArea(startX, startY).id == board.getArea(destX, destY).id
                && board.getLevel(destX, destY) >= board.getArea(startX, startY).size - 1
                && board.getLevel(startX, startY) == 1)
            throw new GameException(ServerConstants.errorMessage1009);

        board.lowerLevel(startX, startY);
        board.raiseLevel(destX, destY);
    }


    /**
     * @param startX
     * @param startY
     * @param color
     * @param destX
     * @param destY
     * @throws de.ixmeto.server.GameException
     */
    public void moveFrom(int startX, int startY, int color, int destX, int destY) throws GameException {
        checkSquares(startX, startY, destX, destY);
        
        if ( board.getColor(startX, startY) != color ) {
            throw new GameException(ServerConstants.errorMessage1008);
        }

        board.takeStone(startX, startY);

        try {
            capture(destX, destY, color);
        }
        catch (GameException ex) {                      // Zug nicht ok
            board.setStone(startX, startY, color);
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
     * @throws de.ixmeto.server.GameException
     */
    public void moveNear(int startX, int startY, int color, int destX, int destY) 
            throws GameException {
        
        checkSquares(startX, startY, destX, destY);

        if (board.getColor(startX, startY) != color) {
            throw new GameException(ServerConstants.errorMessage1008);
        }
           
        if ((startX == destX | startY == destY) == false) { // nur waagerecht oder senkrecht
            throw new GameException(ServerConstants.errorMessage1000);
        }

        int offsetX = Math.abs(startX - destX);
        int offsetY = Math.abs(startY - destY);
        if (offsetX > 2 || offsetY > 2) {
            throw new GameException(ServerConstants.errorMessage1003);
        }

        if (board.pathCost(destX, destY, startX, startY) > 1) {
            throw new GameException(ServerConstants.errorMessage1005);
        }
        if (board.getColor(destX, destY) >= 0) {
            throw new GameException(ServerConstants.errorMessage1010);
        }
        board.moveStone(startX, startY, destX, destY);
    }


    /**
     * Ein Stein zieht auf ein Feld. Das Ziel muß unbesetzt sein.
     * 
     * @param startX
     * @param startY
     * @param color
     * @param destX
     * @param destY
     * @throws de.ixmeto.server.GameException
     */
    public void tryMove(int startX, int startY, int color, int destX, int destY) throws GameException {
        checkSquares(startX, startY, destX, destY);
        
        if (board.getColor(startX, startY) != color) {
            throw new GameException(ServerConstants.errorMessage1008);
        }
        
        if (board.getColor(destX, destY) >= 0) {
            throw new GameException(ServerConstants.errorMessage1010);
        }

        if (!board.isValidStep(destX, destY, startX, startY)) {
            throw new GameException(ServerConstants.errorMessage1003);
        }

        board.moveStone(startX, startY, destX, destY);
    }


    /**
     * 
     * @param fx
     * @param fy
     * @throws de.ixmeto.server.GameException
     */
    public void checkSquare(int fx, int fy) throws GameException {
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
     * @throws de.ixmeto.server.GameException
     */
    public void checkSquares(int fx, int fy, int tx, int ty) throws GameException {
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
