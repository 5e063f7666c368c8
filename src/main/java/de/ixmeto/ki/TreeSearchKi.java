/*
 * Exhaustive search for the best sequence of up to five action points on a shared board. run waits
 * until start hands over board, state and player. searchRoot then recursively tries taking points,
 * placing knights, placing bricks and moving knights, changing the board in place and undoing each
 * change after its branch. Each leaf is scored, every improvement goes out through reportBest, and
 * announce signals the end. abort stops descent at the next level, and shutdown ends the thread.
 */
package de.ixmeto.ki;

import de.ixmeto.server.Board;
import de.ixmeto.server.Group;
import de.ixmeto.server.MoveRules;
import de.ixmeto.server.Position;
import de.ixmeto.server.ServerConstants;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Random;
import java.util.Vector;

import org.apache.log4j.Logger;

public class TreeSearchKi extends AbstractKi {
    public static Logger log = Logger.getLogger(TreeSearchKi.class);
    private String name = "Aim";
    private Board board;
    private GameState state;
    /**
     * Knights still in hand; tryPlaceKnights decrements it for each placed knight and restores it
     * on undo.
     */
    private int knightsLeft = 5;
    private int player;
    private boolean ready = false;
    public boolean aborted = false;
    private boolean running = true;
    private MoveRules validator;
    /**
     * Action points left in the line under search; searchRoot starts it at 5, a knight placement
     * uses 2 and every other action uses 1.
     */
    private int movesLeft = 0;
    /**
     * Bricks available this turn, set by computeBricks and counted down and back up during the
     * search.
     */
    private int bricks = 2;
    /**
     * Best leaf score of this turn; a leaf must exceed it strictly, so among equal lines the first
     * one found is kept.
     */
    private int bestScore = 0;
    private ScoredZug bestZug = new ScoredZug();
    private ScoredZug currentZug;
    private int evaluatedMoves = 0;
    private int recursionDepth = 0;
    /**
     * Index 0 counts every finished level and index d the levels at depth d. Each level uses at
     * least one point before going deeper, and a level entered with one point only reaches leaves,
     * so depth runs from 1 to 5 and six slots suffice.
     */
    private int[] depthCounts = new int[6];
    private int skipped = 0;
    /**
     * Points taken in the current line; added unweighted to the leaf score.
     */
    private int extraPoints = 0;
    private Random random = new Random();
    /**
     * Bricks saved from earlier turns of the same phase; kept between searches and cleared in
     * round 1.
     */
    private int carriedOver = 0;
    /**
     * Bricks the current best line left unused; the next turn's computeBricks adds them to
     * carriedOver.
     */
    private int unusedBricks = 0;
    
    public void run() {
        while(running) {
            // ready is tested under the lock, so a notify between the test and the wait is not
            // lost.
            synchronized (this) {
                while (!ready && running) {
                    try {
                        wait();
                    }
                    catch (InterruptedException e) {
                    }
                }
            }
            if (!running) {
                return;
            }
            searchRoot();
            log.debug("Konnte alle Zuege durchrechnen");
            // Reset before announce(), so a start() that follows the announcement is not dropped.
            ready = false;
            announce();
        }
    }
    
    public void start(Board board, GameState state, int player, int knightsLeft) {
        this.knightsLeft = knightsLeft;
        this.board = board;
        this.state = state;
        // A new MoveRules is built over each board handed in, since the search checks legality
        // against that board while changing it.
        validator = new MoveRules(this.board);
        this.player = player;
        aborted = false;
        ready = true;
        synchronized (this) {
            notifyAll();
        }
    }
    
    public String getName() {
        return name;
    }
    
    public void abort() {
        aborted = true;
    }
    
    public void shutdown() {
        // Clearing running and setting aborted ends both the wait loop and a search in progress;
        // notifyAll wakes a waiting run so it can return.
        running = false;
        aborted = true;
        ready = false;
        synchronized (this) {
            notifyAll();
        }
    }
    
    private void searchRoot() {
        // computeBricks reads unusedBricks from the previous turn, so it runs before unusedBricks
        // is reset below; if no leaf beats the baseline, the whole allotment counts as unused.
        computeBricks();
        log.debug("Habe "+bricks+" Bausteine zur Verfuegung.");
        movesLeft = 5;
        currentZug = new ScoredZug();
        bestZug = new ScoredZug();
        // A leaf must beat the unchanged position, weighted like a leaf, to be reported.
        bestScore = (4-state.phase)*evaluateBoard();
        unusedBricks = bricks;
        evaluatedMoves = 0;
        skipped = 0;
        recursionDepth = 0;
        extraPoints = 0;
        for (int i = 0; i < depthCounts.length; i++) {
            depthCounts[i] = 0;
        }
        log.debug("Aktueller Punktestand: "+bestScore);
        searchMoves();
        log.debug("Anzahl der bewerteten Zuege: "+evaluatedMoves);
        log.debug("Anzahl der rekur()-aufrufe je Rekursionstiefe 0-alle zusammen");
        for (int i = 0; i < depthCounts.length; i++) {
            log.debug(i+"\t"+depthCounts[i]);
        }
    }
    
    /**
     * Allots at most three bricks for this turn, drawing on bricks carried over from earlier
     * rounds. Example: three players, phase 1, round 3, three bricks unused last turn, nothing carried.
     * Then carriedOver = min(2, 0+3) = 2, this.bricks = min(3, 2+2) = 3, and carriedOver ends at
     * 2-1 = 1.
     */
    private void computeBricks() {
        final int round = state.round;
        final int phase = state.phase;
        final int playerCount = state.playerCount;
        log.debug("Berechne Bausteine fuer "+playerCount+" Spieler. Phase: "+phase+" Runde: "+round);
        // The local bricks is the base allotment and carryOver the saving limit by player count;
        // any count other than 2, 3 or 4 keeps 2 bricks and no saving. The field this.bricks gets
        // the final number.
        int bricks = 2, carryOver = 0;
        switch (playerCount) {
            case 2: {
                carryOver = 0;
                bricks = 3;
                break;
            }
            case 3: {
                carryOver = 2;
                if (phase>1) carryOver = 1;
                bricks = 3;
                if (round>2) bricks = 2;
                break;
            }
            case 4: {
                carryOver = 3;
                if (phase>1) carryOver = 2;
                bricks = 2;
                break;
            }
        }
        // unused bricks carry over to the next round, up to a limit
        if (round == 1) {
            carriedOver = 0;
        } else {
            // unusedBricks is what the best line of the previous turn left over.
            carriedOver = Math.min(carryOver, (carriedOver+unusedBricks)); 
        }
        this.bricks = Math.min(3, (bricks+carriedOver));
        // Takes from the saving only what was drawn beyond the base. Example with two players:
        // base 3 and limit 0, so carriedOver is 0 and this.bricks is 3.
        carriedOver -= this.bricks - bricks;
        log.debug("Phase: "+phase+" Runde: "+round+" Spieleranzahl: "+playerCount+
            " Aufgehoben: "+carriedOver+" Vergebene: "+this.bricks );
    }
    
    /**
     * Sums libertyScore for this player over every group and, for active groups only, adds scoreAt
     * for the current phase.
     */
    private int evaluateBoard() {
        int phase = state.phase;
        int eval = 0;
        Enumeration e = board.groups();
        while (e.hasMoreElements()) {
            Group g = (Group) e.nextElement();
            eval += g.libertyScore(player);
            if (g.active) {
                eval += g.scoreAt(player,phase);
            }
        }
        return eval;
    }
    
    private void evaluateLeaf() {
        int eval = evaluateBoard();
        evaluatedMoves++;
        // The board is weighted by phase (three times in phase 1, once in phase 3) and one is
        // added per point taken. Example: eval 10 in phase 1 with two points taken gives 32.
        eval = (4-state.phase)*eval + extraPoints;
        if (eval > bestScore) {
            bestScore = eval;
            // currentZug keeps changing as the search backtracks, so the best line is stored as a
            // copy.
            bestZug = new ScoredZug(currentZug.getMovesClone());
            bestZug.score = eval;
            // Records the bricks this line left unused, for the next turn's carry-over.
            unusedBricks = bricks;
            // Each improvement is reported as soon as it is found, not only when the search ends.
            reportBest(bestZug);
            if (player == 1) {
            }
        }
    }
    
    /**
     * Entry level of the recursion. Only this level calls takePoint, and takePoint is the only
     * action that calls this level again, so taken points always form the start of a line, as in
     * NEHME_PUNKT;NEHME_PUNKT;SETZE_BAUSTEIN(2,5).
     */
    private void searchMoves() {
        // reset forwards to output.checkTimeout on every level entered.
        reset();
        if (aborted) return;
        recursionDepth++;
        takePoint();
        tryPlaceKnights();
        placeBricks();
        moveKnights();
        depthCounts[recursionDepth]++;
        depthCounts[0]++;
        recursionDepth--;
    }
    
    /**
     * Takes one point for one action point; extraPoints rises by one, and each change is undone in
     * reverse after the branch.
     */
    private void takePoint() {
        if (movesLeft > 0) {
            movesLeft--;
            extraPoints++;
            currentZug.push(new KiAction("NEHME_PUNKT"));
            if (movesLeft == 0) {
                evaluateLeaf();
            } else {
                searchMoves();
            }
            extraPoints--;
            movesLeft++;
            currentZug.pop();
        } 
    }
    
    private void tryPlaceKnights() {
        // A knight needs two action points and a knight in hand; movesLeft may therefore reach 0
        // but never go below it.
        if ((movesLeft <= 1) || (knightsLeft <=0)) return;
        // Candidates are cells next to own knights, read from the offset table for each knight's
        // edge type as pairs of deltas, so a cell next to two knights is tried once per knight.
        // The list is collected before the loop, so a knight placed here is only a source at
        // deeper levels.
        Vector positions = collectOwnKnights();
        for (Iterator i = positions.iterator(); i.hasNext(); ) {
            Position p = (Position) i.next();
            int [] moves = 
                ServerConstants.neighbourOffsets[board.getEdgeType(p.col,p.row)];
            for (int j = 0; j < moves.length; j += 2) {
                int row = p.col + moves[j];
                int col = p.row + moves[j+1];
                if (validator.isLegalPlacement(row,col,player)) {
                    board.setState(row,col,player);
                    movesLeft -= 2;
                    knightsLeft--;
                    currentZug.push(new KiAction("SETZE_RITTER",row,col));
                    if (movesLeft == 0) {
                        evaluateLeaf();
                    } else {
                        searchNextLevel();
                    }
                    board.clearState(row,col);
                    movesLeft += 2;
                    knightsLeft++;
                    currentZug.pop();
                }
            }
        }
    }
    
    /**
     * Level below the first action: like searchMoves without takePoint, and it tries knight moves
     * before bricks, which decides which of several equal-score lines is found first.
     */
    private void searchNextLevel() {
        reset();
        if (aborted) return;
        recursionDepth++;
        tryPlaceKnights();
        moveKnights();
        placeBricks();
        depthCounts[recursionDepth]++;
        depthCounts[0]++;
        recursionDepth--;
    }
    
    /**
     * Cells with value at least 4 go to the high pass and those at most 3 to the low pass, so each
     * cell is a candidate in exactly one pass, and high cells come first.
     */
    private void placeBricks() {
        placeHighBricks();
        placeLowBricks();
    }
    
    private void placeLowBricks() {
        if ((movesLeft <= 0) || (bricks <=0)) return;
        // The random start is wrapped with % 8, so all 64 cells are visited once in a rotated
        // order; startRow 6, for example, scans rows 6, 7, 0 through 5. The order changes which of
        // several equal lines is found first from run to run.
        int startRow = random.nextInt(8);
        int startColumn = random.nextInt(8);
        for (int i=startRow; i < startRow+8; i++) {
            for (int j=startColumn; j < startColumn+8; j++) {
                int row = i%8, col = j%8;
                if (board.getValue(row,col) >= 4) {
                    continue;
                }
                if (!validator.canPlace(row,col)) {
                    continue;
                }
                // The stone stays in place during recursion, so deeper levels see the raised cell,
                // and it is removed afterwards.
                board.placeStone(row,col);
                movesLeft--;
                bricks--;
                currentZug.push(new KiAction("SETZE_BAUSTEIN",row,col));
                if (movesLeft == 0) {
                    evaluateLeaf();
                } else {
                    searchNextLevel();
                }
                board.removeStone(row,col);
                movesLeft++;
                bricks++;
                currentZug.pop();
            }
        }
    }
    
    private void placeHighBricks() {
        if ((movesLeft <= 0) || (bricks <=0)) return;
        // Same rotated scan as placeLowBricks, restricted to cells of value above 3.
        int startRow = random.nextInt(8);
        int startColumn = random.nextInt(8);
        for (int i=startRow; i < startRow+8; i++) {
            for (int j=startColumn; j < startColumn+8; j++) {
                int row = i%8, col = j%8;
                if (board.getValue(row,col) <= 3) {
                    continue;
                }
                if (!validator.canPlace(row,col)) {
                    continue;
                }
                board.placeStone(row,col);
                movesLeft--;
                bricks--;
                currentZug.push(new KiAction("SETZE_BAUSTEIN",row,col));
                if (movesLeft == 0) {
                    evaluateLeaf();
                } else {
                    searchNextLevel();
                }
                board.removeStone(row,col);
                movesLeft++;
                bricks++;
                currentZug.pop();
            }
        }
    }
    private void moveKnights() {
        // A move costs one point, so it is tried while any point is left.
        if (movesLeft <= 0) return;
        // Every own knight is tried against all 64 target cells, and canMoveWithCapture decides
        // which targets are legal.
        Vector positions = collectOwnKnights();
        for (Iterator i = positions.iterator(); i.hasNext(); ) {
            Position p = (Position) i.next();
            for (int r2=0; r2 < 8; r2++) {
                for (int c2=0; c2 < 8; c2++) {
                    if (validator.canMoveWithCapture(p.col,p.row,r2,c2,player)) {
                        board.clearState(p.col,p.row);
                        board.setState(r2,c2,player);
                        movesLeft--;
                        currentZug.push(new KiAction("ZIEHE_RITTER",p.col,p.row,r2,c2));
                        if (movesLeft == 0) {
                            evaluateLeaf();
                        } else {
                            searchNextLevel();
                        }
                        board.clearState(r2,c2);
                        board.setState(p.col,p.row,player);
                        movesLeft++;
                        currentZug.pop();
                    }
                }
            }
        }
    }
    
    /**
     * Scans the 8x8 board row by row for cells holding this player's state and returns their
     * positions in that order.
     */
    private Vector collectOwnKnights() {
        Vector ownKnights = new Vector();
        for (int i=0; i < 8; i++) {
            for (int j=0; j < 8; j++) {
                if (board.getState(i,j) == player) {
                    ownKnights.add(new Position(i,j));
                }
            }
        }
        return ownKnights;
    }
}
