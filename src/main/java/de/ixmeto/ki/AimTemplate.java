package de.ixmeto.ki;

import de.ixmeto.server.Spielfeld;

/**
 * Template fuer neue KIs. Lerne die Zuege kennen!
 */
public abstract class AimTemplate implements Runnable {


    /**
     * Aufnehmen muss man sich schon selbst ...
     */
    private ZugEmpfaenger zugEmpfaenger;

    /**
     * Berechne die Zuege!
     */
    public abstract void rechneZuegeAus(Spielfeld sf, SpielStatus ss, int meineFarbe, int ritterUebrig);

    /**
     * Wie ich heisse?
     */
    public abstract String getBezeichner();

    /**
     * Man muss sich aufnehmen koennen ...
     */
    public void setZugEmpfaenger(ZugEmpfaenger ze) {
        // Must be called before sendeEinenZug, binFertig or updateTimeout, since all three forward
        // to this receiver.
        zugEmpfaenger = ze;
    }

    public void sendeEinenZug(Zug z) {
        zugEmpfaenger.zugVorschlagEingetroffen(z);
    }

    /**
     * Bitte um Beherzigung ...
     */
    public void binFertig() {
        // Ends the runner's wait for this move.
        zugEmpfaenger.zugRechnungBeendet(getBezeichner());
    }

    /**
     * Bitte pruefen, ob das Timeout schon erreicht ist
     */
    public void updateTimeout() {
        // Long computations should call this regularly. The runner checks the deadline only here
        // or when a suggestion arrives.
        zugEmpfaenger.updateTimeout();
    }

    /**
     * Beendet die laufende Rechnung.
     */
    public abstract void beendeRechnung();

    /**
     * Beendet die KI endgueltig.
     */
    public abstract void terminiere();

    public abstract void run();

}
