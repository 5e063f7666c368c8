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
     * Vielleicht könnte einer der Spieler vor der dritten Runde gewonnen haben,
     * also wäre immer eine Runde zu wenig?
     */
    public void neueRunde() {
        runde++;
        if (phase == 1 || spieler.length == 2) {
            // Phase 1 oder 2 Spieler: 4 Runden
            // raus kommt "mod 4"
            rundenZahl = 4;
        }
        runde %= rundenZahl;
        if (runde == 0) {
            runde = 1;
            phase++;
        }
    }

    public int getAnzahlSpieler() {
        return anzahlSpieler;
    }
}
