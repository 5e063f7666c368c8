package de.ixmeto.server;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Class handling the connection to one spectator
 */
public class SpectatorHandler implements Runnable {

    public static Logger logger = Logger.getLogger(SpectatorHandler.class);

    private TorGame game;

    private Socket socket;

    public String name;

    private SocketLineReader reader;

    // Stream, der die Befehle fuer den Client enthaelt.
    private PrintWriter out;

    // Steuervariable fuer Ende des Lebens
    private boolean finished = false;

    // Wurde der Spieler explizit abgemeldet?
    private boolean loggedOff = false;

    /*
     * Constructor: Erzeugen des Zuschauers
     */
    public SpectatorHandler(Socket s, TorGame g) {
        super();
        socket = s;
        game = g;
        try {
            reader = new SocketLineReader(socket);
            // Autoflush is on, so every println reaches the spectator at once.
            out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()), true);
        } catch (IOException x) {
            x.printStackTrace();
        }
    }

    /**
     * Synchronized so concurrent callers of send do not interleave their lines.
     */
    public synchronized void send(String command) {
        out.println(command);
    }

    /**
     * With off true the spectator logged off itself, so no SPIEL_BEENDET is sent back.
     */
    public void disconnect(boolean off) {
        if (!off)
            out.println("SPIEL_BEENDET");
        loggedOff = off;
        // finished is set here, so run() does not remove this spectator a second time.
        finished = true;
        game.removeSpectator(this);
        try {
            socket.close();
        } catch (IOException x) {
            logger.info("Schliesse den Zuschauersocket");
        }
    }

    /*
     * Der Run: Es wird in einer Endlosschleife (Abbruch, wenn der Socket
     * Closed() meldet) versucht, Befehle vom Client entgegen zu nehmen.
     */
    public void run() {
        try {
            Main.logger.info("Sende Spielfeld an: " + name);
            // A NullPointerException here means no game exists yet, and error 1026 is sent
            // instead.
            out.println(game.getPlan());
        } catch (NullPointerException x) {
            logger.warn("Spiel noch nicht erzeugt.");
            // Falls noch kein Spiel erzeugt wurde
            out.println(ServerConstants.errorMessage1026);
        }
        try {
            Main.logger.info("Sende Status an: " + name);
            out.println(game.getStatus());
        } catch (NullPointerException x) {
            logger.warn("Spiel noch nicht erzeugt.");
            out.println("STATUS");
        }
        try {
            // The loop ends after logoff or finish, also while game.resting is true.
            while ((!loggedOff) && (!finished) && ((socket.getInputStream() != null) || game.resting)) {
                handleCommand();
            }
        } catch (IOException x) {
            logger.debug("Der Socket ist jetzt ganz weg.");
            // falls getInputStream eine IOException wirft.
        }
        // finished is set only by disconnect, which already removed the spectator, so this covers
        // a lost connection.
        if (!finished) {
            logger.debug("Habe einen Zuschauer verloren");
            game.removeSpectator(this);
        }
        logger.debug("Beende mich.");
        // Thread ist fertig. Wird nun vom Garbage Collector entsorgt.
    }

    /* Methoden fuer die Verarbeitung der einzelnen Befehle */

    public void handleCommand() throws IOException {
        // Null means end of stream or a dead socket. The IOException ends the loop in run.
        String command = reader.peekCommand();
        if (command == null)
            throw new IOException("Der Partner ist weg.");

        try {
            // This consumes the peeked line so the next peek sees the following one; unknown
            // commands are thus skipped.
            reader.expectLine(command);
        } catch (ProtocolException x) {
            logger.warn(x.toString());
        }

        if (command.equals("SPIEL_BEENDET")) {
            // Abmeldung vom Spiel
            disconnect(false);
        } else if (command.equals("ABMELDEN")) {
            Main.logger.info("Melde mich am Server ab: " + name + ".");
            disconnect(true);
        } else if (command.equals("PLAN")) {
            Main.logger.info("Sende Spielfeld an: " + name + ".");
            try {
                out.println(game.getPlan());
            } catch (NullPointerException x) {
                logger.warn("Spiel noch nicht erzeugt.");
                // Spiel existiert noch nicht
                out.println(ServerConstants.errorMessage1026);
            }
        } else if (command.equals("STATUS")) {
            Main.logger.info("Sende Status an: " + name + ".");
            try {
                out.println(game.getStatus());
            } catch (NullPointerException x) {
                logger.warn("Spiel noch nicht erzeugt.");
                // Spiel existiert noch nicht
                out.println("STATUS");
            }
        }

    }
}
