package de.ixmeto.ki;

import de.ixmeto.server.Spielfeld;
import de.ixmeto.server.Spielfeldchen;

/**
 * Wenn diese Aktion ausgefuehrt werden soll, ist ein Zug verlangt, der einen
 * Bausteinhoehen-Unterschied von 1 nach oben erbringt, also z.B. beim Ziehen
 * des Ritters.
 */

public class StepupTarget extends Target {

    private Spielfeld spf;

    private Spielfeldchen from;

    private Spielfeldchen to;

    public StepupTarget(Spielfeld spf, Spielfeldchen from, Spielfeldchen to) {
        this.spf = spf;
        this.from = from;
        this.to = to;
    }

    /**
     * -1 marks an empty square. Calls to setup and cleanup must come in pairs, since cleanup moves
     * whatever stands on to back to from.
     */
    public void setup() {
        // Simuliere Ziehen des Ritters
        int figur = from.getFigur();
        from.setFigur(-1);
        to.setFigur(figur);
    }

    public void cleanup() {
        // Ziehen des Ritters rueckgaengig machen
        int figur = to.getFigur();
        to.setFigur(-1);
        from.setFigur(figur);
    }

    public Aktion[] getAktionen() {
        // Moving the knight from from to to is one ZIEHE_RITTER action.
        return new Aktion[] {new Aktion("ZIEHE_RITTER", from.getX(), from
                .getY(), to.getX(), to.getY())};
    }

    public String cooleMessage() {
        return "Easy going. Einfach hoch.";
    }
}
