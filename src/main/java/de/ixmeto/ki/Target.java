package de.ixmeto.ki;

import de.ixmeto.server.Spielfeld;

/**
 * Default target for the Spielfeld board: one action point, no changes, no actions, always valid.
 * cleanup() must undo exactly what setup() did.
 */
public class Target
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
    public Aktion[] getAktionen() {
        return new Aktion[0];
    }
    
    /**
     * Benutzt dieses Ziel nur legale Felder?
     */
    public boolean valid(Spielfeld spf) {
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
