/*
 * Checked exception for game errors, with or without a message text.
 */
package de.ixmeto.server;

public class GameException extends Exception {
    public GameException() {
        super();
    };

    public GameException(String msg) {
        super(msg);
    }
}
