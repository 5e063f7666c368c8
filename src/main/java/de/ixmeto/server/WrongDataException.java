package de.ixmeto.server;

/**
 * Fehler bei falschen Daten.
 *
 */
public class WrongDataException extends Exception {

    /**
     * Konstruktor für eine neue Exception mit Mitteilung.
     * @param text Mitteilungstext
     */
    public WrongDataException(String text) {
        // The text becomes the message returned by getMessage.
        super(text);
    }
}
