package de.ixmeto.server;

/**
 * Shared constants. In colors, index 0 is not a seat colour: seat j gets colour j+1 in Game.start,
 * and Game.awardPoints logs colors[i+1], so only four seats have a name here. The help text reads
 * Game.version, so initializing this interface also initializes Game. The rows of neighbourOffsets
 * differ in length, each with an even number of entries, so any reader must use the row's own
 * length.
 */
public interface ServerConstants {
   /** An array of the usual colors and their verbal descriptions */
   public static final String[] colors = {"Koenig","Blau","Orange","Gruen","Schwarz"};

   /** The help text printed for the "hilfe" command line parameter */
   public static final String helpText = 
   "Dies ist der IxmeTo-Server\n" +
   "Version: "+Game.version+"\n" +
   "\n" +
   "Folgende Kommandozeilenparameter sind vorhanden:\n" +
   "turnier:   Startet den Server im Turniermodus. Dies bedeutet, dass\n" +
   "           eine Datei <spielname>-turnier.tor angelegt wird, in der\n" +
   "           alle Aktionen dieses Spiels gespeichert sind.\n" +
   "meta:      Veranlasst den Server dazu, alle angemeldeten Spiele bei\n" +
   "           einem (im Moment noch hart kodierten) Metaserver anzumelden\n" +
   "port=n:    Startet den Server auf Port n. Standardmaessig ist dies der\n" +
   "           Port 14195. Der Steuerungssocket wird immer auf Port (port+1)\n" +
   "           gestartet.\n" +
   "version:   Gibt die Version des Servers aus.\n" +
   "hilfe:     Gibt diese Hilfe aus.\n" +
   "\n" +
   "Der Steuerungssocket auf Port 14196 (wenn der Server nicht auf einem anderen\n" +
   "Port gestartet wurde) nimmt bisher nur den Befehl \"KILL\" an, der den Server\n" +
   "sauber beendet wobei auch alle Spiele ordentlich beendet werden.\n" +
   "\n" +
   "Fehler im Server und Verbesserungsvorschlaege bitte an bugreports@mailinglist.example\n" +
   "schicken.";
    
    /**
     * Each text is looked up once, when this interface is initialized. It has the form "<id>
     * <text>", for example "1000 no error message available" when the bundle or its key is
     * missing. A later change to the bundle does not reach these fields.
     */
    public static final String errorMessage1000 = ErrorMessages.errorMessage(1000);
    public static final String errorMessage1001 = ErrorMessages.errorMessage(1001);
    public static final String errorMessage1002 = ErrorMessages.errorMessage(1002);
    public static final String errorMessage1003 = ErrorMessages.errorMessage(1003);
    public static final String errorMessage1004 = ErrorMessages.errorMessage(1004);
    public static final String errorMessage1005 = ErrorMessages.errorMessage(1005);
    public static final String errorMessage1006 = ErrorMessages.errorMessage(1006);
    public static final String errorMessage1007 = ErrorMessages.errorMessage(1007);
    public static final String errorMessage1008 = ErrorMessages.errorMessage(1008);
    public static final String errorMessage1009 = ErrorMessages.errorMessage(1009);
    public static final String errorMessage1010 = ErrorMessages.errorMessage(1010);
    public static final String errorMessage1011 = ErrorMessages.errorMessage(1011);
    public static final String errorMessage1012 = ErrorMessages.errorMessage(1012);
    public static final String errorMessage1013 = ErrorMessages.errorMessage(1013);
    public static final String errorMessage1014 = ErrorMessages.errorMessage(1014);
    public static final String errorMessage1015 = ErrorMessages.errorMessage(1015);
    public static final String errorMessage1016 = ErrorMessages.errorMessage(1016);
    public static final String errorMessage1017 = ErrorMessages.errorMessage(1017);
    public static final String errorMessage1018 = ErrorMessages.errorMessage(1018);
    public static final String errorMessage1019 = ErrorMessages.errorMessage(1019);
    public static final String errorMessage1020 = ErrorMessages.errorMessage(1020);
    public static final String errorMessage1021 = ErrorMessages.errorMessage(1021);
    public static final String errorMessage1022 = ErrorMessages.errorMessage(1022);
    public static final String errorMessage1023 = ErrorMessages.errorMessage(1023);
    public static final String errorMessage1024 = ErrorMessages.errorMessage(1024);
    public static final String errorMessage1025 = ErrorMessages.errorMessage(1025);
    public static final String errorMessage1026 = ErrorMessages.errorMessage(1026);
    public static final String errorMessage1027 = ErrorMessages.errorMessage(1027);
    public static final String errorMessage1028 = ErrorMessages.errorMessage(1028);
    public static final String errorMessage1029 = ErrorMessages.errorMessage(1029);
    public static final String errorMessage1030 = ErrorMessages.errorMessage(1030);
    public static final String errorMessage1031 = ErrorMessages.errorMessage(1031);
    public static final String errorMessage1032 = ErrorMessages.errorMessage(1032);

    /**
     * Platform dependent, "\n" or "\r\n". The protocol texts built in Game use a plain "\n" either
     * way.
     */
    public final static String lineSeparator = System.getProperty("line.separator");
   
   // CONSTANTS
   public static final int neighbourOffsets[][] = {
      {-1,0 ,0 ,1, 1,0, 0,-1},
      {-1,0 ,0 ,-1,1,0},
      {-1,0 ,0 ,1, 0,-1},
      {-1,0, 1,0 , 0,1},
      {0,1, 0,-1,  1,0},
      {0,-1, -1,0},
      {1,0, 0,1},
      {0,-1, 1,0},
      {-1,0,0,1},
   };
}
