package de.ixmeto.ki;

/**
 * Diese Klasse haelt den Status des Spiels verpackt.
 */
public class SpielStatus {

    public String spielName = "Leer";

    public int runde;

    public int phase;

    public int zug;

    public int timeout;

    public String aktiverSpieler;

    public String[] spieler;

    public int[] punkte;

    public int[] alter;

    public int[] nummer;

    public int[] bausteine;

    public int anzahlSpieler;

    /**
     * Three rounds per phase unless neueRunde switches this to four.
     */
    public int rundenZahl = 3;

    public SpielStatus() {
    }

    public SpielStatus(int spielerAnzahl) {
        anzahlSpieler = spielerAnzahl;
    }

    /*
     * Zaehlt nach RUNDE_BEENDET weiter: nach der letzten Runde einer Phase beginnt die naechste.
     */
    public void neueRunde() {
        runde++;
        if (phase == 1 || spieler.length == 2) {
            // Phase 1 oder 2 Spieler: 4 Runden
            rundenZahl = 4;
        } else {
            rundenZahl = 3;
        }
        if (runde > rundenZahl) {
            runde = 1;
            phase++;
        }
    }

    public int getAnzahlSpieler() {
        return anzahlSpieler;
    }
}
