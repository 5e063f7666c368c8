package de.ixmeto.server;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Zuschaueritem
 * 
 */
public class Zuschauer implements Runnable {

    /** Logger von log4j. */
    public static Logger logger = Logger
            .getLogger(Zuschauer.class);

    /** Zugehöriges Spiel. */
    private Spiel spiel;

    /** Socket for connect. */
    private Socket socket;

    /** Name des Zuschauers. */
    private String name;

    /** Eingabestream-Parser. */
    private Parser input;

    /** Ausgabestream. */
    private PrintWriter output;

    /** Ob das Spiel beendet ist. */
    private boolean spielEnde = false;

    /**
     * Set when the spectator asked to leave with ABMELDEN.
     */
    private boolean ichWillRausAusDemSpiel = false;

    /**
     * Konstruktor.
     * 
     * @param s
     *            socket
     * @param spiel
     *            Spiel
     */
    public Zuschauer(Socket s, Spiel spiel) {
        this.socket = s;
        this.spiel = spiel;
        try {
            input = new Parser(s);
            // Autoflush is on, so every println reaches the socket at once.
            output = new PrintWriter(new OutputStreamWriter(s.getOutputStream()), true);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Liefert den Namen des Zuschauers zurück.
     * 
     * @return the Name
     */
    public String getName() {
        return this.name;
    }

    /**
     * Setzt den Namen des Zuschauers.
     * @param string der Name
     */
    public void setName(String string) {
        this.name = string;
    }

    /**
     * Sende etwas an den Zuschauer.
     * 
     * @param s
     *            : String for Sending
     */
    public synchronized void send(String s) {
        // Synchronized so that lines sent from other threads do not interleave.
        this.output.println(s);
    }

    /**
     * Beende das Spiel für ihn und lasse ihn aufräumen.
     * 
     */
    public void beendeSpiel(boolean aufEigenenWunsch) {
        // SPIEL_BEENDET goes to the spectator only when it did not ask to leave itself.
        if (!aufEigenenWunsch) {
            output.println("SPIEL_BEENDET");
        }
        this.ichWillRausAusDemSpiel = aufEigenenWunsch;
        this.spielEnde = true;
        // The spectator is removed from the game before its socket is closed.
        this.spiel.entferneZuschauer(this);
        try {
            this.socket.close();
        } catch (IOException e) {
            logger.info("Schliesse den Zuschauersocket");
        }
    }


    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Runnable#run()
     */
    public void run() {

        // Sobald ein Zuschauer verbunden ist, soll der Status und das Feld
        // gesendet werden
        try {
            Main.logger
                    .info("Sende Spielfeld an: " + this.name);
            // A NullPointerException means the game or its plan does not exist yet.
            output.println(spiel.getSpielplan());
        } catch (NullPointerException e) {
            logger.warn("Spiel noch nicht erzeugt.");
            output.println(Konstanten.FEHLER_SPIEL_LAEUFT_NICHT);
        }
        try {
            Main.logger.info("Sende Status an: " + this.name);
            output.println(spiel.getStatus());
        } catch (NullPointerException e) {
            logger.warn("Spiel noch nicht erzeugt.");
            // A bare "STATUS" is sent as an empty status.
            output.println("STATUS");
        }

                try {
                    // The loop ends once the spectator leaves or the game ends, also while the
                    // game sleeps. getInputStream throws IOException once the socket is closed,
                    // and that ends the loop too.
                    while (!ichWillRausAusDemSpiel
                            && !spielEnde
                            && (socket.getInputStream() != null
                            || spiel.schlaeft())) {
                        bearbeiteNachrichten();
                    }
                } catch (IOException e) {
                    logger.debug("Der Socket ist jetzt ganz weg.");
                }

        // beendeSpiel already removed the spectator, so removal only happens here after a lost
        // connection.
        if (!spielEnde) {
            logger.debug("Habe einen Zuschauer verloren");
            spiel.entferneZuschauer(this);
        }
        logger.debug("Beende mich.");
    }

    public void bearbeiteNachrichten() throws IOException {
        String nextMessage = input.getMessage();
        // A null message means the stream has ended. The IOException ends the loop in run.
        if (nextMessage  == null) throw new IOException("Der Partner ist weg.");
        try {
            // A rejected message is only logged, and its command is still handled below.
            input.acceptMessage(nextMessage);
        } catch (WrongDataException e) {
            logger.warn(e.toString());
        }
        
        if (nextMessage.equals("SPIEL_BEENDET")) {
            beendeSpiel(false);
        } else if (nextMessage.equals("ABMELDEN")) {
            Main.logger.info("Melde mich am Server ab: "
                    + this.name + ".");
            beendeSpiel(true);
        } else if (nextMessage.equals("PLAN")) {
            Main.logger.info("Sende Spielfeld an: "
                    + this.name + ".");
            try {
                output.println(spiel.getSpielplan());
            } catch (NullPointerException e) {
                logger.warn("Spiel noch nicht erzeugt.");
                output.println(Konstanten.FEHLER_SPIEL_LAEUFT_NICHT);
            }
        } else if (nextMessage.equals("STATUS")) {
            Main.logger.info("Sende Status an: "
                    + this.name + ".");
            try {
                output.println(spiel.getStatus());
            } catch (NullPointerException e) {
                logger.warn("Spiel noch nicht erzeugt.");
                output.println("STATUS");
            }
        }
    }
}
