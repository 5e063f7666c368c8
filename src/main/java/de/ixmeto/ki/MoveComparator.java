/*
 * Orders ScoredZug objects by ascending score, so in a sorted set the highest score comes last.
 */
package de.ixmeto.ki;

import java.util.Comparator;

class MoveComparator implements Comparator {
    private final AimRunner runner;

    public MoveComparator(AimRunner runner) {
        this.runner = runner;
    }

    public int compare(Object first, Object second) {
        return ((ScoredZug) first).score - ((ScoredZug) second).score;
    }

}
