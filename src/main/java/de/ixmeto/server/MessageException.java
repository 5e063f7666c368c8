package de.ixmeto.server;

// das Spiel wurde beendet.
class MessageException extends Exception {
    /**
     * The message text is passed unchanged to Exception.
     */
    MessageException(String s) {
        super(s);
    }
}
