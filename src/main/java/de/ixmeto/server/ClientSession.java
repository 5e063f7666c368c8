/*
 * Serves one accepted client connection on its own thread. run peeks at the first command and
 * hands it to a handler. For the one-shot requests PING, VERSION, NEU, LIST and STATUS it answers
 * and then closes the socket. JOIN and WATCH instead pass the open socket to a Player or
 * SpectatorHandler thread registered with a game from Main.games, so on success those paths leave
 * it open. New games are registered under a lock on Main.games, and names are screened against
 * protocol keywords collected by reflection from ServerConstants.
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
 * Ein Spieler hat eine Verbindung zum Server aufgebaut und stellt eine Anfrage
 * nach der Serverversion oder einer Spielliste; oder er will ein neues Spiel
 * neu anmelden oder meldet sich bei einem bestehenden als Spieler an.
 * 
 */
public class ClientSession implements Runnable {
	/**
	 * Spielersocket
	 */
	Socket socket;

    /**
     * Mehrfach benutzter Reader, um die vom Client gesendeten Zeilen aufzunehmen.
     */
    private SocketLineReader reader;

	/**
	 * Set only when the socket has a remote address, and cleared by closeSocket, which is what
	 * ends the loop in run.
	 */
	private boolean running = false;
	
	/**
	 * Built lazily on first use by checkForbidden and shared by all sessions; the static
	 * synchronized method guards both the build and the later reads.
	 */
	private static Vector forbiddenPrefixes = null;

	public ClientSession(Socket client) {
		socket = client;
		if (socket.getInetAddress() != null) {
			running=true;
		}
	}

	public void run() {
        reader = new SocketLineReader(socket);
        
		// Every branch either breaks, returns or calls closeSocket, which clears running, so the
		// loop ends after one command; STATUS uses continue, but the loop still stops because
		// running is then false.
		while (running) {
			// A null command is taken to mean the peer has gone away.
			String command = reader.peekCommand();
			if (command == null) {
				Main.logger.warn("Andere Seite ist Tot...beende Nachrichten bearbeitung");
				closeSocket();
				return;
			}

			if (command.equals("PING")) {
				createWriter(socket).println("PONG");
				closeSocket();
				break;
			}
			if (command.equals("VERSION")) {
				createWriter(socket).println(TorGame.version);
				closeSocket();
				break;
			}
			// No closeSocket here, because on success the socket now belongs to the player's
			// thread.
			if (command.equals("JOIN")) {
				handleJoin();
				break;
			}
			if (command.equals("NEU")) {
				handleNewGame();
				closeSocket();
				break;
			}
			if (command.equals("LIST")) {
				sendList();
				closeSocket();
				break;
			}
			if (command.equals("STATUS")) {
				sendStatus();
				closeSocket();
				continue;
			}
			if (command.equals("WATCH")) {
			    handleWatch();
			    break;
			}

			// An unknown command gets an error that echoes it, and its line is still consumed with
			// expectLine before the socket is closed.
			try {
				createWriter(socket).println("ERROR " + ServerConstants.errorMessage1022 + " \"" +
						command + "\"");
                reader.expectLine(command);
				Main.logger.info("ignoring unknown message: " + command);
            } catch (ProtocolException e) {
                Main.logger.warn("problem with message", e);
            }
            closeSocket();
		}
	}

	/**
	 * If the STATUS line cannot be read, the method returns without writing any reply; run then
	 * closes the socket.
	 */
	private void sendStatus() {
		PrintWriter out = createWriter(socket);
        String name = null;
        try {
            name = reader.expectValue("STATUS");
        } catch (ProtocolException e) {
            return;
        }

		Main.logger.debug("Status fuer " + name);
		
		// Looks the game up by its exact name in Main.games; an unknown name yields the
		// errorMessage1029 line instead of a status.
		TorGame game = (TorGame)Main.games.get(name);
		if ( game != null )
			out.println(game.getStatus());
		else
			out.println("ERROR " + ServerConstants.errorMessage1029);
	}


	private void sendList() {
		
		Main.logger.info("Liste angefordert");
        // A malformed LIST line is ignored and the list is sent anyway.
        try {
            reader.expectValue("LIST");
        } catch (ProtocolException e) {}
        PrintWriter out = createWriter(socket);
		if (out==null ) return;

		// Sends a count header, one line per game and an ENDE terminator; with two games, for
		// example, the client gets "LISTE 2", two game lines, then "ENDE".
		out.println("LISTE " + Main.games.size());
		for (Enumeration e = Main.games.elements(); e.hasMoreElements() ;) {
			TorGame game = (TorGame) e.nextElement();
			out.println(game.toString());
			Main.logger.info(game);
		}
		out.println("ENDE");
	}


	/**
	 * running is cleared only when close succeeds; if close throws, the flag stays set.
	 */
	private void closeSocket() {
		try {
			socket.close();
			running = false;
		} catch (IOException e) {
			Main.logger.warn("Konnte Spieler-Socket nicht schliessen!");
		}
	}

	/**
	 * @param client
	 * @return
	 */
	private PrintWriter createWriter(Socket client) {
		PrintWriter out = null;
		try {
			// Autoflush is on, so each println reaches the client at once; on an IOException null
			// is returned.
			out = new PrintWriter(new OutputStreamWriter(client.getOutputStream() , "UTF-8"), true);
		} catch (IOException e) {
				e.printStackTrace();
		}
		return out;
	}

	private void handleNewGame() {
		Main.logger.info("Neues Spiel beantragt.");
		
		PrintWriter out = createWriter(socket);
		
		if (out == null) {
			Main.logger.warn("could not create PrintWriter fuer ein neues game");
			return;
		}
		// Each failure below either writes its own error and throws a plain Exception, which the
		// last catch swallows silently, or raises ProtocolException, which sends errorMessage1024.
		try {
			if (!Main.hasFreeSlots()) {
				Main.logger.warn("Es darf kein weiteres Spiel Angemeldet werden");
				out.println("ERROR " + ServerConstants.errorMessage1028);
				throw new Exception();
			}
		
			// The NEU line carries the player count; only 2, 3 or 4 pass, so a count of 5 sends an
			// error and aborts.
			int playerNumber = reader.expectInt("NEU");
			
			if (playerNumber < 2 || playerNumber > 4) {
				out.println("ERROR " + ServerConstants.errorMessage1023);
				Main.logger.info("Anzahl Spieler muss 2, 3 oder 4 sein");
				throw new Exception();
			}

			final String name = reader.expectValue("NAME").trim();
            // Name and password are trimmed before screening, so leading blanks cannot hide a
            // keyword.
            checkForbidden(name);
            final String password = reader.expectValue("PASSWD").trim();
            checkForbidden(password);
			
			// An empty name is replaced by "unbenannt" plus the current number of games; with
			// three games listed, the name becomes "unbenannt3".
			String gameName = name;
			if (gameName.equals("")) {
				gameName = "unbenannt" + Main.games.size();
				Main.logger.info("Namenloses Spiel, vergebe Namen: "
						+ gameName);
			}

            // A timeout of 0 selects 60000, and any other value below 1500 is raised to 1500; for
            // example 1000 becomes 1500, while 2000 stays 2000.
            int timeout = reader.expectInt("TIMEOUT");
            if (timeout == 0) {
                timeout = 60000;
            }
            if (timeout < 1500) {
                timeout = 1500;
            }

			
			try {
				// registerGame throws ConnectionException when an active game already uses the
				// name, and in that case nothing is sent to the meta server.
				registerGame(playerNumber, gameName, password, timeout);
				Main.logger.info("Neues Spiel " + gameName + " erzeugt mit " + 
                        playerNumber + " Spielern und Timeout " + timeout);
				out.println("SPIEL_ANGEMELDET"); 

				// A game with no password is announced as PUBLIC, otherwise as PRIVATE, together
				// with the port, the player count and the timeout.
				String privacy = (password.equals("") ? "PUBLIC" : "PRIVATE");
	            Main.sendToMeta ("NEU " + gameName + "\n"
	                    + "PORT " + Main.port + "\n"
	                    + "PRIVACY " + privacy + "\n"
	                    + "MAXPLAYER " + playerNumber + "\n"
                        + "TIMEOUT " + timeout);
			} catch (ConnectionException e) {
				Main.logger.warn("Ein Spiel dieses Namens existiert bereits");
				out.println("ERROR " + ServerConstants.errorMessage1020);
			}
			
		} catch (ProtocolException e) {
			Main.logger.info("Fehler in der Anmeldung: " + e);
			out.println("ERROR " + ServerConstants.errorMessage1024);			
		}
		catch ( Exception e ) {
			// Dieses Spiel ist nicht angemeldet worden
		}
	}

	private void handleJoin() {
		Main.logger.debug("Neuer Spieler meldet sich an.");
		try {
		    // Game name and password are both read before any lookup, so both lines are consumed
		    // even when the game does not exist.
		    String gameName = reader.expectValue("JOIN").trim();
		    String password = reader.expectValue("PASSWD").trim();
	
			TorGame game = Main.getGame(gameName);
	
			// A missing game, a finished game and a wrong password each send their own error and
			// close the socket.
			if (game == null) {
				Main.logger.warn("Spiel " + gameName + " nicht vorhanden");
				createWriter(socket).println("ERROR " + ServerConstants.errorMessage1029);
				closeSocket();
				return;
			}
			if (game.finished) {
				Main.logger.warn("Das Spiel ist schon beendet. Anmeldung unmoeglich.");
				createWriter(socket).println("ERROR " + ServerConstants.errorMessage1026);
				closeSocket();
				return;
			}
			
			if (! game.checkPassword(password)) {
				Main.logger.warn("Falsches Passwort");
				createWriter(socket).println("ERROR " + ServerConstants.errorMessage1030);
				closeSocket();
				return;
			}
			
            String role = "";
			String name = reader.expectValue("NAME").trim();
            checkForbidden(name);
			
			// The ALTER value becomes the player's seat number.
			int nr = reader.expectInt("ALTER");					
			
			Player player = new Player(socket, game);
			player.name = name;
			player.seatNumber = nr;
			
            try {
                // If addPlayer rejects the player, the error goes out through the player object
                // and the socket is closed; otherwise the join is reported to the meta server.
                game.addPlayer(player);
            	Main.sendToMeta("JOIN " + gameName);
            } catch (ConnectionException e) {
                player.send("ERROR " + ServerConstants.errorMessage1020);
                closeSocket();
            	return;
            }

			// The player thread is started, named after the player, before game.play() is called.
			Thread t=new Thread(player);
			t.setName(name);
			t.start();
			
			game.play();						
		} catch (ProtocolException e) {
            Main.logger.error("Internal parsing error.", e);
            closeSocket();
        }
	}
    	
    /**
     * Neuer Zuschauer meldet sich bei einem Spiel an.
     * Fuer ihn wird ein eigener Thread gestartet.
     */
    private void handleWatch() {
        Main.logger.debug("Neuer Zuschauer meldet sich an.");
        PrintWriter out = createWriter(socket);
        try {
	        // Any exception here, including a forbidden name, ends in errorMessage1024 and a
	        // closed socket.
	        String gameName = reader.expectValue("WATCH").trim();
	        TorGame game = Main.getGame(gameName);
	        if (game == null) {
	            Main.logger.warn("Spiel " + gameName + " nicht vorhanden");
	            out.println("ERROR " + ServerConstants.errorMessage1019);
	            closeSocket();
	        }
	        else {
				String role = "";
				// Unlike in JOIN, the spectator name is not trimmed before screening.
				String name = reader.expectValue("NAME");
				checkForbidden(name);			
				SpectatorHandler watcher = new SpectatorHandler(socket, game);
				watcher.name = name;
				game.addSpectator(watcher);
				Thread t=new Thread(watcher);
				t.setName("Zuschauer_" + name);
				t.start();
	        }
        } catch (Exception e) {
            Main.logger.info("Fehler in der Zuschaueranmeldung", e);
            out.println("ERROR " + ServerConstants.errorMessage1024);
            closeSocket();
        }
    }

    /**
     * Hilfsmethode, um ein Spiel anzumelden. Dabei wird geschaut, ob das Spiel
     * bereits vorhanden ist.
     * 
     * @param playerNumber
     * @param gameName
     * @throws ConnectionException
     */
	private void registerGame(int playerNumber, String gameName, String password, int timeout) 
		throws ConnectionException {
		// Holding the Main.games lock makes the name check and the put a single step for any other
		// code that locks the same map.
		synchronized (Main.games) {			
			if (Main.games.containsKey(gameName)) {
				TorGame g = (TorGame) Main.games.get(gameName);
				// The game named "ixmetoImmerSpiel" is ended early first, so that its finished or
				// resting state then decides whether it may be replaced.
				if (g.name.equals("ixmetoImmerSpiel")) { // der Spezialfall wird bearbeitet
					g.endEarly();					
				}
				// An existing game blocks the name only while it is neither finished nor resting;
				// otherwise the new game overwrites its entry.
				if (g.finished == false && g.resting == false) {
					throw new ConnectionException();
				}
			}
			TorGame game = new TorGame(playerNumber,gameName,password,timeout);
			Main.games.put(gameName, game);			
		}
	}
	
	/**
	 * Prueft, ob die Eingabe mit einem der geschuetzten Protokollbegriffe beginnt.
	 * @param eingabe a line to parse
	 */
	public static synchronized void checkForbidden(String eingabe) throws ProtocolException {
		// The prefix list is collected only once: every public String field of ServerConstants
		// whose field name starts with one of messageTypes adds its trimmed value.
		if (forbiddenPrefixes==null) {
			forbiddenPrefixes=new Vector();
	        
	        Field[] constantsFields = ServerConstants.class.getFields();
	        for (int i=0; i<constantsFields.length; i++) {
	        	Field f=constantsFields[i];
	        	for (int u = 0; u < ServerConstants.messageTypes.length; u++) {
					String prefix=ServerConstants.messageTypes[u];
					if (f.getName().startsWith(prefix)) {
			        	if (f.getType().getName().equals("java.lang.String")) {
			        		try {
				        		// If a field cannot be read, the error is logged and that field is
				        		// skipped.
				        		forbiddenPrefixes.add(f.get(ServerConstants.class).toString().trim());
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

        // Input is rejected if it starts with any collected prefix; the test is case-sensitive and
        // looks only at the start of the input.
        for (int i=0; i<forbiddenPrefixes.size(); i++) {
        	String name=(String)forbiddenPrefixes.elementAt(i);
        	if (eingabe.startsWith(name)) {
        		throw new ProtocolException ("Verbotener String");
        	}
		}
	}
}
