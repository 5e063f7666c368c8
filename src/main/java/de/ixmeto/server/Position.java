package de.ixmeto.server;

/**
 * A cell of the Board: col is the first index into cells, row the second.
 */
public class Position {

    public int col;

    public int row;

    public Position(int col, int row) {
        this.col = col;
        this.row = row;
    }
}
