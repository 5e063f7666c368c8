package de.ixmeto.ki;

/**
 * Dieser Receiver mag die empfangenen Rechnungsergebnisse bearbeiten.
 */
public interface MoveReceiver {
    /**
     * Receives one scored move suggestion.
     */
    public void receiveSuggestion(ScoredZug zug);

    public void finishCalculation(String bezeichner);

    public void checkTimeout();
}
