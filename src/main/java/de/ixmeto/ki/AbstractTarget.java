package de.ixmeto.ki;

import de.ixmeto.server.Board;

/**
 * Default target: one action point, no board changes, no actions, always valid. Subclasses must
 * make cleanup() undo exactly what setup() did.
 */
public class AbstractTarget
{
    /**
     * Wieviele Aktionspunkte liegen zwischen from und to?
     * @return ap
     */
    public int aktionspunkte() {
        return 1;
    }
    
    /**
     * Stelle Ausgangssituation dar und weniger Aktionspunkte.
     */
    public void setup() {
    }
    
    /**
     * Stelle Ausgangssituation wieder her.
     */
    public void cleanup() {
    }
    
    /**
     * Stelle Aktionen dar, um das Ziel zu erreichen.
     * @return aktionen
     */
    public KiAction[] getAktionen() {
        return new KiAction[0];
    }
    
    /**
     * Benutzt dieses Ziel nur legale Felder?
     */
    public boolean valid(Board b) {
        return true;
    }
    
    /**
     * Subjektive Einschätzung: ist das Ziel cool?
     * @return Kommentar zum Ziel
     */
    public String cooleMessage() {
        return "Yeah.";
    }
}
