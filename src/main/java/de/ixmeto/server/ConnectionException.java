package de.ixmeto.server;

/**
 * Exception wird geworfen, wenn die Verbindung zu einem Spieler
 * zusammenbricht.
 */
public class ConnectionException extends Exception {
}
