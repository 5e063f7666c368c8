package de.ixmeto.server;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 *   Klasse, die einzelne Spiele darstellt.
 *   Sie haelt Information ueber die aktuelle Spielsituation
 *   und die Spieler, die beteiligt sind.
 */

public class Spiel {

    public static String version = "1.0rc6a $Date: 2002/07/12 13:43:41 $";
    public static Logger logger = Logger.getLogger(Spiel.class);

    private int                   spielerAnzahl;       // Die Anzahl der Spieler in diesem Spiel
    private Spieler[]             spieler;              // Die beteiligten Spieler
    private Vector                zuschauer;           // Eine Liste der Zuschauer
    public  int                   timeoutLength = 60000;  // 60 Sekunden Timeout

    private int                   am_zug          = -1;     // Nummer des Spielers, der am Zug ist.
    private int                   phase           = 1;        // Aktuelle Phase.
    private int                   runde           = 1;       // Aktuelle Spielrunde.
    private int                   zug             = 1;      // Ritterzug, der als naechstes
    private boolean	              running         = false;
    private boolean		          beendet         = false;	// ist das Spiel fertig?
    private boolean				  schlafen        = false;	// wird das Spiel gerade geloescht?
    private String                TORFILE         = "turnier.tor";
    private PrintWriter	          pw;
    private File	              	f;
    private FileOutputStream      fs;
    protected String		      name;        	      // Name des Spiels
    protected String		      passwd;	          // Passwort fuer das Spiel
    protected Spielfeld           spielfeld;          // Das Spielfeld

    public synchronized void setAmZug(int s) {
        // Wraps the seat index, so with 3 players setAmZug(3) gives 0. A negative s stays
        // negative, since Java's % keeps the sign of the dividend.
        am_zug = s % spieler.length;
    }

    public int getAmZug() {
        return am_zug;
    }

    public int getSpielerAnzahl() {
        return spielerAnzahl;
    }

    public Spieler[] getSpieler() {
        return spieler;
    }

    /**
     *   Hole einen Spieler, der am Zug ist (bzw. null, falls noch niemand gefragt wurde).
     */
    public synchronized Spieler getSpielerAmZug() {
        // -1 is the initial value, set before any player has been asked to move.
        if(getAmZug() == -1)
            return null;
        return spieler[getAmZug()];
    }

    /**
     *   Funktion, die 'spielart' beschreibt.
     *   Ist fuer das Spiel & Zuschauer.
     */
    public String getStatus() {
        StringBuffer sb = new StringBuffer();
        // Erste Zeile: Status des Spiels
        sb.append("STATUS " +getName()+ (!komplett() ? " WARTET" : (beendet ? " BEENDET" : " GESTARTET"))+ "\n");
        // Zweite Zeile: Phase? Runde? Zug? wer ist dran?
        sb.append("PHASE " +phase+ "\n" +
                  "RUNDE " +runde+ "\n"  +
                  "ZUG " +zug+ "\n");
        // Before start no player is active, so the line carries an empty name.
        if(getAmZug() < 0 || spieler[getAmZug()] == null)
            sb.append("ACTIVE ");
        else
            sb.append("ACTIVE " + spieler[getAmZug()].getName());
        sb.append("\nTIMEOUT " +timeoutLength);
        // Dritte Zeile: Spieleranzahl
        sb.append("\nSPIELER " + getSpielerAnzahl() + " " + spieler.length + "\n");
        // Spieleranzahl * zeilen: Spielerdaten
        for(int i = 0; i < spieler.length; ++i) {
            if(spieler[i] != null) {
                sb.append(spieler[i].getSpielerNummer());
                sb.append(" ");
                sb.append(spieler[i].getName());
                sb.append(" ");
                sb.append(spieler[i].getPunkte());
                sb.append(" ");
		sb.append(spieler[i].getAlter());
		sb.append(" ");
		sb.append(spieler[i].getBausteine());
                sb.append("\n");
	    }
        }
        // Naechste Zeile: Zuschauer
        sb.append("ZUSCHAUER");
        for(int j = 0; j < zuschauer.size(); ++j) {
            sb.append("\n"+((Zuschauer)zuschauer.elementAt(j)).getName());
        }
        sb.append("\nSTATUSENDE");
        return sb.toString();
    }

    /**
     *   getSpielplan() : Erzeugt einen String, der den aktuellen Spielplan enthaelt.
     */
    public String getSpielplan() {

        StringBuffer sb = new StringBuffer("PLAN " + 8 + "\n");
        // naechste zeilen: eigentlicher plan
        sb.append(spielfeld.toString());
        sb.append("\nPLANENDE\n");
        return sb.toString();
    }

    /**
     *   lot. Bezeichnung; liefert Stringrepraesentation des Objekts,
     *   enthaelt Name, Spieleranzahl,
     */
    public String toString() {
        return name + " " + getSpielerAnzahl() + " " + spieler.length + " " + (!komplett() ? "WARTET" : "") + (beendet ? "BEENDET" : "") + (running ? "GESTARTET" : "");
    }

    /**
     *   Stellt fest, ob das Spiel voll ist oder noch auf Spielerinput wartet
     */
    private boolean komplett() {
        // The game is full once the count reaches the array length.
        return getSpielerAnzahl() == spieler.length;
    }

    /**
     *  compares with the password set. Passwords are case-sensitive!
     */
    public boolean checkPasswd(String passwd) {
        // An exact, case-sensitive match; a null argument gives false.
        if(this.passwd.equals(passwd))
            return true;
        else
            return false;
    }

    /**
     *   Beginne das Spiel, wenn alle Spieler da sind, sonst passiert nichts.
     */
    public void start() {

        // Starting is a no-op until every slot is filled, and for every caller after the first
        // one that finds the game full: check and mark are one step, so the game runs once.
        synchronized(this) {
            if(spielerAnzahl != spieler.length || running)
                return;
            running = true;
        }

        logger.info("Das Spiel " + name + " wurde gestartet.");

        // Rotiere Spielerarray
        spieler = sortiereJuengstenNachVorn();
        for (int s = 0; s < spieler.length; s++) {
            spieler[s].setNummer(s + 1);
        } // end of for (int i = 0; i < spieler.length; i++)

        // Sende Spielerliste an (Zu)Schauer
        sendAll(getStatus());
        printToTorFile(getStatus());

        // Each player places knights in seat order. After the loop am_zug is the last seat, so the
        // last player places the king; with 4 players that is seat 3.
        for(int s = 0; s < spieler.length; ++s) {
            setAmZug(s);
            spieler[getAmZug()].setzeRitter();
        }
        spieler[getAmZug()].setzeKoenig();

        logger.debug(spielfeld);

        // JETZT: Phase 1-3.
        phase = 1;

        while(phase <= 3) {
            // Jede Phase beginnt mit dem ersten Spieler.
            setAmZug(0);
            // Phase 1 has four rounds and later phases three, except a two-player game, which
            // always has four. With 3 players that makes 4+3+3 = 10 rounds.
            int rundenZahl = 3;
            if(phase == 1 || spieler.length == 2)     // Phase 1 oder 2-Personen-Spiel?
                rundenZahl = 4;
            runde = 1;
            while(runde <= rundenZahl) {
                zug = 1;
                while(zug <= spieler.length) {
                    // oeffentliche Information zuerst
                    printToTorFile(getStatus());
                    spieler[getAmZug()].starteSpielzug();
                    // Since zug counts exactly spieler.length moves, am_zug is back at 0 after
                    // each round.
                    setAmZug(getAmZug()+1);
                    zug++;
                } // while(zug)
                // Sent once after every player has moved in a round.
                sendAll("RUNDE_BEENDET");
                runde++;
            } // while(runde)
            logger.debug("Bewertung fuer Phase " + phase + " wird durchgefuehrt.");
            bewerten(phase);
            logger.info("Die Phase ist beendet.");
            // Der Spieler mit den wenigsten Punkten setzt den Koenig um.
            if(phase < 3) {
                // The player with the fewest points moves the king. On a tie the earliest seat is
                // chosen because the comparison is strict.
                int schlechtester = 0;
                for(int s = 1; s < spieler.length; ++s) {
                    if (spieler[s].getPunkte() < spieler[schlechtester].getPunkte()) {
                        schlechtester = s;
                    } // end of if (spieler[s].getPunkte() < spieler[schlechtester].getPunkte())
                }
                setAmZug(schlechtester);
                spieler[getAmZug()].setzeKoenigUm();
            } // end of if (phase < 3)
            phase++;
        } // while(phase)

        // The loops leave every counter one past its last value, so they are stepped back for the
        // final status. With 3 players, phase goes from 4 to 3, runde from 4 to 3 and zug from 4
        // to 3.
        phase--;
        runde--;
        zug--;

        logger.info("Das Spiel ist beendet.");
        printToTorFile(this.getStatus());
        printToTorFile("SPIEL_BEENDET");
        // The flags are set before the status is sent so that it reads BEENDET.
        running = false;
        beendet = true;

        logger.info("Die Wertung:");
        sendAll(getStatus());

        for (int i = 0; i < spieler.length; i++) {
            spieler[i].send(getStatus());
            spieler[i].beendeSpiel(false);
            logger.info(spieler[i].getName() + ":" + spieler[i].getPunkte()
                        + " Punkte");
        }

        Main.sendMetaInfo("ENDE " + name);

        // Der Spielthread wartet noch 15 Minuten, bevor die
        // Ressourcen freigegeben werden.
        try {
            schlafen = true;
            // 90000*10 ms is 900000 ms, i.e. 15 minutes. schlaeft() reports true during this wait.
            // An interrupt ends the wait early and goes straight on to releasing resources.
            Thread.sleep(90000*10);
            schlafen = false;
        } catch(InterruptedException e) {
            logger.debug("15-Minuten-Schlaf unterbrochen.");
        }

        // Alle Ressourcen des Spiels werden freigegeben
        for (int i = 0; i < spieler.length; i++) {
	    Spieler sp = spieler[i];
            sp.finalizeSpiel();
        }

        for(int j = 0; j < zuschauer.size(); ++j) {
            ((Zuschauer)zuschauer.elementAt(j)).beendeSpiel(false);
        }

        closeTorFile();
    }

    /**
     *   Finde den juengsten Spieler,
     *   rotiere das Array und lasse ihn dann beginnen.
     * @return  das rotierte Spielerarray
     */
    private Spieler[] sortiereJuengstenNachVorn() {

        int juengster = 0;
        // Finde juengsten Spieler
        for(int s = 1; s < spieler.length; ++s) {
            if (spieler[s].getAlter() < spieler[juengster].getAlter())
                juengster = s;
        }

        // Neues Temporaeres Array erzeugen
        Spieler[] spielerTemp = new Spieler[spielerAnzahl];

        // Altes Array rotieren, auf spielerTemp
        for(int s = 0; s < spieler.length; ++s) {
            // With 4 players and the youngest at index 2, the new order is 2, 3, 0, 1. On equal
            // ages the earlier index wins because the comparison is strict.
            spielerTemp[s] = spieler[(juengster+s) % spieler.length];
        }

        // Aenderungen uebernehmen
        return spielerTemp;
    }


    /**
     *   Spiel vorzeitig beenden.
     */
    public void beendeSpiel() {
        logger.info("Beende Spiel vorzeitig.");

        running = false;
        beendet = true;

        for (int i = 0; i < spieler.length; i++) {
            // May run before the game is full, so empty slots are skipped.
            if (spieler[i] != null) {
                spieler[i].beendeSpiel(false);
            }
        }
        for(int j = 0; j < zuschauer.size(); ++j) {
            ((Zuschauer)zuschauer.elementAt(j)).beendeSpiel(false);
        }
        Main.sendMetaInfo("ENDE " + name);
        closeTorFile();
    }

    /**
     *   Zeigt dem Server an, ob dieses Spiel duchgelaufen ist oder er
     *   es auf gut deutsch wegwerfen kann.
     */
    public boolean isBeendet() {
        return (beendet);
    }

    public boolean schlaeft() {
		return schlafen;
    }

    /**
     *   an alle. Das geht an Spieler, Zuschauer, TOR-File und Log
     */
    public void sendAll(String s) {
        if(spieler != null)
            for(int i = 0; i < spieler.length; ++i) {
                // Empty slots exist before the game is full; lost players receive nothing.
                if(spieler[i] != null && !spieler[i].isLost())
                    spieler[i].send(s);
            }
        if(zuschauer != null)
            for(int i = 0; i < zuschauer.size(); ++i) {
                ((Zuschauer)zuschauer.elementAt(i)).send(s);
            }
        this.printToTorFile(s);
        Main.logger.info(s.replace('\n',' '));
    }

    /**
     *   Konstruktor: Setzt alle IVs auf entsprechende Standardwerte
     */
    public Spiel(int maxSpielerAnzahl, String name, String passwd, int timeout) {
        this.name      = name;
        this.passwd    = passwd;
        timeoutLength  = timeout;
        spieler        = new Spieler[maxSpielerAnzahl];
        zuschauer      = new Vector();
        spielerAnzahl  = 0;
        spielfeld      = new Spielfeld();
    }

    public String getName() {
        return name;
    }

    /**
     *   Fuege einen Spieler hinzu.
     *   Ist der Name bereits vergeben, wird eine
     *   NameBereitsVergebenException geworfen.
     */
    public synchronized void addSpieler(Spieler player) throws NameBereitsVergebenException
    {
        // A duplicate name throws before a slot is used, so spielerAnzahl is unchanged.
        for(int i = 0; i < spieler.length; ++i) {
            if(spieler[i] != null && spieler[i].getName().equals(player.getName())) {
                throw new NameBereitsVergebenException();
            }
        }
        spieler[spielerAnzahl] = player;
        // Numbers start at 1 in join order until start renumbers the players.
        player.setNummer(++spielerAnzahl);
        sendAll("SPIELER_ANGEMELDET " + player);
        logger.info("Der Spieler " +player.getName()+ " (Alter " +player.getAlter()+ ") hat sich angemeldet");
   }

    public void addZuschauer(Zuschauer zusch) {
        zuschauer.addElement(zusch);
        sendAll("ZUSCHAUER_ANGEMELDET " + zusch.getName());
        logger.info("Der Zuschauer " + zusch.getName() + " hat sich angemeldet");
    }

    public void entferneZuschauer(Zuschauer z) {
        zuschauer.remove(z);
        sendAll("ZUSCHAUER_ABGEMELDET " + z.getName());
        logger.info("Der Zuschauer " + z.getName() + " hat sich abgemeldet (oder der Socket ist weg :))");
    }

    /**
     *   <em>bewerten(int phase):</em>
     *   Diese Methode unterteilt sich in zwei Abschnitte:
     *   <ol>
     *     <li>Der Ritterbewertung fuer jede Burg</li>
     *     <li>Der Koenigsbewertung fuer Koenigsburgen.</li>
     *   </ol>
     *
     *   Die Punkte werden anschliessend den Spielern gutgeschrieben.
     */
    public void bewerten(int phase) {

        // Indexed by seat; the board is asked by player number i+1, which matches the numbering
        // done in start.
        int vorlaeufigePunkte[] = new int[getSpielerAnzahl()];
        // Berechnung der Ritterpunkte
        Enumeration burgen = spielfeld.getBurgenEnumeration();
	Burg burg;
        int punkte;

        while(burgen.hasMoreElements()) {
            burg = (Burg)burgen.nextElement();
            for (int i = 0; i < getSpielerAnzahl(); i++) {
                punkte = burg.ritterPunkte(i+1);

                // Erhoehe vorlaeufigePunkte
                vorlaeufigePunkte[i] += punkte;
            } // end of for (int i = 0; i < getSpielerAnzahl(); i++)
            // King points depend on the phase and apply only to king castles.
            if(burg.isKoenigsBurg()) {
                for (int i = 0; i < getSpielerAnzahl(); i++) {
                    punkte = burg.koenigsPunkte(i+1, phase);
                    vorlaeufigePunkte[i] += punkte;
                } // end of for (int i = 0; i < getSpielerAnzahl(); i++)
            } // end of if(burg.isKoenigsBurg())
        } // end of while(burgen.hasMoreElements()) 

        // Trage vorlaeufige Punkte in Spieler ein
        for (int i = 0; i < getSpielerAnzahl(); i++) {
            spieler[i].incPunkte(vorlaeufigePunkte[i]);
            // FARBEN is indexed by player number, not by seat.
            logger.debug("Vergebe " + vorlaeufigePunkte[i] + " Punkte an Ritter " + Konstanten.FARBEN[i+1] + "\nDieser hat jetzt " + spieler[i].getPunkte() + " Punkte.");
        } // end of for (int i = 0; i < getSpielerAnzahl(); i++)
    }

    public int getPhase() {
        return phase;
    }

    public int getRunde() {
        return runde;
    }

    public Spielfeld getSpielfeld() {
        return spielfeld;
    }

    private void openTorFile() {
        try {
	    f = new File(name + "-" + TORFILE);
	    // The base path gets a trailing separator so that the prefix check below cannot match a
	    // sibling directory, e.g. "/srv/ixmeto2/x" against "/srv/ixmeto". The file name comes from
	    // the game name, so the file must resolve inside the working directory or nothing is
	    // opened.
	    String basisPfad = new File("").getAbsoluteFile().getCanonicalPath();
	    if(!basisPfad.endsWith(File.separator))
		basisPfad = basisPfad + File.separator;
	    if(!f.getCanonicalPath().startsWith(basisPfad)) {
		f = null;
		logger.warn("Konnte das TOR-File nicht oeffnen!");
		return;
	    }
	    fs = new FileOutputStream(f);
            pw = new PrintWriter(fs);
            logger.info("TOR-File erfolgreich angelegt.");
        } catch(FileNotFoundException e) {
            logger.warn("Konnte das TOR-File nicht oeffnen!");
        } catch(IOException e) {
            logger.warn("Konnte das TOR-File nicht oeffnen!");
        }
    }

    private void closeTorFile() {
	// TOR-file handling happens only in tournament mode.
	if(!Main.tournamentMode) return;
        if(pw != null) {
            try {
		logger.debug("Schliesse tor-File.");
                pw.close();
                fs.close();
            } catch(IOException e) {
                logger.warn("Konnte das TOR-File nicht schliessen!");
            }
        }
    }

    private void printToTorFile(String s) {
	if(!Main.tournamentMode) return;
        // The file is opened lazily on the first write. If opening fails, every later write tries
        // again.
        if(pw == null) {
	    logger.debug("Lege tor-File an.");
            openTorFile();
            // Anlegen fehlgeschlagen: nichts schreiben
            if(pw == null) return;
        }
        pw.println(s);
        // Each line is flushed so the file stays current even if the game ends abruptly.
        pw.flush();
    }
}
