package de.ixmeto.ki;

import de.ixmeto.server.Burg;
import de.ixmeto.server.Initializer;
import de.ixmeto.server.Konstanten;
import de.ixmeto.server.Koordinate;
import de.ixmeto.server.Spielfeld;
import de.ixmeto.server.Spielfeldchen;
import de.ixmeto.server.Spielzug;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * A computer player. It logs in over a socket, reads server lines one at a time, and answers
 * ZUG_ABGEBEN with a move found by depth-first backtracking over the turn's action points.
 */
public class UllisAim implements Runnable {

	/**
	 * logger fuer die Klasse
	 */
	public static Logger logger = Logger.getLogger(UllisAim.class);

	/**
	 * socket zum server
	 */
	Socket ps;

	/**
	 * Writer fuer socket
	 */
	PrintWriter out;

	/**
	 * Reader fuer socket
	 */
	BufferedReader in;

	/**
	 * Name des Spiels
	 */
	String spiel;

	/**
	 * Passwort fuer das Spiel
	 */
	String pass;

	/**
	 * Spielername
	 */
	String name;

	/** server fuer verbindung */
	String server;

	/** empfangene, noch nicht bearbeitete nachrichten */
	LinkedList nachrichtenListe = new LinkedList();

	/**
	 * alter des spielers
	 */
	int alter;

	/** Spielerfarbe */
	int meineFarbe = 0;
	/**
	 * 0-based index of my entry in the status arrays. It always equals meineFarbe - 1 once set.
	 */
	int meineNummer = 0;

	Spielfeld spielfeld = new Spielfeld();
	Spielzug spielzug = new Spielzug(spielfeld);

	boolean spielEnde = false;
	SpielStatus spst;
	int ritterUebrig = 5;
	int spielerAnzahl = 0;
	int port;

	/**
	 * sichtbare variablen fuer rekursion
	 */

	private int ap = 0;
	protected int bausteine = 3;
	private int maxBewertung = 0;// aktuelle maximale bewertung
	private Zug besterZug = new Zug();
	private Zug arbeitsZug;
	private int anzahlBewertungen = 0;
	private int rekDepth = 0;
	private int rekLevel[] = new int[6];
	private int ritterBewegt = 0;
	private long endZeit;
	private Koordinate ersteRitterKoordinate;
	/** diese Zusatzpunkte sind nicht wirklich Siegpunkte - zum optimieren */
	protected int zusatzpunkte = 0;
	private Random rand = new Random();
	private Vector cooleTargets;

	/**
	 * Soll ein neuer Ritter erlaubt sein, oder darf ein weitere
	 * Ritter-Verschiebung ausgespielt werden?
	 */
	private boolean neueRitterErlaubt;

	/**
	 * Konstruktor
	 * 
	 * @param s
	 *            Name des Servers
	 * @param pt
	 *            Port des Servers
	 * @param sp
	 *            Name des Spiels
	 * @param pa
	 *            Spielpasswort
	 * @param n
	 *            Spielername
	 * @param a
	 *            Alter des Spielers
	 */
	public UllisAim(String s, int pt, String sp, String pa, String n, int a) {
		logger.debug("Neuer KISpieler " + n + " gestartet");
		spiel = sp;
		pass = pa;
		name = n;
		alter = a;
		server = s;
		port = pt;
		spst = new SpielStatus();
	}

	/**
	 * Aim will be gestartet. aus args muessen Daten ausgelesen werden
	 */
	public static void main(String args[]) {
		Initializer.init();
		// Exactly six arguments are required, otherwise the program exits with status 1.
		if (args == null || args.length != 6) {
			logger.fatal("Usage:\n Aim <server> <port> <spielname> <spielpass> <spielerName> <spielerAlter>\n");
			System.exit(1);
		}
		String server = args[0];
		int port = Integer.parseInt(args[1]);
		String spielname = args[2];
		String spielpass = args[3];
		String spielerName = args[4];
		int spielerAlter = Integer.parseInt(args[5]);

		UllisAim aim = new UllisAim(server, port, spielname, spielpass,
				spielerName, spielerAlter);

		Thread t = new Thread(aim);
		logger.debug("Starte Aim mit Namen " + spielerName);
		t.setName(spielerName);
		t.start();
	}

	/**
	 * sucht per Rekursion den besten Zug und sendet ihn an den Server
	 */
	private void sendeNaechstenZug() {
		// Every turn starts with 5 action points and 3 stones. The search state below is reset
		// because each branch undoes its changes only relative to these start values.
		bausteine = 3;
		logger.debug("" + bausteine + " habe ich");
		ap = 5;
		arbeitsZug = new Zug();
		besterZug = null;
		// The current position's rating is the bar to beat, and only strictly higher ratings
		// replace besterZug. Of equally rated moves, the first one found is kept.
		maxBewertung = bewerten();
		anzahlBewertungen = 0;
		ritterBewegt = 0;
		rekDepth = 0;
		zusatzpunkte = 0;
		neueRitterErlaubt = true;
		for (int i = 0; i < rekLevel.length; i++) {
			rekLevel[i] = 0;
		}
		logger.debug(spielfeld.toString());
		logger.debug("Aktueller Punktestand: " + maxBewertung);
		// The search stops 2000 ms before the server timeout so the chosen move can still be sent.
		// For example, a timeout of 10000 leaves 8000 ms of search.
		endZeit = System.currentTimeMillis() + spst.timeout - 2000;
		logger.debug("erzeuge Targets");
		Vector cooleTargets = createTargets();
		logger.debug("" + cooleTargets.size());
		rekurS(cooleTargets);
		sendeBestenZug();
		logger.debug("Anzahl der bewerteten Zuege: " + anzahlBewertungen);
		logger.debug("Anzahl der rekur()-aufrufe je Rekursionstiefe 0-alle zusammen");
		for (int i = 0; i < rekLevel.length; i++) {
			logger.debug("" + i + "\t" + rekLevel[i]);
		}

	}

	/**
	 * Collects the step options next to my knights that fit into the remaining action points. If
	 * time runs out while scanning, the list found so far is returned.
	 */
	private Vector createTargets() {
		cooleTargets = new Vector(20);
		Vector ritter = meineRitter();
		// alle gegebenen Startfelder durchsuchen
		for (int i = 0; i < ritter.size(); i++) {
			if (timeoutErreicht()) {
				return cooleTargets;
			}
			Koordinate koordinate = (Koordinate) ritter.elementAt(i);
			Spielfeldchen startfeld = spielfeld.spielfeldchen[koordinate.x][koordinate.y];
			Vector angr = startfeld.getAngrenzendeFelder();

			// die angrenzenden felder durchgehen
			for (int j = 0; j < angr.size(); j++) {
				Spielfeldchen spf = (Spielfeldchen) angr.elementAt(j);

				// nur wenn Feld nicht belegt
				if (spf.getFigur() == -1) {
					// hoehe des Zielfeldes
					int hoehe = spf.getHoehe();

					// Zielfeld eins hoeher?
					if (hoehe == startfeld.getHoehe() + 1) {
						Target stepup = new StepupTarget(spielfeld, startfeld,
								spf);
						if (ap >= stepup.aktionspunkte()) {
							cooleTargets.add(stepup);
						}
					}

					// ebene?
					else if (hoehe > 0 && hoehe == startfeld.getHoehe()) {
						// genug bausteine fuer zackzack

						if (bausteine > 2) {
							Target stepup = new ZackZackTarget(startfeld,
									spf, this);
							if (ap >= stepup.aktionspunkte()) {
								cooleTargets.add(stepup);
							}
						}
					}
					// Zielfeld eins tiefer?
					else if (hoehe > 0
							&& hoehe == startfeld.getHoehe() - 1
							&& bausteine > 1) {
						Target stepup = new ZickZackTarget(this, startfeld,
								spf);

						if (ap >= stepup.aktionspunkte() && stepup.valid(spielfeld)) {
							cooleTargets.add(stepup);
						}
					}
				}
			}
		}
		return cooleTargets;
	}

	private boolean timeoutErreicht() {
		return System.currentTimeMillis() > endZeit;
	}

	private void sendeBestenZug() {
		// No move found in time, or none beats the current position: an empty move is sent.
		if (besterZug == null) {
			besterZug = new Zug();
		}
		// The search restores ritterUebrig after each branch, so the knights used by the chosen
		// move are subtracted here.
		ritterUebrig -= besterZug.gesetzteRitter();
		sende(besterZug.toServer());

		String message = besterZug.getMessage();
		if (message != null) {
			sende("NACHRICHT " + message);
		}
	}

	/**
	 * Scans the whole 8x8 board for fields holding my color. The order is x-major, which fixes the
	 * order in which moves are tried.
	 */
	private Vector meineRitter() {

		Vector v = new Vector();
		for (int x = 0; x < 8; x++) {
			for (int y = 0; y < 8; y++) {

				if (spielfeld.getFigur(x, y) == meineFarbe) {
					Koordinate rk = new Koordinate(x, y);
					v.add(rk);
				}
			}
		}
		return v;
	}

	private void rekurS(Vector cooleTargets) {
		// rekDepth indexes rekLevel. Index 0 counts all calls, and 1 to 5 count calls per depth.
		// Every return path must decrement rekDepth so the next call lands on the right slot.
		rekDepth++;

		// timeout
		if (timeoutErreicht()) {
			rekDepth--;
			return;
		}

		// tu was

		coolesTargetUmsetzen(cooleTargets);
		if (timeoutErreicht()) {
			rekDepth--;
			return;
		}
		rittereinsetzen();
		if (timeoutErreicht()) {
			rekDepth--;
			return;
		}
		setzeSteinEin();
		if (timeoutErreicht()) {
			rekDepth--;
			return;
		}
		bewegeRitter();
		if (timeoutErreicht()) {
			rekDepth--;
			return;
		}
		// am zugende
		kaufePunkt();

		// zaehler hochsetzen
		rekLevel[rekDepth] += 1;
		rekLevel[0] += 1;

		rekDepth--;
	}

	private void rekurE(Vector cooleTargets) {
		rekDepth++;
		// timeout
		if (timeoutErreicht()) {
			rekDepth--;
			return;
		}
		// sofort punkt kaufen, danach die targets umsetzen
		kaufePunkt();
		// timeout
		if (timeoutErreicht()) {
			rekDepth--;
			return;
		}

		// rekurE only buys points and applies targets. It never sets knights, stones or plain
		// moves.
		coolesTargetUmsetzenE(cooleTargets);

		// zaehler hochsetzen
		rekLevel[rekDepth] += 1;
		rekLevel[0] += 1;

		rekDepth--;
	}

	private void rekur() {
		rekDepth++;
		// timeout
		if (timeoutErreicht()) {
			rekDepth--;
			return;
		}
		rittereinsetzen();
		// timeout
		if (timeoutErreicht()) {
			rekDepth--;
			return;
		}
		setzeSteinEin();
		// timeout
		if (timeoutErreicht()) {
			rekDepth--;
			return;
		}
		bewegeRitter();

		// zaehler hochsetzen
		rekLevel[rekDepth] += 1;
		rekLevel[0] += 1;

		rekDepth--;
	}

	/**
	 * bewegt meine Ritter, ritter muessen koordinaten haben
	 */
	private void bewegeRitter() {

		// Moves are only tried with at least 2 action points left.
		if (ap <= 1) {
			return;
		}

		// vector mit meinen Rittern

		Vector meineRitter = meineRitter();

		// alle meine Ritter durchsuchen
		Iterator iter = meineRitter.iterator();
		while (iter.hasNext()) {

			// aktuelle koordinate
			Koordinate ritterKoord = (Koordinate) iter.next();

			for (int x = 0; x < 8; x++) {
				for (int y = 0; y < 8; y++) {

					// check alle felder
					if (spielzug.erlaubtRitterZiehen(ritterKoord.x, ritterKoord.y, x, y,
							meineFarbe)) {

						// verschieben
						spielfeld.entferneFigur(ritterKoord.x, ritterKoord.y);
						spielfeld.setFigur(x, y, meineFarbe);

						// Aktionspunkte abziehen
						ap--;
						arbeitsZug.push(new Aktion("ZIEHE_RITTER",
								ritterKoord.x, ritterKoord.y, x, y));

						// wenn kein neuer ritter mehr erlaubt, dann punkte
						// anheben fuer das bewegen
						if (!neueRitterErlaubt) {
							// Moving only earns a bonus after a new knight was set in this branch.
							// The bonus is (3 - phase) * 5, which is 10 in phase 1, 5 in phase 2
							// and 0 in phase 3. The same amount is subtracted after the recursion.
							zusatzpunkte += (3 - spst.phase) * 5;
						}

						// rekursion wenn aps noch vorhanden
						if (ap == 0) {
							// set neue punktzahl oder bester zug
							bewertung();
						} else {

							rekur();

						}

						// wenn zusatzpunkte angehoben dann wieder senken
						if (!neueRitterErlaubt) {
							zusatzpunkte -= (3 - spst.phase) * 5;
						}

						// backtracken ritter zurueckbewegen, ap erhoehen, aus
						// zug nehmen
						spielfeld.entferneFigur(x, y);
						spielfeld.setFigur(ritterKoord.x, ritterKoord.y,
								meineFarbe);
						ap++;
						arbeitsZug.pop();

					}
				}
			}
		}
	}

	private void coolesTargetUmsetzen(Vector coolesTarget) {
		for (int i = 0; i < coolesTarget.size(); i++) {
			Target t = (Target) coolesTarget.elementAt(i);
			// bereite das target vor
			if (ap >= t.aktionspunkte()) {
				t.setup();

				// ap reduzieren
				ap -= t.aktionspunkte();

				// 1. Zug zusammenbauen per arbeitsZug push
				Aktion aktionen[] = t.getAktionen();
				for (int j = 0; j < aktionen.length; j++) {
					Aktion aktion = aktionen[j];
					arbeitsZug.push(aktion);
				}
				String vorherigeMessage = arbeitsZug.getMessage();
				arbeitsZug.setMessage(t.cooleMessage());

				// 2. rekursion
				if (ap == 0) {
					// set neue punktzahl oder bester zug
					bewertung();
				} else {
					// Targets are rebuilt from the board as it stands after this target's setup,
					// not reused from the caller.
					rekurS(createTargets());
				}

				// 3. cleanup und ap zurueckgeben
				arbeitsZug.setMessage(vorherigeMessage);
				t.cleanup();
				ap += t.aktionspunkte();
				for (int j = 0; j < aktionen.length; j++) {
					arbeitsZug.pop();
				}

			}
		}
	}

	private void coolesTargetUmsetzenE(Vector coolesTarget) {
		for (int i = 0; i < coolesTarget.size(); i++) {
			Target t = (Target) coolesTarget.elementAt(i);
			logger.debug(t);
			// bereite das target vor
			if (ap >= t.aktionspunkte()) {
				t.setup();

				// ap reduzieren
				ap -= t.aktionspunkte();

				// 1. Zug zusammenbauen per arbeitsZug push
				Aktion aktionen[] = t.getAktionen();
				for (int j = 0; j < aktionen.length; j++) {
					Aktion aktion = aktionen[j];
					arbeitsZug.push(aktion);
				}
				String vorherigeMessage = arbeitsZug.getMessage();
				arbeitsZug.setMessage(t.cooleMessage());

				// 2. rekursion
				if (ap == 0) {
					// set neue punktzahl oder bester zug
					bewertung();
				} else {
					rekurE(createTargets());
				}

				// 3. cleanup und ap zurueckgeben
				arbeitsZug.setMessage(vorherigeMessage);
				t.cleanup();
				ap += t.aktionspunkte();
				for (int j = 0; j < aktionen.length; j++) {
					arbeitsZug.pop();
				}

			}
		}
	}

	/**
	 * setzeSteinEin setzt bausteine wenn moeglich
	 */
	private void setzeSteinEin() {
		setzeSteinHochEin();
	}

	/**
	 * Setzt einen Baustein auf jedes erlaubte Feld, beginnend an einer
	 * zufaelligen Stelle, und rekursiert danach
	 */
	private void setzeSteinHochEin() {
		if (ap <= 0 || bausteine <= 0) {
			return;
		}
		// The scan starts at a random cell and wraps with % 8. With xr = 5, X runs from 5 to 12
		// and x takes 5, 6, 7, 0 … 4. Because ties keep the first move found, this varies which
		// tied move is chosen.
		int xr = rand.nextInt(8);
		int yr = rand.nextInt(8);
		int x;
		int y;
		// alle felder durchgehen
		for (int X = xr; X < xr + 8; X++) {
			for (int Y = yr; Y < yr + 8; Y++) {
				x = X % 8;
				y = Y % 8;
				// nur wenn der zug erlaubt ist
				if (spielzug.erlaubtSetzeBaustein(x, y)) {

					// dann setze in spielfeld
					spielfeld.incHoehe(x, y);
					ap--;
					bausteine--;
					arbeitsZug.push(new Aktion("SETZE_BAUSTEIN", x, y));
					// rekursion wenn aps noch vorhanden
					if (ap == 0) {
						// set neue punktzahl oder bester zug
						bewertung();
					} else {

						rekur();
					}

					// backtracken
					spielfeld.entferneStein(x, y);
					ap++;
					bausteine++;
					arbeitsZug.pop();

				}
			}
		}
	}

	private void bewertung() {
		int bew = bewerten();
		anzahlBewertungen++;
		if (bew > maxBewertung) {
			maxBewertung = bew;
			besterZug = new Zug(arbeitsZug.getAktionenClone(), arbeitsZug
					.getMessage());
			logger.debug("Neuer Besterzug mit Bewertung:" + maxBewertung
					+ "; Zug:" + besterZug);
		}
	}

	/**
	 * einen aktionspunkt gegen einen punkt eintauschen, dafuer zusatzpunkte
	 * wachsen lassen
	 */
	private void kaufePunkt() {
		// braucht mindestens 3 ap
		if (ap <= 2) {
			return;
		}

		ap--;
		zusatzpunkte++;
		arbeitsZug.push(new Aktion("NEHME_PUNKT"));

		// rekursion wenn aps noch vorhanden
		if (ap == 0) {
			// set neue punktzahl oder bester zug
			bewertung();
		} else {
			// After a bought point the search goes on with rekurE, which tries another purchase
			// before any targets.
			rekurE(createTargets());
		}
		// backtracken
		zusatzpunkte--;
		ap++;
		arbeitsZug.pop();
	}

	// setzt einen neuen ritter neben einen eigenen ritter ein
	private void rittereinsetzen() {
		if (!neueRitterErlaubt) {
			return;
		}

		// benoetigt mind. 2 ap und einen Ritter
		if (ap <= 1 || ritterUebrig <= 0) {
			return;
		}

		// vector mit meinen Rittern
		Vector meineRitter = meineRitter();

		// alle meine Ritter durchsuchen
		Iterator iter = meineRitter.iterator();
		while (iter.hasNext()) {
			// aktuelle koordinate
			Koordinate ritterKoord = (Koordinate) iter.next();

			// und deren nachbarn

			int[] angrenzTrans = Konstanten.ANGRENZ_TRANSFORM[spielfeld
					.getAngrenzArt(ritterKoord.x, ritterKoord.y)];
			int xa;
			int ya;
			for (int i = 0; i < angrenzTrans.length; i += 2) {

				xa = ritterKoord.x + angrenzTrans[i];
				ya = ritterKoord.y + angrenzTrans[i + 1];

				// check alle felder
				if (spielzug.erlaubtRitterEinsetzen(xa, ya, meineFarbe)) {
					// einsetzen
					spielfeld.setFigur(xa, ya, meineFarbe);

					// 2 Aktionspunkte abziehen
					ap -= 2;
					ritterUebrig--;

					// zusatzpunkte - je mehr ritter uebrig, desto mehr wert
					int zsp = (9 - spst.phase*spst.phase);
					zsp = zsp*ritterUebrig;
					// steht der Ritter auf einer Hoehe von 1 bis 4, gibt es
					// keine zusatzpunkte
					int hoehe = spielfeld.getHoehe(xa, ya);
					// A knight on a height from 1 to 4 gets no bonus. Height 0 and heights of 5 or
					// more keep it.
					if (hoehe != 0 && hoehe < 5) {
						zsp = 0;
					}
					
					
					zusatzpunkte += zsp;

					// neue Ritter sind in diesem Zug nicht mehr erlaubt
					neueRitterErlaubt = false;

					arbeitsZug.push(new Aktion("SETZE_RITTER", xa, ya));

					// rekursion wenn aps noch vorhanden
					if (ap == 0) {
						// set neue punktzahl oder bester zug
						int bew = bewerten();
						anzahlBewertungen++;
						if (bew > maxBewertung) {
							maxBewertung = bew;
							besterZug = new Zug(arbeitsZug.getAktionenClone());
							logger.debug("Neuer Besterzug mit Bewertung:"
									+ maxBewertung + "; Zug:" + besterZug);
						}
					} else {

						rekur();
					}

					// backtracken
					spielfeld.entferneFigur(xa, ya);
					ap += 2;
					ritterUebrig++;
					zusatzpunkte -= zsp;
					neueRitterErlaubt = true;
					arbeitsZug.pop();

				}
			}
		}
	}

	// liefert die differenz der eigenen Punkte zu den Punkten des besten
	// anderen spielers

	public int bewertenDiff() {
		int phase = spst.phase;
		// Sized by spielerAnzahl from the last STATUS. With no STATUS yet, it is empty and
		// indexing meineNummer fails.
		int[] vorlaeufigePunkte = new int[spielerAnzahl];
		int lokaleZusatzpunkte = 0;
		Enumeration burgen = spielfeld.getBurgenEnumeration();
		// Jede burg durchsuchen
		while (burgen.hasMoreElements()) {
			Burg burg = (Burg) burgen.nextElement();
			// i enthaelt die spielernummer-1
			int punkte;
			for (int i = 0; i < spielerAnzahl; i++) {
				punkte = burg.ritterPunkte(i + 1);
				if (punkte > 0 && i == meineNummer) {
					lokaleZusatzpunkte += 8 * (3 - phase);
				}
				vorlaeufigePunkte[i] += punkte;
			}

			// nur wenn koenigsburg
			if (burg.isKoenigsBurg()) {
				for (int i = 0; i < spielerAnzahl; i++) {
					punkte = burg.koenigsPunkte(i + 1, phase);
					vorlaeufigePunkte[i] += punkte;
				}
			}
		}

		// hoechsten punktwert der anderen spieler
		int besterAnderer = 0;
		for (int i = 0; i < spielerAnzahl; i++) {
			if (i != meineNummer) {
				besterAnderer = Math.max(besterAnderer, vorlaeufigePunkte[i]);
			}
		}

		// rueckgabe ist gewichteter eigener punktwert - maximaler punktwert
		// der anderen, plus zusatzpunkte
		return (4 - phase) * vorlaeufigePunkte[meineNummer] - besterAnderer
				+ zusatzpunkte + lokaleZusatzpunkte;
	}

	/**
	 * bewerten liefert die Bewertung der aktuellen Stellung
	 */
	public int bewerten() {
		// hier wird die bewertungsfunktion aufgerufen
		return bewertenDiff();
	}

	/**
	 * run wartet auf nachrichten des servers und setzt dem entsprechend den
	 * client als direkte antwort
	 */
	public void run() {
		try {
			ps = new Socket(server, port);
			out = new PrintWriter(ps.getOutputStream(), true);
		} catch (IOException ie) {
			logger.fatal("Anmeldung am Server fehlgeschlagen!" + ie.toString());
			// Abbruch
			System.exit(49);
		}
		try {
			in = new BufferedReader(new InputStreamReader(ps.getInputStream()));
		} catch (IOException ie) {
			logger.fatal("FATALER Fehler passiert:" + ie.toString());
			// Abbruch
			System.exit(49);
		}
		// Login lines are sent in this order before any server message is read.
		out.println("JOIN " + spiel);
		out.println("PASSWD " + pass);
		out.println("NAME " + name);
		out.println("ALTER " + alter);

		// Interpretiere Daten
		while (!spielEnde) {
			warteAufNachricht(false);
		}
		// beende SOCKET
		try {
			ps.close();
		} catch (IOException e) {
			logger.warn(e.toString());
		}
		logger.debug(name + " beendet sich.");
	}

	public void bearbeiteNachrichten() {
		String nextMessage = (String) nachrichtenListe.removeFirst();
		if (nextMessage == null) {
			return;
		}
		// tue was mit der nachricht
		if (getIdent(nextMessage).equals("STATUS")) {
			// The STATUS block is a fixed sequence of lines. Each one is read with
			// warteAufNachricht(true) so it is queued, not dispatched, and then taken off here in
			// order.
			spst.spielName = getStringValue(nextMessage);
			warteAufNachricht(true);
			nextMessage = (String) nachrichtenListe.removeFirst();
			spst.phase = getIntValue(nextMessage);
			warteAufNachricht(true);
			nextMessage = (String) nachrichtenListe.removeFirst();
			spst.runde = getIntValue(nextMessage);
			warteAufNachricht(true);
			nextMessage = (String) nachrichtenListe.removeFirst();
			spst.zug = getIntValue(nextMessage);
			warteAufNachricht(true);
			nextMessage = (String) nachrichtenListe.removeFirst();
			spst.aktiverSpieler = getStringValue(nextMessage);
			warteAufNachricht(true);
			nextMessage = (String) nachrichtenListe.removeFirst();
			spst.timeout = getIntValue(nextMessage);
			warteAufNachricht(true);
			nextMessage = (String) nachrichtenListe.removeFirst();
			// The second token of the line gives the number of player lines that follow. The third
			// token sizes the arrays.
			int angemeldeteSpieler = getFirstIntValue(nextMessage);
			spielerAnzahl = getSecondIntValue(nextMessage);
			// TODO arrays in spstatus evtl in spielfeld integrieren
			spst.spieler = new String[spielerAnzahl];
			spst.punkte = new int[spielerAnzahl];
			spst.alter = new int[spielerAnzahl];
			spst.nummer = new int[spielerAnzahl];
			spst.bausteine = new int[spielerAnzahl];

			StringTokenizer st;

			for (int i = 0; i < angemeldeteSpieler; i++) {
				warteAufNachricht(true); // Nummer Name Punkte Alter Bausteine
				nextMessage = (String) nachrichtenListe.removeFirst();
				st = new StringTokenizer(nextMessage);
				spst.nummer[i] = Integer.parseInt(st.nextToken());
				spst.spieler[i] = st.nextToken();

				// My color is my position in the status list plus 1, taken from the first entry
				// matching my name. Checking for 0 keeps it fixed after the first STATUS. Color 0
				// is the king figure.
				if (meineFarbe == 0 && spst.spieler[i].equals(name)) {
					// hier setze ich die Farbe Farben starten bei 1
					meineFarbe = i + 1;
					meineNummer = i;
					logger.debug("Setze meine Farbe auf " + meineFarbe
							+ ", das ist also " + Konstanten.FARBEN[meineFarbe]);
				}
				spst.punkte[i] = Integer.parseInt(st.nextToken());
				spst.alter[i] = Integer.parseInt(st.nextToken());
				spst.bausteine[i] = Integer.parseInt(st.nextToken());
			}
			logger.debug("Timeout: " + spst.timeout);
		} else if (nextMessage.equals("RITTER_SETZEN")) {
			// Stored because the king is placed next to this castle. RITTER_SETZEN must therefore
			// come before KOENIG_SETZEN.
			ersteRitterKoordinate = spielfeld.getInnereFreieBurg();
			// Several protocol lines are sent in one println, separated by \n.
			sende("AKTION SETZE_RITTER_ERSTESMAL\nX "+ersteRitterKoordinate.x+"\nY "+ersteRitterKoordinate.y);
		} else if (nextMessage.equals("KOENIG_SETZEN")) {
			logger.info(name
					+ " ist aufgefordert, seinen K&ouml;nig zu setzen.");
			Koordinate k = spielfeld.getNaechsteFreieBurg(ersteRitterKoordinate);
			sende("AKTION SETZE_KOENIG\nX "+k.x+"\nY "+k.y);
		} else if (nextMessage.equals("ZUG_ABGEBEN")) {
			logger.info(name + " ist aufgefordert, seinen Zug abzugeben.");
			sendeNaechstenZug();
		} else if (nextMessage.equals("SPIEL_BEENDET")) {
			logger.info(name + " wurde das Spielende mitgeteilt");
			spielEnde = true;
		} else if (getIdent(nextMessage).equals("AKTION")) {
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
			if (getStringValue(nextMessage).equals("VERSETZE_BAUSTEIN")) {
				// die ersten drei werte werden uebersprungen, dann X und Y
				// des zielfeldes
				warteAufNachricht(true);
				nextMessage = (String) nachrichtenListe.removeFirst();
				getIntValue(nextMessage);
				warteAufNachricht(true);
				nextMessage = (String) nachrichtenListe.removeFirst();
				getIntValue(nextMessage);
				warteAufNachricht(true);
				nextMessage = (String) nachrichtenListe.removeFirst();
				getIntValue(nextMessage);
				warteAufNachricht(true);
				nextMessage = (String) nachrichtenListe.removeFirst();
				int x2 = getIntValue(nextMessage);
				warteAufNachricht(true);
				nextMessage = (String) nachrichtenListe.removeFirst();
				int y2 = getIntValue(nextMessage);

				// Absetzen
				spielfeld.entferneStein(x2, y2);
				spielfeld.incHoehe(x2, y2);
			}
			if (getStringValue(nextMessage).equals("SETZE_BAUSTEIN")) {
				warteAufNachricht(true);
				nextMessage = (String) nachrichtenListe.removeFirst();
				getIntValue(nextMessage);
				warteAufNachricht(true); // lese x
				nextMessage = (String) nachrichtenListe.removeFirst();
				int x1 = getIntValue(nextMessage);
				warteAufNachricht(true); // lese y
				nextMessage = (String) nachrichtenListe.removeFirst();
				int y1 = getIntValue(nextMessage);
				spielfeld.incHoehe(x1, y1);
			}
			if (getStringValue(nextMessage)
					.equals("SETZE_BAUSTEIN_ALLGEMEIN")) {
				warteAufNachricht(true);
				nextMessage = (String) nachrichtenListe.removeFirst();
				getIntValue(nextMessage);
				warteAufNachricht(true);
				nextMessage = (String) nachrichtenListe.removeFirst();
				getIntValue(nextMessage);
				warteAufNachricht(true); // lese x
				nextMessage = (String) nachrichtenListe.removeFirst();
				int x1 = getIntValue(nextMessage);
				warteAufNachricht(true); // lese y
				nextMessage = (String) nachrichtenListe.removeFirst();
				int y1 = getIntValue(nextMessage);
				spielfeld.incHoehe(x1, y1);
			}
			if (getStringValue(nextMessage).equals("UNTERSCHIEBE_BAUSTEIN")) {
				warteAufNachricht(true);
				nextMessage = (String) nachrichtenListe.removeFirst();
				getIntValue(nextMessage);
				warteAufNachricht(true); // lese x
				nextMessage = (String) nachrichtenListe.removeFirst();
				int x1 = getIntValue(nextMessage);
				warteAufNachricht(true); // lese y
				nextMessage = (String) nachrichtenListe.removeFirst();
				int y1 = getIntValue(nextMessage);
				spielfeld.incHoehe(x1, y1);
			}
			if (getStringValue(nextMessage).equals("SETZE_RITTER")) {
				warteAufNachricht(true); // Farbe
				nextMessage = (String) nachrichtenListe.removeFirst();
				int farbe = getIntValue(nextMessage);
				warteAufNachricht(true);
				nextMessage = (String) nachrichtenListe.removeFirst();
				int x1 = getIntValue(nextMessage);
				warteAufNachricht(true);
				nextMessage = (String) nachrichtenListe.removeFirst();
				int y1 = getIntValue(nextMessage);
				spielfeld.setFigur(x1, y1, farbe);
			}
			if (getStringValue(nextMessage).equals("SETZE_RITTER_ERSTESMAL")) {
				warteAufNachricht(true); // Farbe
				nextMessage = (String) nachrichtenListe.removeFirst();
				int farbe = getIntValue(nextMessage);
				warteAufNachricht(true);
				nextMessage = (String) nachrichtenListe.removeFirst();
				int x1 = getIntValue(nextMessage);
				warteAufNachricht(true);
				nextMessage = (String) nachrichtenListe.removeFirst();
				int y1 = getIntValue(nextMessage);
				spielfeld.setFigur(x1, y1, farbe);
			}
			if (getStringValue(nextMessage).equals("SETZE_KOENIG")) {
				warteAufNachricht(true);
				nextMessage = (String) nachrichtenListe.removeFirst();
				getIntValue(nextMessage);
				warteAufNachricht(true); // lese x
				nextMessage = (String) nachrichtenListe.removeFirst();
				int x1 = getIntValue(nextMessage);
				warteAufNachricht(true); // lese y
				nextMessage = (String) nachrichtenListe.removeFirst();
				int y1 = getIntValue(nextMessage);
				spielfeld.entferneKoenig();
				// The previous king position is cleared first so only one king is on the board.
				spielfeld.setFigur(x1, y1, 0); // der Koenig ist Figur 0
			}
			if (getStringValue(nextMessage).equals("SECHS_AKTIONSPUNKTE")) {
				warteAufNachricht(true);
				nextMessage = (String) nachrichtenListe.removeFirst();
				getIntValue(nextMessage);
				logger.debug("Der Spieler spielt die 6-AP-karte");
			}
			if (getStringValue(nextMessage).equals("SIEBEN_AKTIONSPUNKTE")) {
				warteAufNachricht(true);
				nextMessage = (String) nachrichtenListe.removeFirst();
				getIntValue(nextMessage);
				logger.debug("Der Spieler spielt die 7-AP-karte");
			}
		} else if (nextMessage.equals("PLAN")) {
			warteAufNachricht(true);
			nextMessage = (String) nachrichtenListe.removeFirst();
			warteAufNachricht(true);
			nextMessage = (String) nachrichtenListe.removeFirst();
			warteAufNachricht(true);
			nextMessage = (String) nachrichtenListe.removeFirst();
			int y = 0;
			StringTokenizer st = new StringTokenizer(nextMessage);

		} else if (getIdent(nextMessage).equals("ERROR")) {
			logger.debug(getStringValue(nextMessage));
		} else if (nextMessage.equals("RUNDE_BEENDET")) {
			logger.debug("Empfange RUNDE_BEENDET");
		} else if (nextMessage.equals("SPIEL_BEENDET")) {
			logger.info(name + " wurde das Spielende mitgeteilt");
			spielEnde = true;
		} else if (nextMessage.length() > 0) {
			logger.debug("Ignoriere:" + nextMessage);
		}
		// Ende verarbeite Daten
	}

	/**
	 * Card moves send one extra card line before color, x1, y1, x2 and y2. Returns the last line
	 * read.
	 */
	private String ritterZug(boolean mitKarte) {
		String nextMessage;
		if (mitKarte) {
			warteAufNachricht(true); // lese karte
			nextMessage = (String) nachrichtenListe.removeFirst();
			getIntValue(nextMessage);
		}
		warteAufNachricht(true); // lese farbe
		nextMessage = (String) nachrichtenListe.removeFirst();
		int farbe = getIntValue(nextMessage);
		warteAufNachricht(true); // lese x1
		nextMessage = (String) nachrichtenListe.removeFirst();
		int x1 = getIntValue(nextMessage);
		warteAufNachricht(true); // lese y1
		nextMessage = (String) nachrichtenListe.removeFirst();
		int y1 = getIntValue(nextMessage);
		warteAufNachricht(true); // lese x2
		nextMessage = (String) nachrichtenListe.removeFirst();
		int x2 = getIntValue(nextMessage);
		warteAufNachricht(true); // lese y2
		nextMessage = (String) nachrichtenListe.removeFirst();
		int y2 = getIntValue(nextMessage);
		// Versetzen
		spielfeld.entferneFigur(x1, y1);
		spielfeld.setFigur(x2, y2, farbe);
		return nextMessage;
	}

	// Hilfsfunktionen

	/**
	 * sende() sendet Statement ueber Socket
	 * 
	 * @param s
	 *            Ausgabe
	 */
	private void sende(String s) {
		out.println(s);
		logger.debug(name + " sendet:" + s);
	}

	/**
	 * warte() nimm und uebergebe
	 */
	private void warteAufNachricht(boolean nichtbearbeiten) {
		try {
			String read = in.readLine(); // debug outputs
			logger.debug(name + " empfaengt:" + read);
			if (read == null) {
				// Abbruch des Spiels
				logger.fatal("Der Socket ist weg! Beende mich.");
				// Ending the loop in run() closes the socket.
				spielEnde = true;
				return;
			}
			nachrichtenListe.addLast(read);
		} catch (IOException se) {
			if (spielEnde) {
				logger.info("Der Socket wurde geschlossen, weil das Spiel zuende ist");
			} else {
				logger.fatal("FATALER Fehler passiert:" + se.toString());
			}
			// As with a closed stream, the loop in run() ends.
			spielEnde = true;
			return;
		}
		if(!nichtbearbeiten){
			bearbeiteNachrichten();
		}
	}

	/**
	 * nimmt den ident
	 */
	private String getIdent(String s) {
		// Returns the text before the first space, or "" when there is none. One-word messages
		// such as ZUG_ABGEBEN are therefore compared as whole lines.
		return s.indexOf(' ') < 0 ? "" : s.substring(0, (s.indexOf(' ')));
	}

	/**
	 * nimmt den wert hinter dem ident
	 */
	private String getStringValue(String s) {
		return s.indexOf(' ') < 0 ? "" : s
				.substring(s.indexOf(' ')).trim();
	}

	/**
	 * A line without a space yields 0. Otherwise the trimmed rest is parsed, so "X 4" gives 4 and
	 * a non-number throws NumberFormatException.
	 */
	private int getIntValue(String s) {
		return s.indexOf(' ') < 0 ? 0 : Integer.parseInt(s
				.substring((s.indexOf(' '))).trim());
	}

	/**
	 * Returns the second token. For "A 3 4" that is 3.
	 */
	private int getFirstIntValue(String s) {
		StringTokenizer st = new StringTokenizer(s);
		s = st.nextToken();
		s = st.nextToken();
		return Integer.parseInt(s);
	}

	/**
	 * Returns the third token. For "A 3 4" that is 4.
	 */
	private int getSecondIntValue(String s) {
		StringTokenizer st = new StringTokenizer(s);
		s = st.nextToken();
		s = st.nextToken();
		s = st.nextToken();
		if (s == null) {
			return 0;
		}
		return Integer.parseInt(s);
	}

}
// Ende Klasse UllisAim
