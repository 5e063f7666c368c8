package de.ixmeto.server;

/**
 * Thrown when a line lacks the expected command or carries a bad integer.
 */
public class ProtocolException extends Exception {

    public ProtocolException(String s) {
        super(s);
    }
}
