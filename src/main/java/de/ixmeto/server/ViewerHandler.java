package de.ixmeto.server;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

import org.apache.log4j.Logger;

/*---------------------------------- Verbindung von Zuschauern zum Server----------------------------------*/

public class ViewerHandler implements Runnable {

	public static Logger logger = Logger.getLogger(ViewerHandler.class);

	/**
	 * Das Spiel das beobachtet wird.
	 */
	private Game game;

	/**
	 * Die Verbindung zum Zuschauer.
	 */
	private Socket socket;

	/**
	 * Name des Zuschauers, fuer die Logausgaben.
	 */
	public String viewerName;

	private ProtocolReader messageReader;

	private PrintWriter writer;

	private boolean closed = false;

	private boolean gameOver = false;

	/**
	 * Konstruktor
	 */
	public ViewerHandler(Socket socket, Game game) {
		this.socket = socket;
		this.game = game;
		try {
			this.messageReader = new ProtocolReader(socket);
			this.writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()), true);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Sende eine Zeile an den Zuschauer.
	 */
	public synchronized void sendLine(String line) {
		this.writer.println(line);
	}

	/**
	 * Meldet den Zuschauer vom Spiel ab und schliesst die Verbindung.
	 */
	public void close(boolean gameOver) {
		// close(true), used for ABMELDEN, sends no SPIEL_BEENDET line. close(false) sends it, even
		// when the viewer itself sent SPIEL_BEENDET.
		if (!gameOver) this.writer.println("SPIEL_BEENDET");
		this.gameOver = gameOver;
		this.closed = true;
		this.game.removeSpectator(this);
		try {
			this.socket.close();
		} catch (IOException e) {
			logger.info("Schliesse den Zuschauersocket");
		}
	}

	/**
	 * Sendet Spielfeld und Status an den Zuschauer und verarbeitet danach seine Nachrichten.
	 */
	public void run() {
		// A NullPointerException is taken to mean the game does not exist yet, and an error line
		// is sent instead of the plan.
		try {
			IxmetoServer.logger.info("Sende Spielfeld an: " + this.viewerName);
			this.writer.println(this.game.getPlanText());
		} catch (NullPointerException npe) {
			logger.warn("Spiel noch nicht erzeugt.");
			this.writer.println(ServerConstants.errorMessage1026);
		}

		try {
			IxmetoServer.logger.info("Sende Status an: " + this.viewerName);
			this.writer.println(this.game.getStatus());
		} catch (NullPointerException npe) {
			logger.warn("Spiel noch nicht erzeugt.");
			this.writer.println("STATUS");
		}

		try {
			// The loop ends once the viewer leaves, the game ends or the stream ends, also while
			// game.sleeping is set.
			while (!this.gameOver && !this.closed && (this.socket.getInputStream() != null
					|| this.game.sleeping)) {
				processMessage();
			}
		} catch (IOException ioe) {
			logger.debug("Der Socket ist jetzt ganz weg.");
		}
		// If close() already ran it has deregistered the viewer, so this avoids a second removal.
		if (!this.closed) {
			logger.debug("Habe einen Zuschauer verloren");
			this.game.removeSpectator(this);
		}
		logger.debug("Beende mich.");
	}

	/**
	 * Verstehe einen Protokollbefehl.
	 */
	public void processMessage() throws IOException {
		String command;
		command = this.messageReader.readCommand();
		// No command means the stream has ended. The IOException ends the loop in run.
		if (command == null) throw new IOException("Der Partner ist weg.");
		try {
			// An expect failure is only logged, and the command is still dispatched. Unknown
			// commands are ignored.
			this.messageReader.expect(command);
		} catch (ProtocolException ex) {
			logger.warn(ex.toString());
		}
		if (command.equals("SPIEL_BEENDET")) {
			close(false);
		} else if (command.equals("ABMELDEN")) {
			IxmetoServer.logger.info("Melde mich am Server ab: " + this.viewerName + ".");
			close(true);
		} else if (command.equals("PLAN")) {
			IxmetoServer.logger.info("Sende Spielfeld an: " + this.viewerName + ".");
			try {
				this.writer.println(this.game.getPlanText());
			} catch (NullPointerException npe) {
				logger.warn("Spiel noch nicht erzeugt.");
				this.writer.println(ServerConstants.errorMessage1026);
			}
		} else if (command.equals("STATUS")) {
			IxmetoServer.logger.info("Sende Status an: " + this.viewerName + ".");
			try {
				this.writer.println(this.game.getStatus());
			} catch (NullPointerException npe) {
				logger.warn("Spiel noch nicht erzeugt.");
				this.writer.println("STATUS");
			}
		}
	}

}
