package de.ixmeto.ki;

/**
 * Interface für einen Zug-Empfänger.
 */
public interface ZugEmpfaenger {

    /**
     * neuer  bester Zug ist eingetroffen
     * @param zug bester Zug
     */
    public void zugVorschlagEingetroffen(Zug zug);

    /**
     * Die Zugberechnung ist beendet.
     */
    public void zugRechnungBeendet(String bezeichner);

    /**
     * Setzt die Timeoutzeit neu.
     */
    public void updateTimeout();
}
