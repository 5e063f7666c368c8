/*
 * Holds the server's shared constants: the color names, the command-line help text, the message
 * type names, preformatted error messages, the platform line separator and the neighbour offset
 * table for fields. Every field of an interface is implicitly public, static and final, so any
 * class can read them through ServerConstants or by implementing the interface. Most fields are
 * computed rather than compile-time constants, so the first use of any of them initializes the
 * whole interface. That first use reads TorGame.version for the help text and calls
 * ErrorMessages.formatError for every error code. The rows of neighbourOffsets hold 8, 6 or 4 ints
 * each, and the rows are not all the same length.
 */
package de.ixmeto.server;

/**
 * verschiedene Konstanten und Default-Werte
 * 
 */
public interface ServerConstants {

    // so was wie ein enum
    static final String[] colors = { "Koenig", "Blau", "Orange", "Gruen", "Schwarz" };

    // Hilfetext fuer die Kommandozeile.
    public static final String helpText = "Dies ist der IxmeTo-Server\n" + "Version: " + TorGame.version + "\n" + "\n"
            + "Folgende Kommandozeilenparameter sind vorhanden:\n"
            + "turnier:   Startet den Server im Turniermodus. Dies bedeutet, dass\n"
            + "           eine Datei <spielname>-turnier.tor angelegt wird, in der\n"
            + "           alle Aktionen dieses Spiels gespeichert sind.\n"
            + "meta:      Veranlasst den Server dazu, alle angemeldeten Spiele bei\n"
            + "           einem (im Moment noch hart kodierten) Metaserver anzumelden\n"
            + "port=n:    Startet den Server auf Port n. Standardmaessig ist dies der\n"
            + "           Port 14195. Der Steuerungssocket wird immer auf Port (port+1)\n"
            + "           gestartet.\n" + "version:   Gibt die Version des Servers aus.\n"
            + "hilfe:     Gibt diese Hilfe aus.\n" + "\n"
            + "Der Steuerungssocket auf Port 14196 (wenn der Server nicht auf einem anderen\n"
            + "Port gestartet wurde) nimmt bisher nur den Befehl \"KILL\" an, der den Server\n"
            + "sauber beendet wobei auch alle Spiele ordentlich beendet werden.\n" + "\n"
            + "Fehler im Server und Verbesserungsvorschlaege bitte an bugreports@lists.example\n"
            + "schicken.";

    /* Nachrichten verschiedenen Typen */
    public static final String[] messageTypes = { "MELDUNG", "AKTION", "AUFRUF" };

    /**
     * Each errorMessageNNNN field holds the result of ErrorMessages.formatError for its own code,
     * computed once when the interface is initialized and never refreshed. The fields cover the 33
     * codes from 1000 to 1032. For example, SpectatorHandler sends errorMessage1026 to a spectator
     * when asking the game for its plan throws a NullPointerException. A failure inside
     * formatError during this step would make the interface fail to initialize.
     */
    public final static String errorMessage1000 = ErrorMessages.formatError(1000);

    public final static String errorMessage1001 = ErrorMessages.formatError(1001);

    public final static String errorMessage1002 = ErrorMessages.formatError(1002);

    public final static String errorMessage1003 = ErrorMessages.formatError(1003);

    public final static String errorMessage1004 = ErrorMessages.formatError(1004);

    public final static String errorMessage1005 = ErrorMessages.formatError(1005);

    public final static String errorMessage1006 = ErrorMessages.formatError(1006);

    public final static String errorMessage1007 = ErrorMessages.formatError(1007);

    public final static String errorMessage1008 = ErrorMessages.formatError(1008);

    public final static String errorMessage1009 = ErrorMessages.formatError(1009);

    public final static String errorMessage1010 = ErrorMessages.formatError(1010);

    public final static String errorMessage1011 = ErrorMessages.formatError(1011);

    public final static String errorMessage1012 = ErrorMessages.formatError(1012);

    public final static String errorMessage1013 = ErrorMessages.formatError(1013);

    public final static String errorMessage1014 = ErrorMessages.formatError(1014);

    public final static String errorMessage1015 = ErrorMessages.formatError(1015);

    public final static String errorMessage1016 = ErrorMessages.formatError(1016);

    public final static String errorMessage1017 = ErrorMessages.formatError(1017);

    public final static String errorMessage1018 = ErrorMessages.formatError(1018);

    public final static String errorMessage1019 = ErrorMessages.formatError(1019);

    public final static String errorMessage1020 = ErrorMessages.formatError(1020);

    public final static String errorMessage1021 = ErrorMessages.formatError(1021);

    public final static String errorMessage1022 = ErrorMessages.formatError(1022);

    public final static String errorMessage1023 = ErrorMessages.formatError(1023);

    public final static String errorMessage1024 = ErrorMessages.formatError(1024);

    public final static String errorMessage1025 = ErrorMessages.formatError(1025);

    public final static String errorMessage1026 = ErrorMessages.formatError(1026);

    public final static String errorMessage1027 = ErrorMessages.formatError(1027);

    public final static String errorMessage1028 = ErrorMessages.formatError(1028);

    public final static String errorMessage1029 = ErrorMessages.formatError(1029);

    public final static String errorMessage1030 = ErrorMessages.formatError(1030);

    public final static String errorMessage1031 = ErrorMessages.formatError(1031);

    /**
     * This is the last code that has a field. A new code needs its own field written here, because
     * no field is generated from ErrorMessages.
     */
    public final static String errorMessage1032 = ErrorMessages.formatError(1032);

    /**
     * Read once from the JVM property "line.separator", so it is "\n" on Unix-like systems and
     * "\r\n" on Windows. Output built with it therefore follows the server's platform, not the
     * client's.
     */
    public final static String lineSeparator = System.getProperty("line.separator");

    /*
     * Konstanten der TorField-Klasse (auch public, damit sie von anderen
     * Klassen verwertet werden koennen)
     */

    // Die Nachbarfelder des tiefsten Felden. Die ersten vier sind die
    // Nachbarfelder des obersten Waben-Randfeldes / Hinteres Lager / Poeppel
    int[][] neighbourOffsets = { { -1, 0, 0, 1, 1, 0, 0, -1 }, { -1, 0, 0, -1, 1, 0 }, { -1, 0, 0, 1, 0, -1 },
            { -1, 0, 1, 0, 0, 1 }, { 0, 1, 0, -1, 1, 0 }, { 0, -1, -1, 0 }, { 1, 0, 0, 1 }, { 0, -1, 1, 0 },
            { -1, 0, 0, 1 } };

}
