package de.ixmeto.server;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.log4j.Logger;

public class TorGame
	{ /* TorGame */
	/** Versionsnummer des Torfuservers */
	public static String	version		= "1.0rc6a $Date: 2002/07/12 13:43:41 $";

	/** Logger fuer Log4j */
	public static Logger	logger				= Logger.getLogger( TorGame.class);

	/**
	 * Anzahl der Spieler, die sich bereits angemeldet haben.
	 */
	public int				playerCount;

	/**
	 * Feld, das alle Spieler, die am Spiel angemeldet sind, enthaelt.
	 */
	public Player[]			players;

	private Vector			spectators;

	/**
	 * Zeit, die jedem Spieler fuer einen Zug zur Verfuegung steht.
	 */
	public int				timeout		= 60000;

	/**
	 * Index des (momentan) aktiven Spielers in <code>players</code>,
	 * -1 solange kein Spieler aktiv ist.
	 */
	public int				activePlayer	= -1;

	/** Die aktuelle Phase des Spiels. */
	public int				phase				= 1;

	/** Die aktuelle Runde innerhalb der Phase. */
	public int				round			= 1;

	/**
	 * Der aktuelle Zug innerhalb der Runde. Wird nur in play() veraendert.
	 */
	private int				move			= 1;

	/**
	 * Ist true, solange das Spiel in play() laeuft.
	 */
	private boolean	started					= false;

	/**
	 * 'public boolean finished' signalisiert, ob das Spiel beendet ist. Es wird
	 * nur in play() und in endEarly() auf true gesetzt.
	 */
	public boolean	finished				= false;

	/**
	 * Ist true, waehrend nach Spielende 15 Minuten gewartet wird, bevor die
	 * Verbindungen getrennt werden.
	 */
	public boolean	resting				= false;

	/**
	 * torFileSuffix wird an den Spielnamen angehaengt und ergibt den Namen des
	 * TOR-Files.
	 */
	private String			torFileSuffix	= "turnier.tor";

	/**
	 * Schreibt das Protokoll des Spiels in das TOR-File.
	 */
	private PrintWriter		torWriter;

	private File			torFile;

	private FileOutputStream	torStream;

	/** Der Name des Spiels. */
	public String			name;

	/** Das Passwort des Spiels. */
	protected String	password;

	/** Das Spielbrett. Ueber dieses werden auch die Punkte vergeben. */
	public Board			plan;

	public synchronized void setActivePlayer( int i)
		{
		// Wraps past the last seat. With 3 players setActivePlayer(3) makes player 0 active, which
		// play relies on when it advances with activePlayer + 1.
		activePlayer = i % players.length;
		}

	public synchronized Player getActivePlayer()
		{
		return (activePlayer == -1) ? null : players[activePlayer];
		}

	/**
	 * Liefert den Spielzustand als Text.
	 * <p>
	 * 
	 * @return <CODE>String</CODE>
	 */
	public String getStatus()
		{
		StringBuffer erg = new StringBuffer();
		erg.append( 
			"STATUS "
				+ name
				+ ( !isFull() ? " WARTET" : ( finished
					? " BEENDET"
					: /* Wenn Spiel voll, aber nicht beendet, lief es bereits */" GESTARTET"))
				+ "\n");
		erg.append( 
			"PHASE " + phase + "\nRUNDE " +
				round + "\nZUG " + move + "\n");
		// activePlayer is -1 before the start, and ACTIVE is then sent without a name.
		if( activePlayer > -1 && players[activePlayer] != null)
			erg.append( "ACTIVE "
				+ players[activePlayer].name);
		else
			erg.append( "ACTIVE ");
		erg.append( "\nTIMEOUT " + timeout);
		erg.append( 
			"\nSPIELER " + playerCount + " " + players.length + "\n");
		for( int i = 0; i < players.length; i++)
			{
			if( players[i] != null)
				{
				// One line per seated player: color, name, points, seat number and building
				// blocks.
				erg.append( players[i].color);
				erg.append( " ");
				erg.append( players[i].name);
				erg.append( " ");
				erg.append( players[i].points);
				erg.append( " ");
				erg.append( players[i].seatNumber);
				erg.append( " ");
				erg.append( players[i].buildingBlocks);
				erg.append( "\n");
				}
			}
		erg.append( "ZUSCHAUER");
		for( int i = 0; i < spectators.size(); i++)
			{
			erg.append( 
				"\n" + ((SpectatorHandler) spectators.elementAt( i)).name);
			}
		erg.append( "\nSTATUSENDE");
		return erg.toString();
		}

	/**
	 * <CODE>getPlan</CODE> liefert eine <CODE>String</CODE>-Repraesentation
	 * des Spielbretts.
	 * @return <CODE>String </CODE> - der Plan zwischen PLAN und PLANENDE
	 */
	public String getPlan()
		{
		StringBuffer erg = new StringBuffer( 
			"PLAN " + 8 + "\n");
		erg.append( plan.toString());
		erg.append( "\nPLANENDE\n");
		return erg.toString();
		}

	public String toString()
		{
		// Flags follow without separators. A full running game gives "ixmetoImmerSpiel 2 2
		// GESTARTET", and one with a free seat gives "ixmetoImmerSpiel 1 2 WARTET".
		return name + " " + playerCount + " " + players.length + " " +
			(!isFull() ? "WARTET" : "") + (finished ? "BEENDET" : "") +
			(started ? "GESTARTET" : "");
		}

	/**
	 * return true, wenn die Anzahl der angemeldeten Spieler gleich der Spielerzahl ist.
	 */
	private boolean isFull()
		{
		return playerCount == players.length;
		}

	public boolean checkPassword( String providedPassword)
		{
		// Exact, case-sensitive comparison.
		if( password.equals( providedPassword))
			return true;
		else
			return false;
		}

	/**
	 * Die wichtigste Methode: Spiel wird gestartet, sofern alle Plaetze belegt
	 * sind, und bis zum Ende durchgefuehrt.
	 */

	public void play()
		{
		// If the game is not full, play returns at once without changing any state.
		if( playerCount != players.length)
			return;
		logger.info(
			"Das Spiel " + name + " wurde gestartet.");
		started = true;
		players = pickPlayers();
		for( int i = 0; i < players.length; i++)
			{
			// Colors are renumbered 1..n in the rotated order. awardPoints asks the rules for
			// color i + 1 on behalf of players[i], so the two must match.
			players[i].color = (i + 1);
			}

		broadcast( getStatus());
		logToTor( getStatus());

		// 1. Handlungssegment : Erste Ritter setzen
		//
		for( int i = 0; i < players.length; i++)
			{
			// After this loop the last player in order is still active, and that player places the
			// first king.
			setActivePlayer( i);
			players[activePlayer].waitForFirstKnight();
			} // for

		// 2. Handlungssegment : Ersten Koenig setzen
		//
		players[activePlayer].waitForKing();

		logger.debug( plan);

		// 3. Handlungssegment : Phasen
		//
		for( phase = 1; phase <= 3; phase++)
			{
			// Every phase starts with the first player in rotated order, whoever placed the last
			// king.
			setActivePlayer( 0);
			// in Phase 1 und im 2-Spieler-Spiel gibt es 4 Runden, sonst 3
			int numberOfTurnsPerRound =
				(phase == 1
					|| players.length == 2)
						? 4
						: 3;

			// A phase has 4 rounds in phase 1 or with two players, otherwise 3, and each round
			// gives every player one move. A two-player game thus has 4 x 2 = 8 moves per phase.
			for( round = 1; round <= numberOfTurnsPerRound; round++)
				{
				for( move = 1; move <= players.length; move++)
					{
					logToTor( getStatus());
					players[activePlayer].playTurn();

					// naechster Spieler
					setActivePlayer( activePlayer + 1);
					} // end of for in round 
				broadcast( "RUNDE_BEENDET");

				} // end for round

			logger.debug(
				"Bewertung fuer Phase "
					+ phase
					+ " wird durchgefuehrt.");
			awardPoints( phase);
			logger.info( 
					"Die Phase ist beendet.");

			// nach Phase 1 und 2 setzt der Spieler mit den wenigsten Punkten
			// einen Koenig
			if( phase < 3)
				{
				// On equal points the lower index places the king, since only a strictly lower
				// score replaces the candidate.
				int playerWithLowestPoints = 0;
				for( int i = 1; i < players.length; i++)
					{
					if( players[i].points < players[playerWithLowestPoints].points)
						playerWithLowestPoints = i;
					}
				setActivePlayer( playerWithLowestPoints);
				players[activePlayer].waitForKingPlacement();
				}

			} // end for phasen
		// The loops leave phase at 4, round one past its last value and move at players.length +
		// 1. Stepping back makes the final status show the last values played.
		phase--; // dekrementieren fuer die Ausgabe.
		round--;
		move--;
			logger.info( 
				"Das Spiel ist beendet.");
		logToTor(
			getStatus());
		logToTor(
			"SPIEL_BEENDET");
		started = false;
		// finished is set before the 15-minute rest, so Main's loop may replace this game under
		// the same name while its players are still connected.
		finished = true;

			logger.info( 
				"Die Wertung:");
		broadcast( getStatus());
		for( int i = 0; i < players.length; i++)
			{
			players[i].send( getStatus());
			players[i].endGame( false);
				logger.info( 
					players[i].name + ":" + players[i].points + " Punkte");
			}
			Main.sendToMeta(
				"ENDE "
					+ name);
			try
				{
				// Sockets stay open for 15 x 60 x 1000 = 900000 ms after the result; an interrupt
				// ends the wait early.
				resting = true;
				// 15 Minuten warten, bevor die Verbindungen getrennt werden
					Thread.sleep( 15*60*1000);
					resting =false;
				} 
			catch( InterruptedException e){ 
				logger.debug(
					"15-Minuten-Schlaf "
						+ "unterbrochen.");
	
			} // catch
		// CLIENT wegschiessen
		for( int i = 0; i < players.length; i++)
			{
			players[i].closeSocket();
			}

		// alle Zuschauer trennen
		for( int i = 0; i < spectators.size(); i++) 
			{
			( (SpectatorHandler) spectators.elementAt( i)).disconnect( false);
			}
		closeTorFile();
		return;
		}

	/**
	 * Ordnet die Spieler so, dass der Spieler mit dem kleinsten Alter
	 * beginnt; die Reihenfolge bleibt sonst erhalten.
	 */
	private Player[] pickPlayers()
		{
		int firstClient = 0;
		for( int i = 1; i < players.length; i++)
			if( players[i].seatNumber < players[firstClient].seatNumber)
				firstClient = i;
		// Sized by playerCount, which play has already checked equals players.length.
		Player[] temp = new Player[playerCount];
		for( int i = 0; i < players.length; i++)
			{
			// Rotates rather than sorts: with seat numbers 30, 20, 40 the lowest is at index 1 and
			// the order becomes 1, 2, 0. On a tie the earlier player starts, since only a strictly
			// lower value moves firstClient.
			temp[i] = players[ (firstClient + i) % players.length];
			}
		return temp;
		} //pickPlayers

	/**
	 * Beendet das Spiel vorzeitig und trennt Spieler und Zuschauer.
	 */
	public void endEarly()
		{
		logger.info( 
			"Beende Spiel vorzeitig.");
		started = false;
		// Setting finished lets Main replace the standing game before its next accept.
		finished = true;
		for( int i = 0; i < players.length; i++)
			{
			if( players[i] != null)
				{
				players[i] 
					.endGame( false);
				}
			}
		for( int i = 0; i < spectators.size(); i++)
			{
			( (SpectatorHandler) spectators
				.elementAt( i))
					.disconnect( 
						false);
			}
		Main.sendToMeta(
			"ENDE "
				+ name
				+ "");
		closeTorFile();
		}

	// endEarly

	public void broadcast( String string)
		{
		if( players != null)
			for( int i = 0; i < players.length; i++)
				{
				// Disconnected players are skipped, while spectators always receive the message.
				// Every broadcast also goes to the TOR file and to the log on one line.
				if( players[i] != null &&
					!players[i].disconnected)
					{
					players[i].send( string);
					}
				}
		if( spectators != null)
			for( int i = 0; i < spectators.size(); i++)
				{
				((SpectatorHandler) spectators.elementAt( i)).send( string);
				}
		logToTor( string);
		Main.logger.info( 
			string.replace( '\n', ' '));
		} //broadcast

	/**
	 * Konstrukteur: Konstruiert ein Spiel
	 */
	public TorGame( int neueSpielerzahl, String spielName, String spielPasswort,
	int zugTimeout)
		{
		name = spielName;
		password = spielPasswort;
		timeout = zugTimeout;
		players = new Player[neueSpielerzahl];
		spectators = new Vector();
		playerCount = 0;
		plan = new Board();
		}

	/**
	 * fuegt einen Spieler hinzu
	 */
	public synchronized void addPlayer( Player newPlayer) throws ConnectionException
		{
		// No identical names in one game
		for( int i = 0; i < players.length; i++)
			if( players[i] != null && players[i].name.equals( newPlayer.name))
				throw new ConnectionException();
		// Callers must not add to a full game, because playerCount is the next free index and
		// players has no spare slot. Colors count from 1 in join order and are reassigned in play.
		players[playerCount] = newPlayer;
		newPlayer.color = (++playerCount); //CAVE wir fangen bei 1 an zu
											//zaehlen!
		broadcast( "SPIELER_ANGEMELDET " + newPlayer);
			logger.info( 
						"Der Spieler "
							+ newPlayer.name
							+ " (Alter "
							+ newPlayer.seatNumber
							+ ") hat sich angemeldet");
		}

	public void addSpectator( SpectatorHandler spector)
		{
		// The new spectator is already in the list, so it receives its own announcement.
		spectators.addElement( spector);
		broadcast( "ZUSCHAUER_ANGEMELDET " + spector.name);
		logger.info( 
					"Der Zuschauer " + spector.name + " hat sich angemeldet");
		}

	public void removeSpectator( SpectatorHandler spector)
		{
		// The spectator is removed first, so it does not receive its own leave message.
		spectators.remove( spector);
		broadcast( 
		"ZUSCHAUER_ABGEMELDET " + spector.name);
		logger.info( 
				"Der Zuschauer "
					+ spector.name
					+ " hat sich abgemeldet (oder der Socket ist weg :))");
		}

	/**
	 * Vergibt die Punkte fuer die angegebene Phase an alle Spieler.
	 */
	public void awardPoints( int level)
		{
		// For each player, base points from every scoring rule and the phase bonus of rules that
		// have one are summed first. Each total is then added once per phase.
		int[] punkte = new int[playerCount];
		Enumeration en = plan.groups();
		while( en.hasMoreElements())
			{
			Group srule = (Group) en.nextElement();
			for( int i = 0; i < playerCount; i++)
				{ // Grundbewertung fuer jeden Spieler
				int p = srule.libertyScore( i + 1);
				punkte[i] += p;
				}
			if( srule.active)
				{
				for( int i = 0; i < playerCount; i++)
					{
					int p = srule.scoreAt( i + 1, level);
					punkte[i] += p;
					}
				} // Bonus
			} // Regel-Schleife
		for( int i = 0; i < playerCount; i++)
			{
				players[i].addPoints( punkte[i]);
				logger.debug( "Vergebe "
					+ punkte[i]
					+ " Punkte an Ritter "
					+ ServerConstants.colors[i + 1]
					+ "\nDieser hat jetzt "
					+ players[i].points
					+ " Punkte.");
			}
		} // Punkte

	/**
	 * Oeffnet das TOR-FILE des Spiels.
	 */
	private void openTorFile()
		{
		try
			{
			// The name is the game name plus "-turnier.tor", e.g. ixmetoImmerSpiel-turnier.tor. An
			// existing file is truncated.
			torFile =
				new File( 
						name + "-" +
							torFileSuffix
				);
			torStream = new FileOutputStream( torFile);
			torWriter = new PrintWriter( torStream);
				logger.info(
					"TOR-File erfolgreich angelegt.");
			} // try
		catch( FileNotFoundException e)
			{
			logger.warn(
					"Konnte das TOR-File nicht oeffnen!");
			}
		} // openTorFile() 

	/**
	 * Schliesst das TOR-File, sofern im Turniermodus eines geoeffnet wurde.
	 */
	private void closeTorFile()
		{
		// Matches logToTor: outside tournament mode no file is ever opened.
		if( !Main.tournamentMode)
			return;
		if( torWriter != null)
			try
				{
				logger.debug( 
					"Schliesse tor-File.");
				torWriter.close();
				torStream.close();

				}
			catch( IOException e)
				{
				logger.warn(
						"Konnte das TOR-File nicht schliessen!");
				}
		} // CloseTorFile()

	private void logToTor( String logString)
		{
		// nur im TURNIERMODUS
		if( !Main.tournamentMode)
			return;
		if( torWriter == null)
			{
			logger.debug( 
				"Lege tor-File an.");
			// The file is opened lazily on the first write in tournament mode. If that fails,
			// every later call tries again and its line is dropped.
			openTorFile();
			}
		// TOR-File konnte nicht geoeffnet werden
		if( torWriter == null)
			return;
		torWriter.println( logString);
		// Flushed after each line, so the file holds every logged event even if the process ends
		// without closeTorFile.
		torWriter.flush();
		}

		} /*TorGame*/
