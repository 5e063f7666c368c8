/*
 * Base for search engines that run on their own thread: start hands over a position, run does the
 * work, and reportBest, announce and reset forward to output, which must be set before any of them
 * is called.
 */
package de.ixmeto.ki;

import de.ixmeto.server.Board;

public abstract class AbstractKi implements Runnable {
    public MoveReceiver output;
    
    public abstract void start(Board board, GameState state, int player, int knightsLeft);
    
    public abstract String getName();
    
    public void reportBest(ScoredZug newBest) {
        output.receiveSuggestion(newBest);
    }
    
    public void announce() {
        output.finishCalculation(getName());
    }
    
    public void reset() {
        output.checkTimeout();
    }
    
    public abstract void abort();
    
    public abstract void shutdown();
    
    public abstract void run();
}
