package de.ixmeto.server;

/**
 * Fehler bei einem ungültigen Zug.
 * 
 */
public class ZugfehlerException extends Exception {

    /**
     * Without text, getMessage returns null.
     */
    public ZugfehlerException() {
    }
    /**
     * Konstruktor für eine neue Exception mit Mitteilung.
     * @param text Mitteilungstext
     */
    public ZugfehlerException(String text) {
        // The text becomes the message returned by getMessage.
        super (text);
    }
}
