/*
 * Runs the game server: startServer binds the player port and, if it can, a control port served by
 * a ConnectionListener thread. It then loops, accepting players and giving each socket its own
 * ClientHandler thread. Before each accept it makes sure a standing game under the key
 * "ixmetoImmerSpiel" exists and is not finished. Games live in the shared static table and are
 * looked up by name through getGame. shutdown clears the loop flag, aborts every game in the table
 * and exits the process.
 */
package de.ixmeto.server;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.log4j.Logger;

public class IxmetoServer implements Runnable {

	private static ServerSocket serverSocket;

	private static ServerSocket controlSocket;

	public static int serverPort = 14195;

	public static int controlPort = 14196;

	public static String serverHost = "gameserver.example";

	public static int defaultPort = 14194;

	private static boolean logging = false;

	private static PrintWriter logWriter;

	protected static boolean initialized = false;

	private static boolean running = true;

	/**
	 * Liste aller moeglichen Spiele 
	 */
	static Hashtable games = new Hashtable();
	

	public static Game getGame(String name) {
		return (Game) games.get(name);
	}
	
	
	// liefert ein spiel zurueck

	public static boolean hasFreeSlots() {
		// True unless the table holds exactly 100 games.
		return (games.size() != 100);
	}


	public static void writeLog(String msg) {
		// Messages are dropped while logging is off, so logWriter is only touched when logging is
		// on.
		if (!logging) return;
		logWriter.println(msg);
	}

	
	//---------------------------------------------------------
	//---------------  Start des Servers  ---------------------
	//---------------------------------------------------------

	public static void startServer() {
		
		try {
			serverSocket = new ServerSocket(serverPort); // Erzeugt neuen socket
		} catch (IOException e) {
			logger.info("Serverport (" + serverPort + ") bereits belegt.");
			logger.info("pruefen sie, ob bereits ein Server laeuft\n "
					+ "oder ein anderes Programm diesen Port verwendet" ); 
			// Without the player port nothing else starts: no control listener, no standing game
			// and no accept loop.
			return;
		}
		logger.info("Ixmeto Server auf Port " + serverSocket.getLocalPort() + " gestartet");
		
		try {
			controlSocket = new ServerSocket(controlPort);
			//Erzeuge ControlSocket
			ConnectionListener listener = new ConnectionListener(controlSocket); 
			// Erzeuge neuen Listener, der auf diesem ControlSocket laeuft
			Thread connectionHandler = new Thread(listener);
			connectionHandler.setName("ControlHandler");
			connectionHandler.start(); // Thread starten
			logger.info("Steuerungssocket auf Port " + controlSocket.getLocalPort()
					+ " gestartet");
		} catch (IOException e) {
			// A busy control port is not fatal, and the server goes on serving players without a
			// control listener.
			logger.info("Controlport (" + controlPort
					+ ") bereits belegt.");
			logger.info("pruefen sie, ob bereits ein Server laeuft\n "
					+ "oder ein anderes Programm diesen Port verwendet" );
			logger.info("Kein Steuerungssocket gestartet");
		}
		
	
		// Each pass first replaces a missing or finished standing game with a new one under the
		// same key, then blocks on accept.
		while (running) {
			// Wenn kein Spiel da ist dann Spiel erzeugen
			if (!games.containsKey("ixmetoImmerSpiel")
					|| ((Game) games.get("ixmetoImmerSpiel")).finished) {
				Game game = new Game(2, "ixmetoImmerSpiel", "test", 4000);
				games.put(game.name, game);
			}

			Socket socket = null;
			try {
				socket = serverSocket.accept(); // Wartet auf connect vom Client
				logger.info("Verbindung angenommen auf " + socket);

			} catch (IOException e) {
				logger.fatal("Cannot accept Socket, dying.");
				// Any accept failure ends the whole process with exit status -27.
				System.exit(-27);
			}
			// Each client runs on its own thread, so the loop goes back to accept at once.
			ClientHandler clientHandler = new ClientHandler(socket);
			Thread thread = new Thread(clientHandler);
			thread.setName("MessageHandler_Main");
			thread.start(); // ClientHandler verarbeitet die folgenden Nachrichten
		}
	}

	
	public static boolean isRunning() {
		return running;
	}
	
	
	public static void shutdown() {
		// The flag stops the accept loop, and every game in the table is then aborted before the
		// process exits with status 0.
		running = false;
		Enumeration e = games.elements();
		while (e.hasMoreElements()) {
			Game game = (Game) e.nextElement();
			game.abort();
			logger.info(game+" beendet.");
		}
		logger.info("Ixmeto Server auf Port " + serverSocket.getLocalPort()
				+ " beendet.");

		System.exit(0);
	}
	
	public void run() {
		startServer();
	}

	/**
	 * Shared logger, also used by other handler classes through this static field.
	 */
	public static Logger logger = Logger.getLogger(IxmetoServer.class);

}
