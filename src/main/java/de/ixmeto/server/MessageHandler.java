/*
 * Serves one accepted client socket: run peeks the first word of the next line through Parser and
 * dispatches to a handler per command (PING, VERSION, JOIN, NEU, LIST, STATUS, WATCH), answering
 * anything else with an error. Each handler then consumes its own lines from the same Parser, in a
 * fixed order, and replies through a fresh UTF-8 PrintWriter on the socket. Most commands close
 * the socket afterwards; a successful JOIN or WATCH instead hands the socket to a Spieler or
 * Zuschauer thread. The games live in the shared Main.spiele map, and the static konstanten list
 * caches the forbidden prefixes used by pruefeString for all handlers.
 */
package de.ixmeto.server;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Bearbeiter einer Nachricht.
 * 
 * Diese Klasse ist die erste, die sich um die entgegengenommenen Nachrichten
 * kuemmert.
 * 
 */
public class MessageHandler implements Runnable {

	/**
	 * Socket, auf dem die Anmeldung zu einem Spiel erfolgt.
	 */
	Socket spielerSocket;

	private Parser parser;

	/**
	 * True only when the socket reports a remote address; it guards the loop in run and is cleared
	 * by disconnect.
	 */
	private boolean socketConnected = false;

	/**
	 * Filled lazily on the first call to pruefeString and shared by all handlers; the method is
	 * static synchronized so the list is built only once.
	 */
	private static Vector konstanten = null;

	public MessageHandler(Socket spielerSocket) {
		this.spielerSocket = spielerSocket;
		if (spielerSocket.getInetAddress() != null)
			socketConnected = true;
	}

	public void run() {
		parser = new Parser(spielerSocket);
		/**
		 * Socket bleibt offen, bis die empfangenen Nachrichten abgearbeitet
		 * sind.
		 */
		while (socketConnected) {
			// getMessage resets the stream after reading, so only the keyword is returned and the
			// line stays unread; e.g. "JOIN spiel1" yields "JOIN" and joinSpiel later reads the
			// whole line.
			String nextMessage = parser.getMessage();
			// Null means end of stream or a read error, after which Parser has already tried to
			// close the socket.
			if (nextMessage == null) {
				Main.logger
						.warn("Andere Seite ist Tot...beende Nachrichten bearbeitung");
				disconnect();
				return;
			}
			if (nextMessage.equals("PING")) {
				PrintWriter pw = createPrintWriterForSocket(spielerSocket);
				pw.println("PONG");
				disconnect();
				return;
			} else if (nextMessage.equals("VERSION")) {
				PrintWriter pw = createPrintWriterForSocket(spielerSocket);
				pw.println(Spiel.version);
				disconnect();
				return;
			} else if (nextMessage.equals("JOIN")) {
				// No disconnect on this path, because on success the socket now belongs to the
				// player thread; joinSpiel closes it itself on every failure.
				joinSpiel();
				return;
			} else if (nextMessage.equals("NEU")) {
				neuesSpiel();
				disconnect();
				return;
			} else if (nextMessage.equals("LIST")) {
				listeSpiele();
				disconnect();
				return;
			} else if (nextMessage.equals("STATUS")) {
				// disconnect clears socketConnected only if close succeeds, so continue ends the
				// loop unless closing failed.
				showStatus();
				disconnect();
				// disconnect wird in der Methode nicht ausgefuehrt...warum auch
				// immer
				continue;
			} else if (nextMessage.equals("WATCH")) {
				zuschauen();
				return;
			} else {
				try {
					PrintWriter pw = createPrintWriterForSocket(spielerSocket);
					// Uses write instead of println, so the explicit flush below is needed despite
					// autoflush.
					pw.write("ERROR " +
							Konstanten.FEHLER_UNGUELTIGE_NACHRICHT + " \""
							+ nextMessage + "\"\n");
					pw.flush();
					/**
					 * Die Ausgabe ist sinnvoll, wenn der Befehl irgendwas mit
					 * Sinn und Verstand gewesen waere.
					 */
					parser.acceptMessage(nextMessage);
					Main.logger.info("ignoring unknown message: "
							+ nextMessage);
				} catch (WrongDataException e) {
					Main.logger.warn("problem with message", e);
				}
				disconnect();
			}
		}
	}

	/**
	 * Zeigt den Status eines Spiels an.
	 */
	private void showStatus() {
		PrintWriter pw = createPrintWriterForSocket(spielerSocket);
		String spielname;
		try {
			// Consumes the "STATUS name" line; the game name is everything after the first space.
			// On a mismatch nothing is sent, and run still closes the socket.
			spielname = parser.getString("STATUS");
		} catch (WrongDataException e) {
			return;
		}
		Main.logger.debug("Status fuer " + spielname);
		Spiel spiel = (Spiel) Main.spiele.get(spielname);
		if (spiel != null)
			pw.println(spiel.getStatus());
		else
			pw.println("ERROR "
					+ Konstanten.FEHLER_SPIEL_NICHT_VORHANDEN);
	}

	private void listeSpiele() {
		Main.logger.info("Liste angefordert");
		try {
			// Consumes the LIST line if present; a mismatch is ignored and the list is sent
			// anyway.
			parser.getString("LIST");
		} catch (WrongDataException e) {}
		
		PrintWriter pw = createPrintWriterForSocket(spielerSocket);
		if (pw == null)
			return;

		// The reply is a header with the game count, one toString line per game, and a closing
		// ENDE line.
		pw.println("LISTE " + Main.spiele.size());
		Enumeration spielliste = Main.spiele.elements();
		while (spielliste.hasMoreElements()) {
			Spiel spiel =(Spiel) spielliste.nextElement();
			
			pw.println(spiel.toString());
			Main.logger.info(spiel);
		}
		pw.println("ENDE");
	}

	/**
	 * Beendet die Verbindung zum Spieler, der die Nachricht gesendet hat.
	 */
	private void disconnect() {
		try {
			spielerSocket.close();
			socketConnected = false;
		} catch (IOException ioe) {
			Main.logger
					.warn("Konnte Spieler-Socket nicht schliessen!");
		}
	}

	/**
	 * Erzeugt und liefert ein PrintWriter Objekt, das dazu dient, einem Spieler
	 * zu antworten.
	 */
	private PrintWriter createPrintWriterForSocket(Socket spielerSocket) {
		PrintWriter pw = null;
		try {
			// Autoflush is on, so each println reaches the client at once. On an IOException the
			// method returns null.
			pw = new PrintWriter(new OutputStreamWriter(spielerSocket
					.getOutputStream(), "UTF-8"), true);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return pw;
	}

	private void neuesSpiel() {
		Main.logger.info("Neues Spiel beantragt.");
		PrintWriter pw = createPrintWriterForSocket(spielerSocket);
		if (pw == null) {
			Main.logger
					.warn("could not create PrintWriter fuer ein neues game");
			return;
		}
		try {
			// The bare Exception only skips the rest of the request; the empty catch at the end
			// swallows it because the error line was already sent.
			if (Main.permitToCreateGame() == false) {
				Main.logger.warn("Es darf kein weiteres Spiel Angemeldet werden");
				pw.println("ERROR "
						+ Konstanten.FEHLER_MAX_SPIELANZAHL_ERREICHT);
				throw new Exception();
			}
			// Expects the lines "NEU n", "NAME x", "PASSWD y" and "TIMEOUT t" in this order; any
			// mismatch or bad number leads to FEHLER_IN_ANMELDUNG.
			int anzSp = parser.getInteger("NEU");
			if ((anzSp < 2) || (anzSp > 4)) {
				pw.println("ERROR "
						+ Konstanten.FEHLER_ANZAHL_SPIELER);
				Main.logger
						.info("Anzahl Spieler muss 2, 3 oder 4 sein");
				throw new Exception();
			}

			String name = parser.getString("NAME").trim();

			pruefeString(name);

			String passwd = parser.getString("PASSWD").trim();

			pruefeString(passwd);

			// The empty-name check runs after pruefeString, so an empty name passes the check and
			// is then replaced; with three games stored it becomes "unbenannt3".
			if (name.equals("")) {
				name = "unbenannt" + Main.spiele.size();
				Main.logger
						.info("Namenloses Spiel, vergebe Namen: "
								+ name);
			}

			int timeout = parser.getInteger("TIMEOUT");
			// 0 selects 60000 and anything below 1500, negatives included, is raised to 1500; e.g.
			// 1000 gives 1500 and 5000 is kept.
			if (timeout == 0)
				timeout = 60000;
			else if (timeout < 1500)
				timeout = 1500;

			try {
				neuesSpielAnmelden(anzSp, name, passwd, timeout);
				Main.logger.info("Neues Spiel " + name
					+ " erzeugt mit " + anzSp + " Spielern und Timeout "
					+ timeout);
				pw.println("SPIEL_ANGEMELDET");
				// An empty password marks the game as PUBLIC in the meta info.
				String priv = (passwd.equals("") ? "PUBLIC"
						: "PRIVATE");
				Main.sendMetaInfo("NEU " + name + "\n" +
				"PORT " + Main.port + "\n" +
				"PRIVACY " + priv + "\n" +
				"MAXPLAYER " + anzSp + "\n" +
				"TIMEOUT " + timeout);
			} catch (NameBereitsVergebenException e1) {
				Main.logger.warn("Ein Spiel dieses Namens existiert bereits");
				pw.println("ERROR "
						+ Konstanten.FEHLER_NAME_VERGEBEN);
			}
		} catch (WrongDataException e) {
			Main.logger.info("Fehler in der Anmeldung: " + e);
			pw.println("ERROR "
					+ Konstanten.FEHLER_IN_ANMELDUNG);
		} catch (Exception e) /* Fehlernachrichten wurden schon versendet*/ {}
	}

	/**
	 * Prueft, ob das JOIN entsprechend von informationen ist.
	 * 
	 * Sofern die Informationen korrekt sind, wird ein Spieler erzeugt und das
	 * sich diverse Dinge merkt, wie seinen Namen.
	 * 
	 */
	private void joinSpiel() {
		Main.logger.debug("Neuer Spieler meldet sich an.");
		try {
			// Expects "JOIN game" and "PASSWD pw" first. NAME and ALTER are read only after the
			// game and password have been accepted.
			String name = parser.getString("JOIN").trim();
			String passwd = parser.getString("PASSWD").trim();
			Spiel spiel = Main.getSpiel(name);
			if (spiel == null) {
				Main.logger.warn("Spiel " + name
						+ " nicht vorhanden");
				PrintWriter pw = createPrintWriterForSocket(spielerSocket);
				pw.println("ERROR "
						+ Konstanten.FEHLER_SPIEL_NICHT_VORHANDEN);
				disconnect();
			} else if (spiel.isBeendet()) {
				Main.logger
						.warn("Das Spiel ist schon beendet. Anmeldung unmoeglich.");
				PrintWriter pw = createPrintWriterForSocket(spielerSocket);
				pw.println("ERROR "
						+ Konstanten.FEHLER_SPIEL_LAEUFT_NICHT);
				disconnect();
			} else if (spiel.checkPasswd(passwd) == false) {
				Main.logger.warn("Falsches Passwort");
				PrintWriter pw = createPrintWriterForSocket(spielerSocket);
				pw.println("ERROR "
						+ Konstanten.FEHLER_FALSCHES_PASSWORT);
				disconnect();
			} else {
				String spielerName = "";
				int alter = 0;
				spielerName = parser.getString("NAME").trim();
				pruefeString(spielerName);
				alter = parser.getInteger("ALTER");

				// The Spieler takes over the socket; if addSpieler rejects the name, the error
				// goes out through the player before the socket is closed.
				Spieler player = new Spieler(spielerSocket, spiel);
				player.setName(spielerName);
				player.setAlter(alter);
				try {
					spiel.addSpieler(player);
					Main.sendMetaInfo("JOIN " + name);
				} catch (NameBereitsVergebenException ne) {
					player.send("ERROR "
							+ Konstanten.FEHLER_NAME_VERGEBEN);
					disconnect();
					return;
				}
				Thread t = new Thread(player);
				t.setName(spielerName);
				t.start();
				spiel.start();
			}
		} catch (WrongDataException e) {
			// Any malformed line closes the connection without a reply to the client.
			Main.logger.error("Internal parsing error.", e);
			disconnect();
		}
	}

	/**
	 * Schaltet einen Zuschauer auf ein Spiel.
	 */
	private void zuschauen() {
		Main.logger.debug("Neuer Zuschauer meldet sich an.");
		PrintWriter pw = createPrintWriterForSocket(spielerSocket);
		try {
			String name = parser.getString("WATCH").trim();
			Spiel spiel = Main.getSpiel(name);
			if (spiel == null) {
				Main.logger.warn("Spiel " + name
						+ " nicht vorhanden");
				pw.println("ERROR "
						+ Konstanten.FEHLER_NICHT_VORHANDEN);
				disconnect();
			} else {
				String zuschauerName = "";
				// Unlike the other names, this one is passed on untrimmed.
				zuschauerName = parser.getString("NAME");
				pruefeString(zuschauerName);

				Zuschauer zuschauer = new Zuschauer(spielerSocket, spiel);
				zuschauer.setName(zuschauerName);
				spiel.addZuschauer(zuschauer);
				Thread t = new Thread(zuschauer);
				t.setName("Zuschauer_" + zuschauerName);
				t.start();
			}
		} catch (Exception e) {
			Main.logger.info(
					"Fehler in der Zuschaueranmeldung", e);
			pw.println("ERROR "
					+ Konstanten.FEHLER_IN_ANMELDUNG);
			disconnect();
		}

	}

	/**
	 * Erzeugt ein neues Spiel.
	 * 
	 * Im Erfolgsfall wird dieses in eine interne Liste eingetragen.
	 * 
	 * @param anzSp
	 *            Anzahl an Spielern
	 * @param name
	 *            Spielname
	 * @param passwd
	 *            Passwort
	 * @param timeout
	 *            maximale Zeit
	 * @throws NameBereitsVergebenException
	 *             Spielname bereits vorhanden
	 */
	private void neuesSpielAnmelden(int anzSp, String name, String passwd,
			int timeout) throws NameBereitsVergebenException {
		// Locking Main.spiele makes the name check and the put one step for every thread that
		// locks the same map.
		synchronized (Main.spiele) {
			if (Main.spiele.containsKey(name)) {
				Spiel s = (Spiel) Main.spiele.get(name);
				// A game with this name is always ended first, so the next check lets the new game
				// replace it.
				if (s.getName().equals("ixmetoImmerSpiel"))
					s.beendeSpiel();
				// A finished or sleeping game under the same name is overwritten by the put below;
				// any other game blocks the name.
				if (s.isBeendet() || s.schlaeft()) {
					// do nothing - override
				} else
					throw new NameBereitsVergebenException();
			}

			Spiel spiel = new Spiel(anzSp, name, passwd, timeout);
			Main.spiele.put(name, spiel);
		}
	}

	/**
	 * Sucht nach verbotenen Strings.
	 * 
	 * @param s String, der zu ueberpruefen ist
	 * @throws WrongDataException String ist verboten
	 */
	public static synchronized void pruefeString(String s) throws WrongDataException {
		int i, j;
		String verbKonst;
		String str;
		if (konstanten == null) {
			konstanten = new Vector();
			// Collects the trimmed values of the public String fields of Konstanten whose names
			// start with an entry of VERBOTENE_STRINGS; a field that matches several entries is
			// added once per entry.
			Field[] felder = Konstanten.class.getFields();
			for (i = 0; i < felder.length; i++) {
				Field field = felder[i];
				for (j = 0; j < Konstanten.VERBOTENE_STRINGS.length; j++) {
					verbKonst = Konstanten.VERBOTENE_STRINGS[j];
					if (field.getName().startsWith(verbKonst)) {
						if (field.getType().getName().equals("java.lang.String")) {
							try {
								// For a static field the argument to get is ignored, so passing
								// the class object still reads the value.
								konstanten.add(field.get(Konstanten.class).toString().trim());
							} catch (IllegalArgumentException e) {
								Main.logger.error(e);
							} catch (IllegalAccessException e) {
								Main.logger.error(e);
							}
						}
					}
				}
			}
		}
		// Rejects s if it begins with any collected value; e.g. for a value "ERROR", "ERROR 1" is
		// refused but "xERROR" passes.
		for (i = 0; i < konstanten.size(); i++) {
			str = (String) konstanten.elementAt(i);
			if (s.startsWith(str)) {
				throw new WrongDataException("Verbotener String");
			}
		}

	}

}
