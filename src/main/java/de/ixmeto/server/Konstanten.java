/*
 * Holds the server's shared constants as interface fields: figure names, the help text, protocol
 * words for messages, calls and actions, and numbered error texts. The error texts and the help
 * text are method results, not compile-time constants. They are computed when the interface is
 * first initialised, which runs Intl's bundle lookup for each error code and reads Spiel.version.
 * Changes to the bundle after that point are not seen.
 */
package de.ixmeto.server;

public interface Konstanten {

    /**
     * Five names, the king first and the four colours after it.
     */
    static final String[] FARBEN = { "Koenig", "Blau", "Orange", "Gruen",
            "Schwarz" };

    /**
     * Built once at class initialisation from Spiel.version. The port numbers in this text are
     * literals and do not follow changes to Main.port or Main.controlPort.
     */
    static final String HELP_OUTPUT = 
    	new StringBuffer("Dies ist der IxmeTo-Server\nVersion: ")
    	.append(Spiel.version).append("\n").append("\n")
    	.append("Folgende Kommandozeilenparameter sind vorhanden:\n")
    	.append("turnier:   Startet den Server im Turniermodus. Dies bedeutet, dass\n")
    	.append("           eine Datei <spielname>-turnier.tor angelegt wird, in der\n")
    	.append("           alle Aktionen dieses Spiels gespeichert sind.\n")
    	.append("meta:      Veranlasst den Server dazu, alle angemeldeten Spiele bei\n")
    	.append("           einem (im Moment noch hart kodierten) Metaserver anzumelden\n")
    	.append("port=n:    Startet den Server auf Port n. Standardmaessig ist dies der\n")
    	.append("           Port 14195. Der Steuerungssocket wird immer auf Port (port+1)\n")
    	.append("           gestartet.\n")
    	.append("version:   Gibt die Version des Servers aus.\n")
    	.append("hilfe:     Gibt diese Hilfe aus.\n")
    	.append("\n")
    	.append("Der Steuerungssocket auf Port 14196 (wenn der Server nicht auf einem anderen\n")
    	.append("Port gestartet wurde) nimmt bisher nur den Befehl \"KILL\" an, der den Server\n")
    	.append("sauber beendet wobei auch alle Spiele ordentlich beendet werden.\n")
    	.append("\n")
    	.append("Fehler im Server und Verbesserungsvorschlaege bitte an bugreports@mailinglist.example\n")
    	.append("schicken.").toString();

    /**
     * The three words that begin the MELDUNG, AUFRUF and AKTION constant names below; AKTION is
     * also a protocol word of its own.
     */
    static final String[] VERBOTENE_STRINGS = { "MELDUNG", "AKTION", "AUFRUF" };

    /**
     * Die Protokollwoerter (siehe Main.writeProtocol). Ihre Namen beginnen mit einem Eintrag von
     * VERBOTENE_STRINGS, so darf kein Spiel-, Spieler- oder Zuschauername mit ihnen beginnen.
     */
    static final String MELDUNG_SPIEL_ANGEMELDET = "SPIEL_ANGEMELDET";

    /**
     * Message words, naming the end of a round, game or turn, the start of a turn, a list, and the
     * registration of a player or spectator.
     */
    static final String MELDUNG_RUNDE_BEENDET = "RUNDE_BEENDET";

    static final String MELDUNG_SPIEL_BEENDET = "SPIEL_BEENDET";

    static final String MELDUNG_ZUG_BEENDET = "ZUG_BEENDET";

    static final String MELDUNG_ZUG_BEGINNT = "ZUG_BEGINNT";

    static final String MELDUNG_LISTE = "LISTE";

    static final String MELDUNG_SPIELER_ANGEMELDET = "SPIELER_ANGEMELDET";

    static final String MELDUNG_ZUSCHAUER_ANGEMELDET = "ZUSCHAUER_ANGEMELDET";

    /**
     * Call words, for placing a knight, placing the king and handing over the turn.
     */
    static final String AUFRUF_RITTER_SETZEN = "RITTER_SETZEN";

    static final String AUFRUF_KOENIG_SETZEN = "KOENIG_SETZEN";

    static final String AUFRUF_ZUG_ABGEBEN = "ZUG_ABGEBEN";

    /**
     * Base word for actions; the five AKTION_ words below name taking a point, placing a knight, a
     * building block or the king, and moving a knight.
     */
    static final String AKTION = "AKTION";

    static final String AKTION_NEHME_PUNKT = "NEHME_PUNKT";

    static final String AKTION_SETZE_RITTER = "SETZE_RITTER";

    static final String AKTION_SETZE_BAUSTEIN = "SETZE_BAUSTEIN";

    static final String AKTION_SETZE_KOENIG = "SETZE_KOENIG";

    static final String AKTION_ZIEHE_RITTER = "ZIEHE_RITTER";

    /**
     * Each error text is Intl.getError(n): for example "1000 " followed by the bundle text under
     * key error.1000, or "1000 no error message available" when bundle or key is missing. The
     * numbers run from 1000 to 1032 without gaps, in declaration order.
     */
    static final String FEHLER_ZU_WENIG_AKTIONSPUNKTE = Intl.getError(1000);

    static final String FEHLER_HAT_AKTIONSKARTE_NICHT = Intl.getError(1001);

    static final String FEHLER_HAT_ZUWENIG_BAUSTEINE = Intl.getError(1002);

    static final String FEHLER_ZUG_UNMOEGLICH = Intl.getError(1003);

    static final String FEHLER_NICHT_IMPLEMENTIERT = Intl.getError(1004);

    static final String FEHLER_ZU_HOCH = Intl.getError(1005);

    static final String FEHLER_FIGUR_VORHANDEN = Intl.getError(1006);

    static final String FEHLER_UNBENACHBART = Intl.getError(1007);

    static final String FEHLER_KEINE_FIGUR = Intl.getError(1008);

    static final String FEHLER_BURGEIGENSCHAFT_VERLETZT = Intl.getError(1009);

    static final String FEHLER_ZUG_NICHT_GERADEAUS = Intl.getError(1010);

    static final String FEHLER_ZUG_ZU_LANG = Intl.getError(1011);

    static final String FEHLER_BURG_WIRD_GETRENNT = Intl.getError(1012);

    static final String FEHLER_BURG_NEUBAU = Intl.getError(1013);

    static final String FEHLER_ZU_WENIG_BURGEN = Intl.getError(1014);

    static final String FEHLER_KEINE_KARTE_VORHANDEN = Intl.getError(1015);

    static final String FEHLER_NICHT_AM_ZUG = Intl.getError(1016);

    static final String FEHLER_NUR_ZWEI_KARTEN = Intl.getError(1017);

    static final String FEHLER_ZUG_DURCH_BURG_UNMOEGLICH = Intl.getError(1018);

    static final String FEHLER_NICHT_VORHANDEN = Intl.getError(1019);

    static final String FEHLER_NAME_VERGEBEN = Intl.getError(1020);

    static final String FEHLER_TIMEOUT_UEBERSCHRITTEN = Intl.getError(1021);

    static final String FEHLER_UNGUELTIGE_NACHRICHT = Intl.getError(1022);
    
    static final String FEHLER_ANZAHL_SPIELER = Intl.getError(1023);

    static final String FEHLER_IN_ANMELDUNG = Intl.getError(1024);
    
    static final String FEHLER_HAT_KEINE_RITTER_MEHR = Intl.getError(1025);
    
    static final String FEHLER_SPIEL_LAEUFT_NICHT = Intl.getError(1026);
    
    static final String FEHLER_KARTE_SCHON_GESPIELT = Intl.getError(1027);
    
    static final String FEHLER_MAX_SPIELANZAHL_ERREICHT = Intl.getError(1028);
    
    static final String FEHLER_SPIEL_NICHT_VORHANDEN = Intl.getError(1029);
    
    static final String FEHLER_FALSCHES_PASSWORT = Intl.getError(1030);
    
    static final String FEHLER_KARTE_PASST_NICHT = Intl.getError(1031);
    
    /**
     * The highest code; a new constant would take 1033 and needs an error.1033 key in the bundle
     * to get more than the fallback text.
     */
    static final String FEHLER_BURGEN_VERBUNDEN = Intl.getError(1032);
    
    /**
     * Read once from the JVM's line.separator property, so it is "\n" on Unix-like systems and
     * "\r\n" on Windows.
     */
    static final String lineSeparator = System.getProperty("line.separator");

    
    /* in welche Richtung x,y veraendert werden muss, um angrenzende Felder zu
     * erreichen, wenn x ungerade ist 
     * 
     *       u
     *      u f
     *       f
     *       k 
     *      o 
     *       o
     */

    public static final int[][] ANGRENZ_TRANSFORM = { 
        { -1, 0, 0, 1, 1, 0, 0, -1 }, // von diesem Feld:
                                        // 0,0
        { -1, 0, 0, -1, 1, 0 }, 
        { -1, 0, 0, 1, 0, -1 }, 
        { -1, 0, 1, 0, 0, 1 },
        { 0, 1, 0, -1, 1, 0 }, 
        { 0, -1, -1, 0 }, 
        { 1, 0, 0, 1 },
        { 0, -1, 1, 0 }, 
        { -1, 0, 0, 1 }
	};

}
