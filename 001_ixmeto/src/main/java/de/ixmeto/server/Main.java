package de.ixmeto.server;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * This is the Main class of the IxmeTo-Server programm.
 * 
 * 
 */
public class Main implements Runnable {

	private static ServerSocket socket;

	private static ServerSocket controlSocket;

	public static int PORT = 14195;

	public static int CONTROL_PORT = 14196;

	public static String METASERVER = "metaserver.example";

	public static int METAPORT = 14194;

	private static boolean MetaConnection = false;

	private static PrintWriter toMeta;

	protected static boolean turnierModus = false;

	private static boolean serverLaeuft = true;

	static Hashtable spiele = new Hashtable();

	public static Logger logger = Logger.getLogger(Main.class);


	/**
	 * getSpiel returns the game with that specific name
	 * 
	 * @param name
	 *            the name of the game
	 * @return the game
	 */
	public static Spiel getSpiel(String name) {
		return (Spiel) spiele.get(name);
	}

	/**
	 * a method to find out if there are too many games already and no more shall be created
	 * 
	 * @return true if it is allowed to create a new game
	 */
	public static boolean permitToCreateGame() {
		// Caps the game table at 100 entries.
		if (spiele.size() == 100)
		    return false;
		else
		    return true;
	}

	/**
	 * sends information about the game to a metaserver
	 * 
	 * @param info
	 *            the metainformation
	 */
	public static void sendMetaInfo(String info) {
		// Does nothing unless a metaserver connection is open.
		if (!MetaConnection)
			return;
		toMeta.println(info);
	}

	/**
	 * the method to start the server
	 * 
	 * 
	 */
	public static void startServer() {

		try {
			socket = new ServerSocket(PORT);
		} catch (IOException ioe) {
			logger.info("Serverport (" + PORT
					+ ") bereits belegt.");
			logger
					.info("pruefen sie, ob bereits ein Server laeuft\n oder ein anderes Programm diesen Port verwendet");
			return;
		}
		logger.info("Ixmeto Server auf Port " + socket.getLocalPort()
				+ " gestartet");
		//  Starte Controlsocket 
		try {
			// The control socket is optional: if its port is taken, only that is logged and the
			// game port still serves.
			controlSocket = new ServerSocket(CONTROL_PORT);
			ControlHandler ch = new ControlHandler(controlSocket);
			Thread cht = new Thread(ch);
			cht.setName("ControlHandler");
			cht.start();		
		} catch (IOException ioe) {
			logger.info("Controlport (" + CONTROL_PORT
					+ ") bereits belegt.");
			logger
					.info("pruefen sie, ob bereits ein Server laeuft\n oder ein anderes Programm diesen Port verwendet");
			logger.info("Kein Steuerungssocket gestartet");			
		}

		if (controlSocket != null)
			logger.info("Steuerungssocket auf Port " + controlSocket.getLocalPort() + " gestartet");

		
		// serverLaeuft is checked only between accepts. stopServer ends the process rather than
		// waiting for this loop.
		while (serverLaeuft) {
			// Keeps a game named ixmetoImmerSpiel open. It is recreated before each accept once it
			// is missing or finished.
			if (!spiele.containsKey("ixmetoImmerSpiel")
					|| ((Spiel) spiele.get("ixmetoImmerSpiel")).isBeendet()) {
				Spiel spiel = new Spiel(2, "ixmetoImmerSpiel", "test", 4000);
				spiele.put(spiel.getName(), spiel);
			}

			Socket spielerSocket = null;
			try {
				// Each player connection gets its own MessageHandler thread.
				spielerSocket = socket.accept();
				logger.info("Verbindung angenommen auf " + spielerSocket);
			} catch (IOException e) {
				logger.fatal("Cannot accept Socket, dying.");
				// Exits with code -27 on a failed accept, the same code ControlHandler uses.
				System.exit(-27);
			}
			MessageHandler mh = new MessageHandler(spielerSocket);
			Thread t = new Thread(mh);
			t.setName("MessageHandler_Main");
			t.start();
		}
	}

	public static boolean isServerRunning() {
		return serverLaeuft;
	}


	public static void stopServer() {
		// TODO Was, wenn noch Spiele gesplielt werden? Bestaetigung erfragen?
		
		serverLaeuft = false;
		
		// Every game is ended before the process exits.
		Enumeration spielliste = spiele.elements();
		while (spielliste.hasMoreElements()) {
			Spiel spiel = (Spiel) spielliste.nextElement();
			spiel.beendeSpiel();
			logger.info(spiel + " beendet.");
		}
		
		// If a security manager refuses the exit, the SecurityException is logged and the method
		// returns with serverLaeuft false.
		try {
			System.exit(0);
			logger.info("Ixmeto Server auf Port " + socket.getLocalPort()
					+ " beendet.");
		}
		catch (SecurityException se) {
			logger.info("Ixmeto Server nicht beendet. SecurityException");
		}		
	}

	public void run() {
		startServer();
	}
}
