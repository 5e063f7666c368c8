/*
 * Describes one game action with zero, one or two board coordinates and renders it either for
 * logging or as protocol lines for the server. The constructor used decides the format: the flags
 * keineKoord and zweiKoord pick the branch taken by toString and toServer.
 */
package de.ixmeto.ki;

/**
 * Diese Klasse dient der uebersichtlichen Darstellung, welche Aktionen ich
 * ausfuehre, um von A nach B zu gelangen.
 */

public class Aktion {

    boolean zweiKoord = false;

    boolean keineKoord = false;

    private String type;

    private int x1;

    private int x2;

    private int y1;

    private int y2;

    private int kosten = 0;

    public Aktion(String type) {
        this.type = type;
        this.keineKoord = true;
        kosten = 1;
    }

    public Aktion(String type, int x1, int y1) {
        this.type = type;
        this.x1 = x1;
        this.y1 = y1;

        // Only SETZE_RITTER given one coordinate costs 2; every other action, from any
        // constructor, costs 1.
        if (type.equals("SETZE_RITTER")) {
            kosten = 2;
        } else {
            kosten = 1;
        }
    }

    public Aktion(String type, int x1, int y1, int x2, int y2) {
        this.type = type;
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        zweiKoord = true;
        kosten = 1;
    }

    public String toString() {
        if (keineKoord) {
            return type;
        } else if (zweiKoord) {
            return (type + "(" + x1 + "," + y1 + ")->" + "(" + x2 + "," + y2 + ")");
        }
        return (type + "(" + x1 + "," + y1 + ")");
    }

    /**
     * Each result begins with a newline, so several actions can be appended one after another to
     * one message.
     */
    public String toServer() {
        if (keineKoord) {
            return "\nAKTION " + type;
        } else if (zweiKoord) {
            return "\nAKTION " + type + "\nX " + x1 + "\nY " + y1 + "\nX "
                    + x2 + "\nY " + y2;
        }
        return "\nAKTION " + type + "\nX " + x1 + "\nY " + y1;
    }

    public String getType() {
        return type;
    }
}
