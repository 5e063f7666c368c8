package de.ixmeto.server;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * Main ist die Hauptklasse, die bei der Programmausfuehrung aufgerufen wird.
 * Die Ausführung des Servers beginnt in der Methode <CODE>main</CODE>,
 * durch die Main.startServer aufgerufen wird. Die Methode <CODE>main </CODE>
 * wertet Kommandozeilenargumente aus und setzt :  <code>Main.port</code> ,
 * <code>Main.controlPort</code> , <code>Main.tournamentMode</code> ,
 * <code>Main.metaEnabled</code> als Konfigurationsgroessen des Servers.
 * Nachdem die Moeglichkeit einer Verbindung zum Metaserver aufgebaut wurde
 * (sofern <code>Main.metaEnabled</code> gesetzt ist), wird die Methode 
 * <CODE>Main.startServer</CODE> aufgerufen.
 * Die Methode <CODE>Main.startServer</CODE> erzeugt zwei
 * <CODE>ServerSockets</CODE>.  Durch den ersten <CODE>ServerSocket</CODE>
 * werden alle Spielerverbidungen vermittelt.  Der zweite
 * <CODE>ServerSocket</CODE> wird ausschlie&szlig;lich f&uuml;r Steuerzwecke
 * verwendet.
 */
public class Main implements Runnable
	{ /* Mainclass */
	private static ServerSocket	serverSocket;

	private static ServerSocket	controlSocket;

	private static Socket		metaSocket;

	/**
	 * Die Portnummer, unter der der Server zu erreichen ist. Kann durch die
	 * Kommandozeile mit der Option <CODE>port=</CODE> gesetzt werden.
	 */
	public static int	port			= 14195;

	/**
	 * Controlport
	 * <p>
	 * 
	 * @param controlPort
	 *            wird standardmaessig auf <code>port</code>
	 *            +1 gesetzt.
	 */
	public static int	controlPort		= Main.port + 1;

	/**
	 * Metahost
	 * <p>
	 * 
	 * @param metaHost
	 *            gibt den Metaserver an zu dem sich der
	 *            Server verbinden will
	 */
	public static String	metaHost		= "metaserver.example";

	/**
	 * Metaport
	 * <p>
	 * 
	 * @param metaPort
	 *            wird standardmaessig auf 14194 gesetzt.
	 */
	public static int	metaPort		= 14194;

	/**
	 * Wenn <CODE>metaEnabled</CODE> true ist, dann versucht der Server eine
	 * Verbindung zum Metaserver aufzubauen. Das kann durch die Kommandozeile mit
	 * den Optionen <code>meta</code> und <code>kein_meta</code> kontrolliert
	 * werden.
	 */
	private static boolean		metaEnabled		= false;

	/**
	 * if metaEnabled == true, metaWriter sendet Nachrichten zum Metaserver.
	 */
	private static PrintWriter	metaWriter;

	/**
	 * Wenn tournamentMode == true, dann werden alle Spiele komplett in eine Datei
	 * protokolliert. Das wird bei Turnierspielen verwendet.
	 */
	protected static boolean	tournamentMode	= false;

	/**
	 * Ob der Server l&auml;uft, wird in <code>running</code> gespeichert. Dadurch
	 * werden einige Methoden m&ouml;glich, die zum Beispiel das Spiel oder den
	 * Server beenden.
	 */
	private static boolean		running			= true;

	/**
	 * In <code>games</code> werden alle Spiele gespeichert, die entweder
	 * gestartet wurden oder anmeldebereit sind.
	 */
	static Hashtable			games			= new Hashtable();

	/** Die Spiele des deutschen Servers (<code>Spiel</code>), nach Namen. */
	static Hashtable			spiele			= new Hashtable();

	/** Logger fuer Log4j */
	public static Logger		logger			= Logger.getLogger( Main.class);

	/**
	 * Liefert einen Handle auf Spiel <code>name</code>
	 * <p>
	 * 
	 * @param name
	 *            : der name des Spiels
	 * @return das Spiel oder null, wenn es kein Spiel mit diesem Namen gibt
	 */
	public static TorGame getGame( String name)
		{
		return (TorGame) Main.games.get( name);
		}

	/**
	 * getSpiel returns the game with that specific name
	 * 
	 * @param name
	 *            the name of the game
	 * @return the game
	 */
	public static Spiel getSpiel( String name)
		{
		return (Spiel) Main.spiele.get( name);
		}

	/**
	 * a method to find out if there are too many games already and no more shall be created
	 * 
	 * @return true if it is allowed to create a new game
	 */
	public static boolean permitToCreateGame()
		{
		// Caps the game table at 100 entries.
		return Main.spiele.size() != 100;
		}

	/**
	 * sends information about the game to a metaserver
	 * 
	 * @param info
	 *            the metainformation
	 */
	public static void sendMetaInfo( String info)
		{
		// Does nothing unless a metaserver connection is open.
		if( !Main.metaEnabled)
			return;
		Main.metaWriter.println( info);
		}

	public static boolean hasFreeSlots()
		{
		// Only a table of exactly 100 games reports no free slot.
		return Main.games.size() != 100; // TODO: konstante
		}

	/**
	 * Sendet Nachrichten an den Metaserver, sofern eine Verbindung besteht.
	 * Folgende Meldungen werden dabei an den Metaserver gesendet:
	 * <ul>
	 * <li><code>HELLO</code> - Meldet sich der Server beim Metaserver an.</li>
	 * <li><code>ENDE [Spielname]</code> - Falls ein Spiel endet, wird dem
	 * Metaserver die obige Meldung gesandt.</li>
	 * </ul>
	 * <p>
	 * 
	 * @param msg
	 */
	public static void sendToMeta( String msg)
		{
		// Messages are dropped silently unless main connected to the metaserver successfully.
		if( !Main.metaEnabled)
			return;
		Main.metaWriter.println( msg);
		}

	public static void startServer()
		{
		// socket /////////////////////////////////////////////////////////////
		// 
		try
			{
			Main.serverSocket = new ServerSocket( Main.port);
			}
		catch( IOException e)
			{
			Main.logger.info( 
				"Serverport (" + Main.port + ") bereits belegt.");
			Main.logger.info( 
				"pruefen sie, ob bereits ein Server laeuft\n oder ein anderes Programm diesen Port verwendet");
			// Without the game port there is nothing to serve, so startServer returns and no
			// control thread is started.
			return;
			}
		
			Main.logger.info(
				"Ixmeto Server auf Port " + Main.serverSocket.getLocalPort() + 
					" gestartet");
		// controlSocket //////////////////////////////////////////////////////
		// 
		try
			{
			Main.controlSocket = new ServerSocket( Main.controlPort);
			ControlHandler connHandler = new ControlHandler( 
				Main.controlSocket);
			Thread thread = new Thread( connHandler);
			thread.setName( "ControlHandler");
			thread.start();
			}
		catch( IOException e)
			{
			// A busy control port is not fatal; players are still accepted, only without the
			// control thread.
			Main.logger.info( 
				"Controlport (" + Main.controlPort + ") bereits belegt.");
			Main.logger.info( 
				"pruefen sie, ob bereits ein Server laeuft\n oder ein anderes Programm diesen Port verwendet");
			Main.logger.info( "Kein Steuerungssocket gestartet");
			}
		
		// controlSocket stays null when its bind failed.
		if( Main.controlSocket != null)
			Main.logger.info(
				"Steuerungssocket auf Port "
					+ Main.controlSocket.getLocalPort()
					+ " gestartet");
		// running is checked only after accept has returned a connection.
		while( Main.running)
			{
			// wenn dieses Spiel nicht existiert oder beendet ist, wird es angelegt.
			if( !Main.spiele.containsKey( "ixmetoImmerSpiel")
				|| ((Spiel) Main.spiele.get( "ixmetoImmerSpiel")).isBeendet())
				{
				// The standing game is recreated before each accept if it is missing or finished,
				// with two seats and a 4000 ms timeout. The put under the same name replaces the
				// finished entry.
				Spiel spiel = new Spiel( 2, "ixmetoImmerSpiel", "test", 4000);
				Main.spiele.put( spiel.getName(), spiel);
				}
			Socket clientSocket = null;
			try
				{
				clientSocket = Main.serverSocket.accept();
				Main.logger.info( 
					"Verbindung angenommen auf " + clientSocket);
				}
			catch( IOException e)
				{
				Main.logger.fatal( "Cannot accept Socket, dying.");
				// Any accept failure ends the whole process with exit status -27.
				System.exit( -27);
				}
			MessageHandler handler = new MessageHandler( 
				clientSocket);
			// Each connection gets its own thread, so the loop returns to accept at once.
			Thread thread = new Thread( handler);
			thread.setName( "MessageHandler_Main");
			thread.start();
			}
		}

	public static boolean isServerRunning()
		{
		return Main.running;
		}

	public static void stopServer()
		{
		// TODO Was, wenn noch Spiele gesplielt werden? Bestaetigung erfragen?
		Main.running = false;
		// Every game is ended before the process exits.
		Enumeration spielliste = Main.spiele.elements();
		while( spielliste.hasMoreElements())
			{
			Spiel spiel = (Spiel) spielliste.nextElement();
			spiel.beendeSpiel();
			Main.logger.info( spiel + " beendet.");
			}
		// If a security manager refuses the exit, the SecurityException is logged and the method
		// returns with running false.
		try
			{
			System.exit( 0);
			Main.logger.info( "Ixmeto Server auf Port "
				+ Main.serverSocket.getLocalPort() + " beendet.");
			}
		catch( SecurityException se)
			{
			Main.logger.info( "Ixmeto Server nicht beendet. SecurityException");
			}
		}

	public static void main( String[] args)
		{
		Initializer.init();
			
		//Einlesen der Kommandozeile
		//
		for( int i = 0; i < args.length; i++)
			{
			// Arguments are applied in order and a later switch overrides an earlier one, so "meta
			// kein_meta" leaves the metaserver off.
			if( args[i].equals( "turnier"))
				{
				tournamentMode = true;
				Main.logger.debug("Turniermodus aktiviert!");
				}
			else if( args[i].equals( "kein_turnier"))
				{
				tournamentMode = false;			
				Main.logger.debug("Turniermodus deaktiviert!");
				}
			else if( args[i].equals( "meta"))
				{
				metaEnabled = true;
				}
			else if( args[i].equals( "kein_meta"))
				{
				metaEnabled = false;
				}
			else if( args[i].equals( "protokoll"))
				Main.writeProtocol();
			else if( args[i].equals( "version"))
				{
				// version, hilfe and unknown arguments all exit with status 0 before the server
				// starts, and any arguments after them are ignored.
				System.err.println(
					"Dies ist der IxmeTo-Server"
						+ "\nVersion: "
						+ TorGame.version);
				System.exit( 0);
				}
			else if( args[i].equals( "hilfe"))
				{
				System.err.println( ServerConstants.helpText);
				System.exit( 0);
				}
			else if( args[i].startsWith( "port="))
				{
				// A value that is not a decimal int makes parseInt throw NumberFormatException,
				// ending main before any socket is opened.
				Main.port		= Integer.parseInt( 
					args[i].substring( "port=".length()));
				// The control port always follows the game port, so port=15000 gives controlPort
				// 15001 instead of the default 14196.
				Main.controlPort = Main.port + 1;
				}
			else
				{
				System.err.println( 
					"Unbekanntes Kommando: " + args[i]);
				System.err.println( ServerConstants.helpText);
				System.exit( 0);
				}
			}
		Main.logger.info( 
			"\nMit dem Kommandozeilenparameter \"hilfe\" kann eine ...\n"
				+ "... ja!, eine Hilfe ausgegeben werden.");
	
		// metaServer Verbindung aufnehmen
		//
		if( Main.metaEnabled)
			{
			try
				{
				Main.metaSocket	= new Socket( Main.metaHost, Main.metaPort);
				Main.metaEnabled	= true;
				// Autoflush is on, so each println reaches the metaserver at once.
				Main.metaWriter	= new PrintWriter( 
					new OutputStreamWriter( Main.metaSocket.getOutputStream()),
						true);
				Main.logger.info( 
					"Verbindung zu MetaServer "
						+ Main.metaHost
						+ ":"
						+ Main.metaPort
						+ " hergestellt.");
				Main.sendToMeta( "HELLO");
				} // try
			catch( Exception e)
				{
				// Clearing the flag makes sendToMeta return early, because metaWriter stays null
				// when the connect fails.
				Main.metaEnabled = false;
				Main.logger.warn( 
						"Konnte keine Verbindung zum Metaserver aufnehmen.");
				} // catch
			} // if
		else
			{
				Main.logger.info(
					"Nehme keine Verbindung zum Metaserver auf!");
			} // else

			// Serversocket erzeugen
			//
		Main.startServer();
		} // main

	private static void writeProtocol()
		{
			Main.logger.debug( 
				"schreibe Protokoll nach ixmetoProtokoll.html");
		try
			{
			// FileOutputStream creates or truncates ixmetoProtokoll.html in the working directory.
			// The sample game and player only supply their toString output to the page.
			final PrintWriter protocolWriter =
				new PrintWriter( 
					new FileOutputStream( "ixmetoProtokoll.html"));
			protocolWriter.println( 
				"<HTML><HEAD><TITLE>IXMETO Protokoll"
					+ "</TITLE></HEAD><BODY>");
			protocolWriter
				.println( 
					"<CENTER><H1>Ixmeto Server Protokoll</H1></CENTER>");
			protocolWriter
				.println( "<H3>Version : Kein g&uuml;ltiges Protokoll !!!</H3>");
			protocolWriter.println( "<BR><BR>");
			protocolWriter.println( "<H3>Server Meldungen:</H3>");
			protocolWriter.println( "<UL>");
			protocolWriter.println( "<LI>SPIEL_ANGEMELDET</LI>");
			protocolWriter.println( "<LI>RUNDE_BEENDET</LI>");
			protocolWriter.println( "<LI>SPIEL_BEENDET</LI>");
			protocolWriter.println( "<LI>ZUG_BEENDET 0</LI>");
			protocolWriter.println( "<LI>ZUG_BEGINNT 0</LI>");
			protocolWriter.println( "<LI>Spielliste:<PRE>");
			protocolWriter.println( "LISTE 1");
			final TorGame sampleGame = new TorGame( 2, "SpielName", "Passwort", 1000);
			protocolWriter
				.println( sampleGame);
			protocolWriter.println( "</PRE></LI>");
			protocolWriter.println( "<LI>Spieleranmeldung:<PRE>");
				Player	samplePlayer	= new Player( "Spielername", sampleGame);
			samplePlayer.seatNumber = 42;
			protocolWriter
				.println( "SPIELER_ANGEMELDET " + samplePlayer);
			protocolWriter.println( "</PRE></LI>");
			protocolWriter.println( "<LI>Zuschauranmeldung:<PRE>");
			protocolWriter
				.println( "ZUSCHAUER_ANGEMELDET ZuschauerName");
			protocolWriter.println( "</PRE></LI>");
			protocolWriter.println( "</UL>");
			protocolWriter.println( "<BR><BR>");
			protocolWriter.println( "<H3>Server Aufrufe:</H3>");
			protocolWriter.println( "<UL>");
			protocolWriter.println( "<LI>RITTER_SETZEN</LI>");
			protocolWriter.println( "<LI>KOENIG_SETZEN</LI>");
			protocolWriter.println( "<LI>ZUG_ABGEBEN</LI>");
			protocolWriter.println( "</UL>");
			protocolWriter.println( 
				"<H3>Aktionsbest&auml;tigungen:</H3>");
			protocolWriter.println( "<UL>");
			protocolWriter.println( "<LI>NEHME_PUNKT</LI>");
			protocolWriter.println( "<LI>SETZE_RITTER</LI>");
			protocolWriter.println( "<LI>SETZE_BAUSTEIN</LI>");
			protocolWriter.println( "<LI>SETZE_KOENIG</LI>");
			protocolWriter.println( "<LI>ZIEHE_RITTER</LI>");
			protocolWriter.println( "</UL>");
			protocolWriter.close();
			}
		catch( FileNotFoundException exc)
			{

			Main.logger.warn( 
					"Konnte Protokoll nicht schreiben");
			}
		} // writeProtokoll

	public static boolean isRunning()
		{
		return Main.running;
		}

	public static void shutdown()
		{
		// Cleared before the games are ended, so isRunning already reports false while they shut
		// down.
		Main.running = false;
		Enumeration en = Main.games.elements();
		while( en.hasMoreElements())
			{
			TorGame game = (TorGame) en.nextElement();
			game.endEarly();
				Main.logger.info( game
					+ " beendet.");
			}
		try
			{
			System.exit( 0);
			Main.logger.info(
				"Ixmeto Server auf Port "
					+ Main.serverSocket.getLocalPort()
					+ " beendet.");
			} // try
		catch( SecurityException e)
			{
				// Reached only if a security manager forbids System.exit; all games have been
				// ended by then.
				Main.logger.info(
					"Ixmeto Server nicht beendet. SecurityException");
			}
		}

	public void run()
		{
		// Runs the server on a thread of its own; it returns only if the game port cannot be
		// bound.
		Main.startServer();
		}
	} /* Mainclass */
