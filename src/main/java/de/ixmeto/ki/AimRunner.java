package de.ixmeto.ki;

import de.ixmeto.server.Initializer;
import de.ixmeto.server.Konstanten;
import de.ixmeto.server.Koordinate;
import de.ixmeto.server.Spielfeld;
import de.ixmeto.server.Spielzug;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Comparator;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Connects to the server, runs one Aim on its own thread, collects the moves it suggests and sends
 * the highest-valued one when the server asks for a move.
 */
public class AimRunner implements ZugEmpfaenger, Runnable {

    public static Logger logger = Logger.getLogger(AimRunner.class);

    // Der Mutterserver, an den ich angemeldet bin.
    private Socket ps;
    // Ausgang vom Mutterserver
    private PrintWriter out;
    // Eingang vom Mutterserver
    private BufferedReader in;
    // Name, mit dem ich mich beim Server anmelde.
    private String name;
    // Auf welcher Farbe spiele ich wohl?
    private int meineFarbe;
    // Ritter, die ich uebrig habe:
    private int ritterUebrig = 5;
    // Kommunikation nach den Spezifikationen
    private Spielfeld spielfeld = new Spielfeld();
    private Spielzug spielzug = new Spielzug(spielfeld);
    private boolean spielEnde = false;
    private SpielStatus status;
    // Bis wann habe ich noch Zeit?
    private long endZeit;

    private Koordinate ersteRitterKoordinate;

    /**
     * Standardname des Spiels, wenn es nicht gegeben wurde.
     */
    private static String DEFAULT_SPIELNAME = "test";

    /**
     * Standardpasswort des Spiels, wenn es nicht gegeben wurde.
     */
    private static String DEFAULT_PASSWORT = "test";

    /**
     * Artificial Intelligence Module -- das neue Modul moechte ich mal die
     * Recheninstanz nennen.
     */
    private AimTemplate aim;

    /**
     * Merkt der Aim bei den Zuegen, ob er schon fertig ist ...
     */
    private boolean aimFertig = false;

    /**
     * Sollte das Timeout schon verstrichen sein?
     */
    private boolean nochGenugZeit = true;

    /**
     * Kept in ascending getWert order, so last() is the best move. A suggestion whose value equals
     * an earlier one compares as 0 and is not added.
     */
    private TreeSet zugVorschlaege = new TreeSet(new ZugComparator());

    public AimRunner(String server, int port, String spiel, String pass,
            String name, int alter) {
        this.name = name;
        joinGame(server, port, spiel, pass, name, alter);
    }

    /**
     * Ab geht's. AimRunner mit Argumenten aus der Kommandozeile
     * einlesen!
     *  
     */
    public static void main(String args[]) {
        Initializer.init();
        // Defaultwerte
        String server = "localhost";
        int port = 14195;
        String spielname = "ixmetoImmerSpiel";
        String spielpass = "test";
        String spielerName = RandomNames.randomName();
        int spielerAlter = 25;

        // AimRunner einkleiden
        if ((args != null) && (args.length != 0)) {
            // Es wurden Argumente übergeben, also sollen diese benutzt werden.
            if (args.length == 6) {
                server = args[0];
                port = Integer.parseInt(args[1]);
                spielname = args[2];
                spielpass = args[3];
                spielerName = args[4];
                spielerAlter = Integer.parseInt(args[5]);
            } else {
                // Fehlermeldung ausgeben
                logger
                        .fatal("Usage:\n Aim <server> <port> <spielname> <spielpass> <spielerName> <spielerAlter>\n");
                System.exit(1);
            }
        }

        AimRunner runner = new AimRunner(server, port, spielname, spielpass,
                spielerName, spielerAlter);

        logger.debug("Starte Aim mit Namen " + spielerName);
        // Laeuft!
        runner.run();
    }

    /**
     * The check is strict: the time runs out only after endZeit has passed.
     */
    private boolean timeoutErreicht() {
        return System.currentTimeMillis() > endZeit;
    }

    private void joinGame(String host, int port, String spiel, String pass,
            String name, int alter) {
        try {
            ps = new Socket(host, port);
            out = new PrintWriter(ps.getOutputStream(), true);
        } catch (IOException ie) {
            logger.fatal("Anmeldung am Server fehlgeschlagen!" + ie.toString());
            // The process exits with code 49 if the connection fails. A failure to open the input
            // stream uses the same code.
            System.exit(49);
        }

        try {
            in = new BufferedReader(new InputStreamReader(ps.getInputStream()));
        } catch (IOException ie) {
            logger.fatal("FATALER Fehler passiert:" + ie.toString());
            System.exit(49);
        }

        // The four login lines go out in one println. Autoflush sends them at once, and println
        // ends the last line.
        sende("JOIN " + spiel + "\nPASSWD " + pass + "\nNAME " + name
                + "\nALTER " + alter);
    }

    public void run() {

        // The Aim thread is started before any server message is read, so aim is set before the
        // first move request.
        nehmeKiAuf(new Aim());

        // This ends on SPIEL_BEENDET, or when holeNachricht sets spielEnde because the stream
        // ended or failed. An exception out of the loop still ends the Aim and closes the socket.
        try {
            while (!spielEnde) {
                bearbeiteNachrichten();
            }
        } finally {
            beendeAims();

            try {
                ps.close();
            } catch (IOException e) {
                logger.warn(e.toString());
            }
        }
        logger.debug(name + " beendet sich.");
    }

    /**
     * Runs on the Aim's thread. Each suggestion also rechecks the deadline. Synchronized like
     * behandleZugAufforderung, which reads and clears the suggestions.
     */
    public synchronized void zugVorschlagEingetroffen(Zug z) {
        zugVorschlaege.add(z);
        // Vielleicht ist die Zeit schon um?
        updateTimeout();
    }

    public void zugRechnungBeendet(String bezeichner) {
        // aimFertig is set before the notify, so the waiting loop sees it as soon as it wakes.
        aimFertig = true;
        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * Once the deadline is found passed, nochGenugZeit stays false until the next move request
     * resets it. This means beendeRechnung is triggered only once per move.
     */
    public void updateTimeout() {
        if (!nochGenugZeit) {
            return;
        }

        nochGenugZeit = !timeoutErreicht();
        if (!nochGenugZeit) {
            logger.debug("Das Timeout ist verstrichen");
            aim.beendeRechnung();
        }

        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * Reads one message plus any follow-up lines it carries. Reading too few or too many follow-up
     * lines shifts every later message. Messages without a space give an empty ident, so they are
     * matched by their full text.
     */
    private void bearbeiteNachrichten() {
        String nextMessage = holeNachricht();

        if (nextMessage == null) {
            // Es kam nur Quatsch.
            return;
        }
        // Ich moechte ritter setzen!
        if (nextMessage.equals("RITTER_SETZEN")) {
            behandleSetzeRitterAufforderung();
            return;
        }
        //Ich moechte einen Konig haben
        if (nextMessage.equals("KOENIG_SETZEN")) {
            behandleSetzeKoenigAufforderung();
            return;
        }

        // Ich bin dran! Machen Sie's!
        if (nextMessage.equals("ZUG_ABGEBEN")) {
            behandleZugAufforderung();
            return;
        }
        //Statusausgabe des Servers einlesen
        if (getIdent(nextMessage).equals("STATUS")) {
            getStringValue(nextMessage);
            int spielPhase = getIntValue(holeNachricht());
            int spielRunde = getIntValue(holeNachricht());
            int spielZug = getIntValue(holeNachricht());
            getStringValue(holeNachricht());
            int spielTimeout = getIntValue(holeNachricht());
            String nachricht = holeNachricht();
            // On the count line, the second token is the registered count and the third is the
            // total. For example, "X 3 4" gives 3 registered and 4 players.
            int angemeldeteSpieler = getFirstIntValue(nachricht);
            int spielerAnzahl = getSecondIntValue(nachricht);
            // The status object is created only once, so anzahlSpieler keeps the first count. The
            // arrays below are rebuilt on every STATUS to the latest count.
            if (status == null)
                status = new SpielStatus(spielerAnzahl);
            status.phase = spielPhase;
            status.runde = spielRunde;
            status.zug = spielZug;
            status.timeout = spielTimeout;
            status.spieler = new String[spielerAnzahl];
            status.punkte = new int[spielerAnzahl];
            status.alter = new int[spielerAnzahl];
            status.nummer = new int[spielerAnzahl];
            status.bausteine = new int[spielerAnzahl];
            for (int i = 0; i < angemeldeteSpieler; i++) {
                StringTokenizer st = new StringTokenizer(holeNachricht());
                status.nummer[i] = Integer.parseInt(st.nextToken());
                status.spieler[i] = st.nextToken();
                // The colour is fixed by the first STATUS that contains this client's name. It is
                // 1-based, i + 1. A value of 0 means it is not known yet, and if names repeat, the
                // first match wins.
                if (meineFarbe == 0 && status.spieler[i].equals(this.name)) {
                    meineFarbe = i + 1;
                    logger.debug("Setze meine Farbe auf " + meineFarbe
                            + ", das ist also " + Konstanten.FARBEN[meineFarbe]);
                }
                status.punkte[i] = Integer.parseInt(st.nextToken());
                status.alter[i] = Integer.parseInt(st.nextToken());
                status.bausteine[i] = Integer.parseInt(st.nextToken());
            }
            logger.debug("Timeout: " + status.timeout);
        } else

                                                            if (nextMessage.equals("SPIEL_BEENDET")) {
                logger.info(
                        name + " wurde das Spielende mitgeteilt");
                spielEnde = true;
            } else
                //Aktion ausfuehren
                if (getIdent(nextMessage).equals("AKTION")) {
                //Ritter wurde gezogen
                if (getStringValue(nextMessage).equals("ZIEHE_RITTER")) {
                    ritterZug(false);
                }

                if (getStringValue(nextMessage).equals("VERSETZE_RITTER")) {

                    ritterZug(true);

                }

                if (getStringValue(nextMessage).equals("ZIEHE_ZWEIEBENEN")) {

                    ritterZug(true);

                }

                if (getStringValue(nextMessage).equals("ZIEHE_UEBER_RITTER")) {
                    ritterZug(true);

                }

                if (getStringValue(nextMessage).equals("ZIEHE_DURCHTOR")) {
                    ritterZug(true);

                }

                if (getStringValue(nextMessage).equals("ZIEHE_DIAGONAL")) {
                    ritterZug(true);

                }

                //Baustein auf andere Stelle verschoben, also am alten Ort weg und an neuem
                //Ort mehr Baustein
                if (getStringValue(nextMessage).equals("VERSETZE_BAUSTEIN")) {
                    // The first follow-up line is read and dropped. Then come the old and new
                    // coordinates.
                    getIntValue(holeNachricht());
                    int alterX = getIntValue(holeNachricht());
                    int alterY = getIntValue(holeNachricht());
                    int neuerX = getIntValue(holeNachricht());
                    int neuerY = getIntValue(holeNachricht());
                    spielfeld.entferneStein(alterX, alterY);
                    spielfeld.incHoehe(neuerX, neuerY);
                }
                //Baustein wurde gesetzt und zwar an X und Y
                if (getStringValue(nextMessage).equals("SETZE_BAUSTEIN")) {
                    // The first follow-up line is discarded without being parsed.
                    holeNachricht();
                    int x = getIntValue(holeNachricht());
                    int y = getIntValue(holeNachricht());
                    spielfeld.incHoehe(x, y);
                }

                if (getStringValue(nextMessage)
                        .equals("SETZE_BAUSTEIN_ALLGEMEIN")) {
                    getIntValue(holeNachricht());
                    int neierX = getIntValue(holeNachricht());
                    int neuerY = getIntValue(holeNachricht());
                    spielfeld.incHoehe(neierX, neuerY);
                }

                if (getStringValue(nextMessage)
                        .equals("UNTERSCHIEBE_BAUSTEIN")) {
                    getIntValue(holeNachricht());
                    int alterX = getIntValue(holeNachricht());
                    int alterY = getIntValue(holeNachricht());
                    spielfeld.incHoehe(alterX, alterY);
                }

                //Spieler setzt seinen Ritter irgendwohin
                if (getStringValue(nextMessage).equals("SETZE_RITTER")) {
                    int ritterFarbe = getIntValue(holeNachricht());
                    int freeX = getIntValue(holeNachricht());
                    int freeY = getIntValue(holeNachricht());
                    spielfeld.setFigur(freeX, freeY, ritterFarbe);
                }

                //Spieler setzt seinen Ritter in die Burg
                if (getStringValue(nextMessage)
                        .equals("SETZE_RITTER_ERSTESMAL")) {
                    int ritterFarbe = getIntValue(holeNachricht());
                    int freeX = getIntValue(holeNachricht());
                    int freeY = getIntValue(holeNachricht());
                    spielfeld.setFigur(freeX, freeY, ritterFarbe);
                }

                //Spieler setzt seinen Koenig
                if (getStringValue(nextMessage).equals("SETZE_KOENIG")) {
                    getIntValue(holeNachricht());
                    int freeX = getIntValue(holeNachricht());
                    int freeY = getIntValue(holeNachricht());
                    // The king is stored as figure 0, so its old square is cleared before it is
                    // placed again.
                    spielfeld.entferneKoenig();
                    spielfeld.setFigur(freeX, freeY, 0);
                }

                // The single value carried by this message is read only to keep the stream
                // aligned.
                if (getStringValue(nextMessage).equals("SECHS_AKTIONSPUNKTE")) {
                    getIntValue(holeNachricht());
                }

                if (getStringValue(nextMessage)
                        .equals("SIEBEN_AKTIONSPUNKTE")) {
                    getIntValue(holeNachricht());
                }

            } else
                //Spielfeld-Nachricht wird uebergangen
                if (!nextMessage.equals("PLAN")) {
                if (getIdent(nextMessage).equals("ERROR")) {
                    logger.debug(getStringValue(nextMessage));
                } else

                                        if (nextMessage.equals("RUNDE_BEENDET")) {
                    // This needs a STATUS to have been received first, because status is only
                    // created there.
                    status.neueRunde();
                } else

                                                    if (nextMessage.equals("SPIEL_BEENDET")) {
                    logger.info(
                            name + " wurde das Spielende mitgeteilt");
                    spielEnde = true;
                } else if (nextMessage.length() > 0) {
                    // sonstige Nachrichten werden ignoriert
                }
            }
    }

    /**
     * With mitKarte, one extra leading line is read and dropped. Then come colour, old x/y and new
     * x/y.
     */
    private void ritterZug(boolean mitKarte) {
        if (mitKarte == true) {
            getIntValue(holeNachricht());
        }

        int ritterFarbe = getIntValue(holeNachricht());
        int alterX = getIntValue(holeNachricht());
        int alterY = getIntValue(holeNachricht());
        int neuerX = getIntValue(holeNachricht());
        int neuerY = getIntValue(holeNachricht());

        spielfeld.entferneFigur(alterX, alterY);
        spielfeld.setFigur(neuerX, neuerY, ritterFarbe);

    }

    /**
     * Sendet einen String an den Mutterserver.
     * 
     * @param s
     *            der Datensatz
     */
    private synchronized void sende(String s) {
        out.println(s);
    }

    /**
     * Holt einen String vom Mutterserver.
     * 
     * @return der Datensatz
     */
    private String holeNachricht() {
        String antwort;
        try {
            antwort = in.readLine();
            if (antwort == null) {
                // Socket kaputt
                logger.fatal(
                        "Der Socket ist weg! Beende mich.");
                spielEnde = true;
                return null;
            } else {
                return antwort;
            }
        } catch (IOException se) {
            if (spielEnde) {
                logger.info(
                        "Der Socket wurde geschlossen, weil das Spiel zuende ist");
            } else {
                logger.fatal("FATALER Fehler passiert:" + se.toString());
                spielEnde = true;
            }
            return null;
        }
    }

    /**
     * Returns the text before the first space, or "" if there is none. For example, "AKTION
     * SETZE_RITTER" gives "AKTION".
     */
    private String getIdent(String s) {
        return s.indexOf(' ') < 0 ? "" : s.substring(0, s.indexOf(' '));
    }

    /**
     * Returns the trimmed text after the first space, for example "X 3" gives "3". Without a space
     * it returns "".
     */
    private String getStringValue(String s) {
        return s.indexOf(' ') < 0 ? "" : s.substring(s.indexOf(' ')).trim();
    }

    /**
     * For example, "X 12" gives 12, and a line without a space gives 0. Non-numeric text throws
     * NumberFormatException.
     */
    private int getIntValue(String s) {
        return s.indexOf(' ') < 0 ? 0 : Integer.parseInt(s.substring(s
                .indexOf(' ')).trim());
    }

    /**
     * Returns the second token, for example "A 3 4" gives 3. Fewer than two tokens throw
     * NoSuchElementException.
     */
    private int getFirstIntValue(String s) {
        StringTokenizer st = new StringTokenizer(s);
        s = st.nextToken();
        s = st.nextToken();
        return Integer.parseInt(s);
    }

    /**
     * Returns the third token. Fewer than three tokens throw NoSuchElementException.
     */
    private int getSecondIntValue(String s) {
        StringTokenizer st = new StringTokenizer(s);
        s = st.nextToken();
        s = st.nextToken();
        s = st.nextToken();
        if (s == null)
            return 0;
        return Integer.parseInt(s);
    }

    private void behandleSetzeRitterAufforderung() {
        logger.info("Setze meinen Ritter.");
        Koordinate k = spielfeld.getInnereFreieBurg();

        // The first knight's square is remembered so that the king can be placed next to it later.
        ersteRitterKoordinate = k;

        // Wir setzen auf das zuerst uns in den Sinn gekommene freie X,Y
        // Feld.:
        sende("AKTION SETZE_RITTER_ERSTESMAL" + "\nX " + k.x + "\nY " + k.y);
    }

    private void behandleSetzeKoenigAufforderung() {
        logger.info("Setze meinen Koenig.");
        Koordinate k = spielfeld.getNaechsteFreieBurg(ersteRitterKoordinate);
        sende("AKTION SETZE_KOENIG\nX " + k.x + "\nY " + k.y);
    }

    /**
     * Synchronized on this, like the wait and notifyAll calls, and wait() releases the monitor.
     * That lets the Aim thread deliver suggestions and wake-ups while this method waits.
     */
    private synchronized void behandleZugAufforderung() {
        // bin aufgefordert, einen Zug abzugeben
        logger.debug("Bin aufgefordert, einen Zug abzugeben");

        //Event initialiseren
        aimFertig = false;
        // Suggestions that came in after the last move was sent belong to that move.
        zugVorschlaege.clear();

        // Ich hab' noch' Zeit!
        nochGenugZeit = true;

        // Wie lange darf ich noch' rechnen?
        // Timeout abzueglich 1,5 Sekunden Puffer
        endZeit = System.currentTimeMillis() + status.timeout - 1500;

        // starte Berechnungen Aim, rechne los, finde moeglichst den besten
        // Zug
        aim.rechneZuegeAus(spielfeld, status, meineFarbe, ritterUebrig);

        // warte auf's Ergebnis der Berechnungen des Aims.
        // Wenn das Timeout erreicht ist, sendet er anscheinend nicht und ich
        // weiss damit bescheid, und schicke mal 'ne Mute-Nachricht.
        while (!aimFertig && nochGenugZeit) {
            synchronized (this) {
                try {
                    // aber nicht ohne entsprechende Synchronisation!
                    wait();
                } catch (InterruptedException e) {
                }
            }
        }

        //Pruefen ob die Liste leer ist
        if (zugVorschlaege.size() == 0) {
            logger
                    .debug(
                            "Panik! Habe keine Zuege berechnet, sende leeren Zug");
            // With no suggestion at all, an empty move is still sent so that this turn gets an
            // answer.
            sende(new Zug().toServer());
        } else {
            Zug besterZug = (Zug) zugVorschlaege.last();
            logger.debug(
                    "Sende Zug: " + besterZug.toString());
            sende(besterZug.toServer());
            // The knights used by the sent move are deducted, and the new count is passed to the
            // next computation.
            ritterUebrig -= besterZug.gesetzteRitter();
        }

        // Stops the Aim even if it has finished. Clearing the list keeps this move's suggestions
        // out of the next one.
        aim.beendeRechnung();

        // Liste löschen
        zugVorschlaege.clear();
    }

    /**
     * Macht die KIs empfangsbereit!
     */
    private void nehmeKiAuf(AimTemplate aimT) {

        // The receiver is set before the thread starts, so the Aim can report from its first step.
        aimT.setZugEmpfaenger(this);

        Thread t = new Thread(aimT);
        t.setName(aimT.getBezeichner());
        t.start();

        aim = aimT;
    }

    /**
     * Beendet die KIs.
     */
    private void beendeAims() {
        aim.terminiere();
    }

    private class ZugComparator implements Comparator {
        public ZugComparator() {
        }

        /**
         * Ascending by value, so equal values return 0 and count as duplicates in the TreeSet.
         */
        public int compare(Object first, Object second) {
            int wert1 = ((Zug) first).getWert();
            int wert2 = ((Zug) second).getWert();
            return (wert1 - wert2);
        }
    }

};
