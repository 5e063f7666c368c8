package de.ixmeto.ki;

import java.util.Random;

/**
 * Liefert einen zufaelligen Spielernamen ohne Leerzeichen, denn im Protokoll
 * trennen Leerzeichen die Woerter einer Zeile.
 */
public class RandomNames {

    private static final String[] NAMEN = { "Aim", "Ritter", "Burgherr",
            "Knappe", "Baumeister", "Turmwart" };

    public static String randomName() {
        Random zufall = new Random();
        return NAMEN[zufall.nextInt(NAMEN.length)] + zufall.nextInt(1000);
    }
}
