package de.ixmeto.server;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Vertritt einen Spieler
 */
public class Player implements Runnable {

    public static Logger logger = Logger.getLogger(Player.class);

    private TorGame game; // Das Spiel für das der Spieler spielt

    private Socket socket; // Die Verbindung zu Spieler

    public String name;

    public int seatNumber;

    public int buildingBlocks = 0; // Anzahl der ungesetzten Bausteinen

    public int points; // Anzahl der Siegpunkte

    private int carriedOver = 0; // Anzahl der Bausteine die in der vorigen Runde nicht gesetzt wurden

    private int knights = 5; // Noch zu setzende Ritter

    private Vector cards = new Vector(); // Liste der Karten

    private Thread timeoutThread; // Timeoutthread

    private SocketLineReader reader; // Für Nachrichten vom Spieler

    private PrintWriter writer;

    /**
     * -1 marks an empty slot; the two slots limit draws to two per turn.
     */
    private int[] drawnCards = { -1, -1 }; // Die vom Spieler gezogenen Karten

    private MoveValidator actionHandler; // Für korrekte Aktionsabwicklung im Plan

    private int actionPoints; // Die Aktionspunkte des Spielers

    private boolean gameOver = false; // Die Kommunikation abschließen

    private boolean awaitingKnight = false; // Sagt ob der Spieler gerade auf einen Knappen wartet.

    private boolean awaitingKing = false; // Sagt ob der Spieler gerade auf den König wartet.

    /**
     * Allows one card per turn; reset in playTurn and set by removeCard.
     */
    private boolean cardUsed;

    private boolean knightPlaced;

    private boolean kingPlaced;

    private boolean turnEnded;

    public boolean disconnected = false;

    private boolean quit = false;

    public int color;

    /**
     * Der Konstruktor für echte Spieler
     * 
     * @param client Die Verbindung zum Spieler
     * @param game Das TorGame für das der Spieler spielt
     */
    public Player(Socket client, TorGame game) {
        socket = client;
        this.game = game;
        name = "Unbekannt";

        actionHandler = new MoveValidator(this.game.plan);

        seatNumber = -1;

        points = 0;

        // If the streams cannot be opened, reader and writer stay null.
        try {
            reader = new SocketLineReader(socket);
            // Autoflush is on, so each println goes out at once.
            writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()), true);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Der Konstruktor für Bots
     * 
     * @param name Der Name des Bots
     * @param game Das TorGame für das der Player spielt
     */
    protected Player(String name, TorGame game) {
        this.name = name;
        seatNumber = -1;

        this.game = game;

        actionHandler = new MoveValidator(game.plan);

        points = 0;
    }

    /**
     * @return Ob der Spielzug beendet wurde
     */
    public synchronized boolean getTurnEnded() {
        return turnEnded;
    }

    /**
     * @param b Setze ob der Spielzug beendet wurde.
     */
    public synchronized void setTurnEnded(boolean b) {
        turnEnded = b;
    }

    /**
     * Setzt zurück, dass eine Karte in dieser Runde verwendet worden ist.
     */
    private void clearCardUsed() {
        cardUsed = false;
    }

    /**
     * Weist dem Spieler für seinen nächsten Zug Resourcen (Bausteine) zu
     */
    private void allocateResources() {
        int round = game.round;
        int phase = game.phase;
        int playerCount = game.playerCount;

        // Player counts other than 2, 3 or 4 keep these defaults: no carry-over and 2 blocks per
        // turn.
        int maxCarryOverBlocks = 0;
        int blocks = 2;

        switch (playerCount) {
            case 4:
                // In der ersten und zweiten Phase konnen bis zu 3 Bausteinen aufgehoben werden
                maxCarryOverBlocks = 3;
                // In der dritten und vierten Phase nur bis zu 2
                if (phase > 1) {
                    maxCarryOverBlocks = 2;
                }
                // In allen Phasen werden 2 Bausteine ausgeteilt
                blocks = 2;
                break;
            case 3:
                // In der ersten und zweiten Phase konnen bis zu 2 Bausteinen aufgehoben werden
                maxCarryOverBlocks = 2;
                // In der dritten und vierten Phase nur bis zu 1
                if (phase > 1) {
                    maxCarryOverBlocks = 1;
                }
                // In der ersten und zweiten Runde werden 3 Bausteine ausgeteilt
                blocks = 3;
                // In der dritten und vierten Runde 2
                if (round > 2) {
                    blocks = 2;
                }
                break;
            case 2:
                // Bei zwei Spielern werden keine Bausteine aufgehoben...
                maxCarryOverBlocks = 0;
                // ... und es werden in allen Phasen 3 Bausteine ausgeteilt
                blocks = 3;
                break;
        }

        // Bestimme die Menge an Bausteinen die aufgehoben werden konnen
        if (round == 1) {
            // In the first round nothing is carried over, and unplaced blocks are dropped.
            carriedOver = 0;
        } else {
            // Unplaced blocks from the last turn are added to the carry-over pool before
            // buildingBlocks is overwritten below, so this step must stay ahead of that
            // assignment. At most 3 blocks are handed out, and anything above 3 stays in
            // carriedOver. Example with 4 players in phase 1: carriedOver 1 plus 2 unplaced blocks
            // gives min(3, 3) = 3. Then buildingBlocks = min(3, 2 + 3) = 3 and carriedOver = 3 -
            // (3 - 2) = 2.
            carriedOver = Math.min(maxCarryOverBlocks, carriedOver + buildingBlocks);
        }
        // Berechne Anzahl der verfugbaren Bausteine ...
        buildingBlocks = Math.min(3, blocks + carriedOver);
        // ... und die Menge an aufgehobenen Bausteinen
        carriedOver = carriedOver - (buildingBlocks - blocks);

        logger.debug(new StringBuffer().append("(").append(name).append(") Phase: ").append(phase).append(" Runde: ").append(round).append(" Spieleranzahl: ")
                .append(playerCount).append(" Aufgehoben: ").append(carriedOver).append(" Vergebene: ").append(buildingBlocks).toString());
    }

    /**
     * Erhöht die Punkte des Spielers und überspringt dabei bereits vergebene Punktzahlen.
     */
    public void addPoints(int pointsToAdd) {
        // Zero and negative amounts leave the score unchanged. If another player already holds the
        // new value, the score moves up to the next free one. Example: 4 + 1 with others on 5 and
        // 6 ends on 7.
        if (pointsToAdd > 0) {
            // Trage die Nummer des erreichten Punktes ein
            points += pointsToAdd;

            // Gucke ob der Punkt schon vergeben ist
            while (isPointsTaken(points)) {
                // Man muss andernfalls weiter nach einem freien Punkt suchen
                points++;
            }
        }
    }

    /**
     * Testet ob die Punkte \emph{value} schon vergeben ist.
     * 
     * @param value Die Punktzahl die geprueft werden soll.
     * @return {@code true} falls die Punkte vergeben sind, sonst {@code false}.
     */
    public boolean isPointsTaken(int value) {
        Player[] players = game.players;
        for (int i = 0; i < players.length; i++) {
            // This player's own score never counts as taken, so the search cannot block on itself.
            if (players[i].points == value && !players[i].equals(this)) {
                logger.debug("Spieler punktemaessig uebersprungen");
                return true;
            }
        }

        return false;
    }

    /**
     * Lässt Player den ersten Ritter setzen und schreibt den Zug nach.
     */
    public void waitForFirstKnight() {
        knightPlaced = false;
        awaitingKnight = true;

        if (!disconnected) {
            // Erzeuge einen neuen Timeout Thread
            timeoutThread = new Thread(new TimeoutTask(game.timeout));
            synchronized (timeoutThread) {
                timeoutThread.setName(new StringBuffer().append("Timeout_").append(name).toString());
                timeoutThread.start();
            }

            // Sende Aufforderung an Spieler
            send("RITTER_SETZEN");

            // The wait is on the timer thread itself. A terminating Thread calls notifyAll on its
            // own object, so the wait ends either when placeFirstKnight notifies or when the timer
            // finishes. An interrupt or spurious wake-up just rechecks the condition.
            synchronized (timeoutThread) {
            while (!knightPlaced && timeoutThread.isAlive()) {
                try {
                    timeoutThread.wait();
                } catch (InterruptedException ignore) {
                }
            }
            }

            // Beende den Timeout Thread wenn er noch laeft
            if (timeoutThread.isAlive()) {
                synchronized (timeoutThread) {
                    timeoutThread.interrupt();
                }
            }
        } else {
            sendNotPlaying();
        }

        // A disconnected player also ends up here, without any timer. The server places the knight
        // on a free position and broadcasts the same AKTION message a client move would have
        // caused. If that placement fails, the whole JVM stops.
        if (!knightPlaced) {
            // Setzt Ritter selbst
            Position pos = game.plan.randomFreeCell();
            logger.warn(new StringBuffer().append(ServerConstants.colors[color]).append("(").append(name).append(")").append(" hat seinen ersten Ritter nicht gesetzt!")
                    .append(" Setze den Ritter selbst auf").append(pos.toString()).toString());
            try {
                actionHandler.placePiece(pos.col, pos.row, color);
            } catch (GameException e) {
                logger.fatal("Konnte ersten Ritter nicht automatisch einsetzen, beende Server", e);
                System.exit(1);
            }

            // Sende Fehlernachricht an Spieler
            send(new StringBuffer().append("ERROR ").append(ServerConstants.errorMessage1021).append(" ").append("RITTER_SETZEN").toString());

            // Erzeuge fake Nachricht an alle Spieler
            game.broadcast(new StringBuffer().append("AKTION SETZE_RITTER_ERSTESMAL\nFARBE ").append(color).append("\n").append("X ").append(pos.col).append("\n")
                    .append("Y ").append(pos.row).toString());
        }

        awaitingKnight = false;
    }

    /**
     * Lässt Player den König setzen; bei Timeout wird der König selbst gesetzt.
     */
    public void waitForKing() {
        kingPlaced = false;
        awaitingKing = true;

        if (!disconnected) {
            // Erzeuge einen neuen Timeout Thread
            timeoutThread = new Thread(new TimeoutTask(game.timeout));
            synchronized (timeoutThread) {
                timeoutThread.setName(new StringBuffer().append(name).append("Timeout").toString());
                timeoutThread.start();
            }

            // Sende Aufforderung an Spieler
            send("KOENIG_SETZEN");

            synchronized (timeoutThread) {
            while (!kingPlaced && timeoutThread.isAlive()) {
                try {
                    timeoutThread.wait();
                } catch (InterruptedException ignore) {
                }
            }
            }

            // Beende den Timeout Thread wenn er noch laeft
            if (timeoutThread.isAlive()) {
                synchronized (timeoutThread) {
                    timeoutThread.interrupt();
                }
            }
        } else {
            sendNotPlaying();
        }

        // Same fallback as for the first knight, but takeBack puts the king on a free position.
        if (!kingPlaced) {
            // Setze Koenig selbst.
            Position pos = game.plan.randomFreeCell();
            logger
                    .warn(new StringBuffer().append(ServerConstants.colors[color]).append("(").append(name).append(")").append(" hat Koenig nicht gesetzt! Setze ihn selbst auf")
                            .append(pos.toString()).toString());
            try {
                actionHandler.takeBack(pos.col, pos.row);
            } catch (GameException e) {
                logger.fatal(new StringBuffer().append(e.toString()).append(" DARF NICHT PASSIEREN!, Beende Server.").toString());
                System.exit(1);
            }

            // Sende Fehlernachricht an Spieler
            send(new StringBuffer().append("ERROR ").append(ServerConstants.errorMessage1021).append(" ").append("KOENIG_SETZEN").toString());

            // Erzeuge fake Nachricht an alle Spieler
            game.broadcast(new StringBuffer().append("AKTION SETZE_KOENIG\nFARBE ").append(color).append("\n").append("X ").append(pos.col).append("\n").append("Y ")
                    .append(pos.row).toString());
        }

        awaitingKing = false;
    }

    /**
     * Lässt Player den König setzen; bei Timeout bleibt der König stehen.
     */
    public void waitForKingPlacement() {
        kingPlaced = false;
        awaitingKing = true;

        // Sende Aufforderung an Spieler
        send("KOENIG_SETZEN");

        // The request is sent before the disconnected check, so a disconnected player still
        // receives KOENIG_SETZEN here.
        if (!disconnected) {
            // Erzeuge einen neuen Timeout Thread
            timeoutThread = new Thread(new TimeoutTask(game.timeout));
            synchronized (timeoutThread) {
                timeoutThread.setName(new StringBuffer().append(name).append("Timeout").toString());
                timeoutThread.start();
            }

            synchronized (timeoutThread) {
            while (!kingPlaced && timeoutThread.isAlive()) {
                try {
                    timeoutThread.wait();
                } catch (InterruptedException ignore) {
                }
            }
            }

            // Beende den Timeout Thread wenn er noch laeft
            if (timeoutThread.isAlive()) {
                synchronized (timeoutThread) {
                    timeoutThread.interrupt();
                }
            }
        } else {
            sendNotPlaying();
        }

        // Unlike waitForKing, a missed placement leaves the king where it is, and its current
        // position is broadcast as if it had been set. The fallback also runs when kingPlaced is
        // true but this player is no longer the active one.
        if (!kingPlaced || !game.getActivePlayer().equals(this)) {
            // Lasse Koenig stehen
            Position pos = game.plan.findEmptyCell();
            logger.warn(new StringBuffer().append(ServerConstants.colors[color]).append("(").append(name).append(")").append(" hat Koenig nicht gesetzt! Koenig bleibt stehen.")
                    .toString());

            // Sende Fehlernachricht an Spieler
            send(new StringBuffer().append("ERROR ").append(ServerConstants.errorMessage1021).append(" ").append("KOENIG_SETZEN").toString());

            // Erzeuge fake Nachricht an alle Spieler
            game.broadcast(new StringBuffer().append("AKTION SETZE_KOENIG\nFARBE ").append(color).append("\n").append("X ").append(pos.col).append("\n").append("Y ")
                    .append(pos.row).toString());
        }

        awaitingKing = false;
    }

    /**
     * Führt einen Spielzug des Spielers durch und wartet auf dessen Ende oder den Timeout.
     */
    public void playTurn() {
        // Action points, blocks, the turn flag and the card flag are reset before ZUG_BEGINNT goes
        // out. Messages that arrive right after the announcement therefore see this turn's state.
        // Each turn starts with 5 action points.
        actionPoints = 5;
        allocateResources();
        setTurnEnded(false);
        clearCardUsed();

        game.broadcast(new StringBuffer().append("ZUG_BEGINNT ").append(color).toString());
        send("ZUG_ABGEBEN");

        if (!disconnected) {
            // Erzeuge einen neuen Timeout Thread
            timeoutThread = new Thread(new TimeoutTask(game.timeout));
            synchronized (timeoutThread) {
                timeoutThread.setName(new StringBuffer().append(name).append("Timeout").toString());
                timeoutThread.start();
            }

            synchronized (timeoutThread) {
            while (!getTurnEnded() && timeoutThread.isAlive()) {
                try {
                    timeoutThread.wait();
                } catch (InterruptedException ignore) {
                }
            }
            }

            if (timeoutThread.isAlive()) {
                synchronized (timeoutThread) {
                    timeoutThread.interrupt();
                }
            }

            // A turn only counts as finished if ZUGENDE arrived while this player was still
            // active. Otherwise error 1021 is sent, and cards drawn this turn go back into the
            // hand.
            if (!(getTurnEnded() && game.getActivePlayer().equals(this))) {
                logger.warn("Timeout abgelaufen.");
                send(new StringBuffer().append("ERROR ").append(ServerConstants.errorMessage1021).toString());
                returnDrawnCards();
            }
        } else {
            sendNotPlaying();
        }

        // With zero points left, point-costing actions that arrive after the turn fail in
        // requireActions.
        actionPoints = 0;
        game.broadcast(new StringBuffer().append("ZUG_BEENDET ").append(color).toString());

        logger.debug(game.plan);
    }

    /**
     * Erzeuge eine fake Nachricht
     */
    private void sendNotPlaying() {
        game.broadcast(new StringBuffer().append("NACHRICHT ").append(color).append(" Ich spiele nicht mehr mit.").toString());
    }

    /**
     * Schickt eine Nachricht an den Client.
     * 
     * @param message Die Nachricht die gesendet werden soll
     */
    public synchronized void send(String message) {
        // Synchronized because both handleMessage, running in run, and playTurn and the wait
        // methods write through the same writer.
        writer.println(message);
    }

    /**
     * quit means the client logged out, so SPIEL_BEENDET is not sent to it. Either flag ends the
     * loop in run unless game.resting is set.
     */
    public void endGame(boolean quit) {
        gameOver = true;
        this.quit = quit;
        if (!quit) {
            send("SPIEL_BEENDET");
        }
    }

    public void closeSocket() {
        try {
            socket.close();
        } catch (IOException ignored) {
            logger.info("Schlie&szlig;e den Spielersocket");
        }
    }

    /**
     * Verarbeite und beantworte eine Nachricht eines Spielers an den Server. Wenn der Spieler am Zug ist, wird die
     * Aktion auf dem Spielplan durchgeführt. Der Thread blockiert, bis eine Nachricht vom Spieler ankommt.
     * 
     * @throws IOException Wenn der Spieler die Verbindung schliesst
     */
    public void handleMessage() throws IOException {
        try {
            // Every branch follows the peek with expectLine or expectValue for the same command. A
            // new branch must consume its lines the same way.
            String command = reader.peekCommand();

            // A null command means the stream has ended. The IOException ends the loop in run.
            if (command == null) {
                throw new IOException("Der Partner ist weg.");
            }

            if (command.equals("ABMELDEN")) {
                reader.expectLine("ABMELDEN");
                endGame(true);
                closeSocket();
            } else if (command.equals("PING")) {
                reader.expectLine("PING");
                send("PONG");
            } else if (command.equals("NACHRICHT")) {
                // Lies die Nachricht
                String message = reader.expectValue("NACHRICHT");
                // Broadcaste die Nachricht an alle Spieler
                game.broadcast(formatMessage(message));
                Main.logger.info(new StringBuffer().append("Nachricht an alle: ").append(formatMessage(message)).toString());
            } else if (command.equals("ZUG")) {
                // Wenn der Spieler nicht am Zug ist
                if (game.getActivePlayer() == null || !game.getActivePlayer().equals(this)) {
                    Main.logger.warn("Ist nicht am Zug");
                    send(new StringBuffer().append("ERROR ").append(ServerConstants.errorMessage1016).toString());
                    // Schlucke die Aktion und brich ab
                    reader.expectLine("ZUG");
                    return;
                }

                reader.expectLine("ZUG");
                Main.logger.info("Spielzug gestartet");
            } else if (command.equals("PLAN")) {
                Main.logger.info(new StringBuffer().append("Sende Spielfeld an: ").append(name).append(".").toString());
                reader.expectLine(command);

                // Sende Spielplan zum Spieler
                send(game.getPlan());
            } else if (command.equals("STATUS")) {
                reader.expectLine(command);
                Main.logger.info(new StringBuffer().append("Sende Status an: ").append(name).append(".").toString());
                send(game.getStatus());
            } else // Spieler hat seinen Spielzug ausgefuehrt
            if (command.equals("ZUGENDE")) {
                // Wenn der Spieler nicht am Zug ist
                if (game.getActivePlayer() == null || !game.getActivePlayer().equals(this)) {
                    Main.logger.warn("Ist nicht am Zug");
                    send(new StringBuffer().append("ERROR ").append(ServerConstants.errorMessage1016).toString());
                    // Schlucke die Aktion und brich ab
                    reader.expectLine(command);
                    return;
                }

                // Gebe nicht genutzte Karten zurueck
                returnDrawnCards();
                reader.expectLine("ZUGENDE");
                Main.logger.info("Spielzugende");

                // Beende den Zug
                setTurnEnded(true);
                // The interrupt cuts playTurn's wait short; playTurn rechecks getTurnEnded after
                // every wake-up.
                synchronized (timeoutThread) {
                    timeoutThread.interrupt();
                }
            } else // Spieler will etwas tun
            if (command.equals("AKTION")) {
                // Wenn der Spieler nicht am Zug ist
                if (game.getActivePlayer() == null || !game.getActivePlayer().equals(this)) {
                    Main.logger.warn("Ist nicht am Zug");
                    send(new StringBuffer().append("ERROR ").append(ServerConstants.errorMessage1016).toString());
                    // Schlucke die Aktion und brich ab
                    reader.expectLine(command);
                    return;
                }

                Main.logger.info(new StringBuffer().append("Am Zug ist ").append(name).toString());
                String action = reader.expectValue("AKTION");

                try {
                    performAction(action);
                } catch (GameException e) {
                    logger.warn("Illegaler Zug", e);
                    send(new StringBuffer().append("ERROR ").append(ServerConstants.errorMessage1003).toString());
                } catch (CommandException e) {
                    logger.warn("Nicht genuegend Aktionspunkte");
                    send(new StringBuffer().append("ERROR ").append(ServerConstants.errorMessage1000).toString());
                } catch (MessageException e) {
                    logger.warn(e.getMessage());
                    send(new StringBuffer().append("ERROR ").append(e.getMessage()).toString());
                } catch (RuleViolationException e) {
                    logger.warn("Keine Ritter mehr uebrig.");
                    send(new StringBuffer().append("ERROR ").append(ServerConstants.errorMessage1025).toString());
                } catch (TimeoutException e) {
                    logger.warn("Nicht genuegend Burgelemente vorhanden");
                    send(new StringBuffer().append("ERROR ").append(ServerConstants.errorMessage1002).toString());
                }
            } else {
                // Spieler schickt ungueltige Nachricht
                send(new StringBuffer().append("ERROR ").append(ServerConstants.errorMessage1022).append(" \"").append(command).append("\"").toString());
                Main.logger.warn(new StringBuffer().append("Ungueltige Nachricht empfangen: ").append(command).toString());

                // Schlucke die ungueltige Nachricht und mache weiter
                reader.expectLine(command);
            }
        } catch (ProtocolException e) {
            // Protocol errors are only logged, and the loop in run goes on with the next message.
            Main.logger.warn("Fehler in Aktion", e);
        }
    }

    /**
     * True, falls die Karte ausgespielt werden kann
     * 
     * @param card Die Nummer der Karte
     * @return True, falls die Karte ausgespielt werden kann
     */
    private boolean hasCard(int card) {
        return cards.contains(new Integer(card));
    }

    /**
     * Entferne Karte
     */
    private void removeCard(int card) {
        // cardUsed is set even when the number is not in the hand. Of duplicate entries, only the
        // first is removed.
        cardUsed = true;
        for (int i = 0; i < cards.size(); i++) {
            Integer c = (Integer) cards.elementAt(i);
            if (c.intValue() == card) {
                cards.remove(c);
                return;
            }
        }
    }

    /**
     * Moves this turn's drawn cards into the hand and resets their slots to -1. It is called on
     * ZUGENDE and after a timed-out turn, so the slots are empty when the next turn starts.
     */
    private void returnDrawnCards() {
        for (int i = 0; i < 2; i++) {
            if (drawnCards[i] != -1) {
                cards.add(new Integer((drawnCards[i])));
                drawnCards[i] = -1;
            }
        }
    }

    public String toString() {
        return new StringBuffer().append(name).append(" ").append(seatNumber).toString();
    }

    /**
     * Führt die Aktion in der Nachricht auf dem Spielplan durch
     */
    private void performAction(String action) throws ProtocolException, CommandException, MessageException, TimeoutException, GameException, RuleViolationException {
        // These two actions are checked before the awaiting flags because they are the only ones
        // allowed while the king or the first knight is awaited. Every other action gets error
        // 1003 during that time.
        if (action.equals("SETZE_KOENIG")) {
            placeKing(action);
            return;
        }

        if (action.equals("SETZE_RITTER_ERSTESMAL")) {
            placeFirstKnight(action);
            return;
        }

        if (awaitingKing) {
            throw new GameException(ServerConstants.errorMessage1003);
        }

        if (awaitingKnight) {
            throw new GameException(ServerConstants.errorMessage1003);
        }

        if (action.equals("NEHME_PUNKT")) {
            takePoint(action);
            return;
        }

        if (action.equals("SETZE_RITTER")) {
            placeKnight(action);
            return;
        }

        if (action.equals("SETZE_BAUSTEIN")) {
            placeBuildingBlock(action);
            return;
        }

        if (action.equals("ZIEHE_RITTER")) {
            drawKnight(action);
            return;
        }

        // Drawing needs at least one action point; the check is here rather than in drawCard.
        if (action.equals("ZIEHE_KARTE")) {
            if (actionPoints > 0) {
                drawCard(action);
                return;
            } else {
                throw new CommandException();
            }
        }

        if (action.equals("SECHS_AKTIONSPUNKTE")) {
            gainSixActionPoints(action);
            return;
        }

        if (action.equals("SIEBEN_AKTIONSPUNKTE")) {
            gainSevenActionPoints(action);
            return;
        }

        if (action.equals("VERSETZE_BAUSTEIN")) {
            moveBuildingBlock(action);
            return;
        }

        if (action.equals("ZIEHE_DIAGONAL")) {
            moveDiagonal(action);
            return;
        }

        if (action.equals("ZIEHE_DURCHTOR")) {
            moveThroughGate(action);
            return;
        }

        if (action.equals("UNTERSCHIEBE_BAUSTEIN")) {
            slideBuildingBlock(action);
            return;
        }

        if (action.equals("VERSETZE_RITTER")) {
            moveKnight(action);
            return;
        }

        if (action.equals("ZIEHE_ZWEIEBENEN")) {
            moveTwoLevels(action);
            return;
        }

        if (action.equals("ZIEHE_UEBER_RITTER")) {
            moveOverKnight(action);
            return;
        }

        if (action.equals("SETZE_BAUSTEIN_ALLGEMEIN")) {
            placeGeneralBlock(action);
            return;
        }

        // Unknown action names get error 1019 with the name in parentheses.
        throw new MessageException(new StringBuffer().append(ServerConstants.errorMessage1019).append("(").append(action).append(")").toString());
    }

    /**
     * Spieler setzt mit einer Karte einen Baustein
     */
    private void placeGeneralBlock(String action) throws ProtocolException, MessageException, GameException {
        // The card line must come before the coordinates in the message. The board change runs
        // before removeCard, so when it throws, the card stays in hand and cardUsed stays false.
        // Card actions cost no action points.
        int cardNumber = validateCard(6);

        int x = reader.expectInt("X");
        int y = reader.expectInt("Y");

        actionHandler.dismantleSingle(x, y);

        // Entferne Karte
        removeCard(cardNumber);
        broadcastCardPlacement(action, cardNumber, x, y);
    }

    /**
     * Versetze den Ritter ueber einen anderen Ritter
     */
    private void moveOverKnight(String action) throws ProtocolException, MessageException, GameException {
        // Same order as placeGeneralBlock: card, then source and target coordinates.
        int cardNumber = validateCard(5);

        int fromX = reader.expectInt("X");
        int fromY = reader.expectInt("Y");
        int toX = reader.expectInt("X");
        int toY = reader.expectInt("Y");

        actionHandler.moveNear(fromX, fromY, color, toX, toY);

        // Entferne Karte
        removeCard(cardNumber);
        broadcastCardMove(action, cardNumber, fromX, fromY, toX, toY);
    }

    /**
     * Versetze den Ritter über zwei Ebenen
     */
    private void moveTwoLevels(String action) throws ProtocolException, MessageException, GameException {
        int cardNumber = validateCard(4);

        int fromX = reader.expectInt("X");
        int fromY = reader.expectInt("Y");
        int toX = reader.expectInt("X");
        int toY = reader.expectInt("Y");

        actionHandler.jump(fromX, fromY, toX, toY);

        // Entferne Karte
        removeCard(cardNumber);
        broadcastCardMove(action, cardNumber, fromX, fromY, toX, toY);
    }

    /**
     * Versetze einen Ritter
     */
    private void moveKnight(String action) throws ProtocolException, MessageException, GameException {
        int cardNumber = validateCard(3);

        int fromX = reader.expectInt("X");
        int fromY = reader.expectInt("Y");
        int toX = reader.expectInt("X");
        int toY = reader.expectInt("Y");

        actionHandler.tryMove(fromX, fromY, color, toX, toY);

        // Entferne Karte
        removeCard(cardNumber);
        broadcastCardMove(action, cardNumber, fromX, fromY, toX, toY);
    }

    /**
     * Der Spieler schiebt einen Baustein unter
     */
    private void slideBuildingBlock(String action) throws ProtocolException, MessageException, GameException {
        int cardNumber = validateCard(2);

        int x = reader.expectInt("X");
        int y = reader.expectInt("Y");

        actionHandler.removeStone(x, y, color);

        // Entferne Karte
        removeCard(cardNumber);
        broadcastCardPlacement(action, cardNumber, x, y);
    }

    /**
     * Spieler zieht einen Ritter durch ein Tor
     */
    private void moveThroughGate(String action) throws ProtocolException, MessageException, GameException {
        int cardNumber = validateCard(7);

        int fromX = reader.expectInt("X");
        int fromY = reader.expectInt("Y");
        int toX = reader.expectInt("X");
        int toY = reader.expectInt("Y");

        actionHandler.moveFrom(fromX, fromY, color, toX, toY);

        // Entferne Karte
        removeCard(cardNumber);
        broadcastCardMove(action, cardNumber, fromX, fromY, toX, toY);
    }

    /**
     * Spieler zieht einen Ritter diagonal
     */
    private void moveDiagonal(String action) throws ProtocolException, MessageException, GameException {
        int cardNumber = validateCard(1);

        int fromX = reader.expectInt("X");
        int fromY = reader.expectInt("Y");
        int toX = reader.expectInt("X");
        int toY = reader.expectInt("Y");

        actionHandler.moveDiagonal(fromX, fromY, color, toX, toY);

        // Entferne Karte
        removeCard(cardNumber);
        broadcastCardMove(action, cardNumber, fromX, fromY, toX, toY);
    }

    /**
     * Spieler versetzt einen Baustein
     */
    private void moveBuildingBlock(String action) throws ProtocolException, MessageException, GameException {
        int cardNumber = validateCard(0);

        int fromX = reader.expectInt("X");
        int fromY = reader.expectInt("Y");
        int toX = reader.expectInt("X");
        int toY = reader.expectInt("Y");

        actionHandler.jump(fromX, fromY, toX, toY);

        // Entferne Karte
        removeCard(cardNumber);
        broadcastCardMove(action, cardNumber, fromX, fromY, toX, toY);
    }

    /**
     * Spieler nutzt den Bonus für sieben Aktionspunkte
     */
    private void gainSevenActionPoints(String action) throws ProtocolException, MessageException {
        int cardNumber = validateCard(9);

        // Adds 2 to the points left; the 5 at turn start become 7.
        actionPoints += 2;
        // Entferne Karte
        removeCard(cardNumber);
        broadcastCardAction(action, cardNumber);
    }

    /**
     * Spieler nutzt den Bonus für sechs Aktionspunkte
     */
    private void gainSixActionPoints(String action) throws ProtocolException, MessageException {
        int cardNumber = validateCard(8);

        // Adds 1 to the points left; the 5 at turn start become 6.
        actionPoints += 1;
        // Entferne Karte
        removeCard(cardNumber);
        broadcastCardAction(action, cardNumber);
    }

    /**
     * Der Spieler zieht eine Karte
     */
    private void drawCard(String action) throws MessageException {
        // Ziehe eine Karte...
        int cardNumber = game.plan.takeRandomFreeId();

        // -1 from the plan means no card is left to draw.
        if (cardNumber == -1)
            throw new MessageException(ServerConstants.errorMessage1015);

        // Drawn cards go into the two slots, not into cards, so hasCard cannot see them until
        // returnDrawnCards moves them into the hand at the end of the turn. The slots are only
        // freed there, which caps draws at two per turn. A third draw is rejected before an action
        // point is taken.
        if (drawnCards[0] == -1) {
            drawnCards[0] = cardNumber;

        } else {
            if (drawnCards[1] == -1) {
                drawnCards[1] = cardNumber;
            } else {
                // Nur zwei Karten pro Runde!
                Main.logger.error("Es duerfen nur 2 Karten pro Runde gezogen werden");
                // The drawn card goes back to the pool, so a refused draw loses no card.
                game.plan.freeIds.addElement(new Integer(cardNumber));
                throw new MessageException(ServerConstants.errorMessage1017);
            }
        }

        // Entferne Aktionspunkt des Spielers
        actionPoints--;
        // Teile dem Spieler mit, was er gezogen hat...
        send(new StringBuffer().append("KARTE ").append(cardNumber).append("\n").toString());
        // ... und dass es los geht!
        broadcastAction(action);
    }

    /**
     * Spieler zieht einen Ritter
     */
    private void drawKnight(String action) throws ProtocolException, CommandException, GameException {
        // All four coordinates are read before the action-point check, so the whole message is
        // consumed even when the action is rejected.
        int attackerFromX = reader.expectInt("X");
        int attackerFromY = reader.expectInt("Y");
        int defenderFromX = reader.expectInt("X");
        int defenderFromY = reader.expectInt("Y");

        // Zu wenig Aktionspunkte?
        if (actionPoints <= 0) {
            throw new CommandException();
        }

        actionHandler.move(attackerFromX, attackerFromY, defenderFromX, defenderFromY, color);

        actionPoints--;
        broadcastTwoCoordinates(action, attackerFromX, attackerFromY, defenderFromX, defenderFromY);
    }

    /**
     * Spieler setzt einen Baustein ein.
     */
    private void placeBuildingBlock(String action) throws ProtocolException, TimeoutException, CommandException, GameException {
        // Coordinates are read before the checks, so the message is consumed even when the action
        // is rejected.
        int x = reader.expectInt("X");
        int y = reader.expectInt("Y");

        // A missing block is reported as TimeoutException, which handleMessage answers with error
        // 1002.
        if (buildingBlocks <= 0) {
            // Nicht genug Bausteine vorhanden.
            throw new TimeoutException();
        }

        requireActions(1);

        actionHandler.dismantle(x, y);

        // Counters drop only after the board has accepted the move, so a rejected move costs
        // nothing.
        buildingBlocks--;
        actionPoints--;
        broadcastPlacement(action, x, y);
    }

    /**
     * Spieler setzt einen Ritter ein
     */
    private void placeKnight(String action) throws RuleViolationException, ProtocolException, CommandException, GameException {
        // knights starts at 5. With none left, RuleViolationException becomes error 1025. X and Y
        // are read first, so a refused placement leaves no lines behind.
        int x = reader.expectInt("X");
        int y = reader.expectInt("Y");
        if (knights < 1) {
            throw new RuleViolationException();
        }

        // Placing a knight costs 2 action points, taken only after stepPiece succeeds.
        requireActions(2);

        actionHandler.capture(x, y, color);

        actionPoints -= 2;
        knights--;
        broadcastPlacement(action, x, y);
    }

    /**
     * Spieler erhält einen Punkt
     */
    private void takePoint(String action) throws CommandException {
        // Costs one action point. The score may rise by more than 1 if addPoints skips taken
        // values.
        requireActions(1);

        addPoints(1);
        actionPoints--;
        broadcastAction(action);
    }

    /**
     * Spieler setzt seinen ersten Ritter
     */
    private void placeFirstKnight(String action) throws GameException, ProtocolException {
        // Wenn der Spieler nicht auf den ersten Ritter warten sollte
        if (!awaitingKnight) {
            throw new GameException(ServerConstants.errorMessage1003);
        }

        int knightX = reader.expectInt("X");
        int knightY = reader.expectInt("Y");

        actionHandler.placePiece(knightX, knightY, color);

        broadcastPlacement(action, knightX, knightY);

        // Wir konnen weitermachen mit dem Spielzug
        knightPlaced = true;
        // The flag is set before notifyAll so the waiting loop sees it when it wakes. notifyAll
        // needs the monitor of the thread it is called on, so both use one thread object, even if
        // the game thread has already started the next timer.
        Thread t = timeoutThread;
        synchronized (t) {
            t.notifyAll();
        }
    }

    /**
     * Spieler setzt seinen König
     */
    private void placeKing(String action) throws GameException, ProtocolException {
        // Wenn der Spieler nicht auf den Koenig warten sollte
        if (!awaitingKing) {
            throw new GameException(ServerConstants.errorMessage1003);
        }

        int kingX = reader.expectInt("X");
        int kingY = reader.expectInt("Y");

        actionHandler.takeBack(kingX, kingY);

        broadcastPlacement(action, kingX, kingY);

        // Wir konnen weitermachen
        kingPlaced = true;
        // Same handshake as for the first knight, waking waitForKing or waitForKingPlacement.
        Thread t = timeoutThread;
        synchronized (t) {
            t.notifyAll();
        }
    }

    /**
     * Liest die Kartennummer und prueft, ob die Karte ausgespielt werden darf
     * 
     * @param i Der Kartentyp
     * @return Die Nummer der Karte
     */
    private int validateCard(int i) throws ProtocolException, MessageException {
        int cardNumber = reader.expectInt("KARTE");

        // One card type matches four card numbers; for example, type 3 accepts 3, 13, 23 and 33.
        // The type check runs first, then ownership, then the one-card-per-turn rule, so errors
        // 1031 and 1001 take precedence over 1027.
        if (i != cardNumber && i + 10 != cardNumber && i + 20 != cardNumber && i + 30 != cardNumber) {
            throw new MessageException(ServerConstants.errorMessage1031);
        } else if (!hasCard(cardNumber)) {
            throw new MessageException(ServerConstants.errorMessage1001);
        }

        if (cardUsed) {
            throw new MessageException(ServerConstants.errorMessage1027);
        }

        return cardNumber;
    }

    public void broadcastAction(String action) {
        game.broadcast(new StringBuffer().append("AKTION ").append(action).append("\n").append("FARBE ").append(color).toString());
    }

    public void broadcastCardAction(String action, int cardNumber) {
        game.broadcast(new StringBuffer().append("AKTION ").append(action).append("\n").append("KARTE ").append(cardNumber).append("\n").append("FARBE ").append(color)
                .toString());
    }

    public void broadcastPlacement(String action, int x, int y) {
        game.broadcast(new StringBuffer().append("AKTION ").append(action).append("\n").append("FARBE ").append(color).append("\n").append("X ").append(x).append("\n")
                .append("Y ").append(y).toString());
    }

    public void broadcastTwoCoordinates(String action, int fromX, int fromY, int toX, int toY) {
        game.broadcast(new StringBuffer().append("AKTION ").append(action).append("\n").append("FARBE ").append(color).append("\n").append("X ").append(fromX).append("\n")
                .append("Y ").append(fromY).append("\n").append("X ").append(toX).append("\n").append("Y ").append(toY).toString());
    }

    public void broadcastCardPlacement(String action, int cardNumber, int x, int y) {
        game.broadcast(new StringBuffer().append("AKTION ").append(action).append("\n").append("KARTE ").append(cardNumber).append("\n").append("FARBE ").append(color)
                .append("\n").append("X ").append(x).append("\n").append("Y ").append(y).toString());
    }

    /**
     * Lines go out in the order AKTION, KARTE, FARBE, then source X and Y, then target X and Y.
     */
    public void broadcastCardMove(String action, int cardNumber, int fromX, int fromY, int toX, int toY) {
        game.broadcast(new StringBuffer().append("AKTION ").append(action).append("\n").append("KARTE ").append(cardNumber).append("\n").append("FARBE ").append(color)
                .append("\n").append("X ").append(fromX).append("\n").append("Y ").append(fromY).append("\n").append("X ").append(toX).append("\n").append("Y ").append(toY)
                .toString());
    }

    /**
     * Wirft eine CommandException falls die Anzahl an Aktionspunkten nicht ausreicht
     * 
     * @param points Die Anzahl der erforderlichen Aktionspunkte
     * @throws CommandException
     */
    private void requireActions(int points) throws CommandException {
        if (actionPoints < points) {
            throw new CommandException();
        }
    }

    /**
     * Verarbeitet Nachrichten vom Client bis das Spiel beendet wird.
     */
    public void run() {
        try {
            // While game.resting is set, the loop keeps reading even after quit or game end.
            while ((!quit && !gameOver && socket.getInputStream() != null) || game.resting) {
                handleMessage();
            }
        } catch (IOException ioe) {
            logger.debug("Der Socket ist jetzt ganz weg.");
        }

        if (!gameOver) {
            logger.warn("Wir haben vor Spielende einen Spieler verloren :(");
        }

        // From here on, the wait methods skip the timer and act for this player.
        disconnected = true;

        logger.debug("Beende mich.");
    }

    /**
     * Baut den Nachrichten-"String" für das Broadcasten an alle Spieler zusammen
     * 
     * @param message Die Nachricht
     * @return Formatierte "Nachricht" und Farbe
     */
    private String formatMessage(String message) {
        // For example, color 2 and "hallo" give "NACHRICHT 2 hallo".
        return new StringBuffer().append("NACHRICHT ").append(color).append(" ").append(message).toString();
    }

}
