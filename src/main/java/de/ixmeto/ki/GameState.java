/*
 * Game snapshot held as public arrays and counters; nextRound advances round and phase and needs
 * playerNames to be set.
 */
package de.ixmeto.ki;

public class GameState {
    public String label = "Leer";
    public int round, phase, seed, sequence;
    public String lastMessage;
    public String [] playerNames;
    public int [] scores;
    public int [] ownerFields;
    public int [] cells;
    public int [] reservedFields;
    public int playerCount;
    public int roundLength = 3;
    
    public GameState() {
    }
    
    public GameState(int playerCount) {
        this.playerCount = playerCount;
    }
    
    public void nextRound() {
        round++;
        // Round length starts at three and becomes four in phase 1 or with two players; nothing in
        // this class sets it back.
        if (phase == 1 || playerNames.length == 2) roundLength = 4;
        // Example with length 4: round 3 becomes 4 % 4 = 0, so round restarts at 1 and phase goes
        // up by one.
        round %= roundLength;
        if (round == 0) {
            round = 1;
            phase++;
        }
    }
}
