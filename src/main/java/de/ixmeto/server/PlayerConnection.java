package de.ixmeto.server;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Haelt die Verbindung zum Client, dem Spieler,
 * und seine Spielsteine, also Ritter und Burgbausteine.<br>
 *
 * Der PlayerConnection ist ein selbstaendiger Thread.
 * In einer Endlosschleife wird ein Befehl vom Client gelesen
 * und dieser dann ausgefuehrt, bis <code>loggedOff</code> oder
 * <code>gameOver</code> auf <code>true</code> gesetzt sind, oder
 * eine <code>IOException</code> auftritt.<br>
 *
 * Der PlayerConnection ist zustaendig fuer die Pruefung von
 * allgemeinen Aktionen wie das Ziehen von Karten.<br>
 * Fuer Aktionen auf dem Spielplan ruft er <code>MoveRules</code> auf.<br>
 *
 * Der PlayerConnection ueberprueft, ob laufende Zuege beendet sind,
 * und behandelt das Ablaufen des Zeitlimits.<br>
 * Der PlayerConnection kennt das aktuelle <code>Game</code>, an dem
 * er teilnimmt.<br>
 *
 * Der PlayerConnection merkt sich auch, welche Karten der
 * Spieler in diesem Zug gezogen hat, um sie am Ende des
 * Zuges auf die Hand zu nehmen.<br>
 **/

public class PlayerConnection
    implements Runnable {
  public static Logger log = Logger.getLogger(PlayerConnection.class);
  private Game game; /** Referenz auf Game-Objekt **/
  private Socket socket; /** Referenz auf Socket **/
  public String name;
  /**Spielername **/
  public int number;
  /** Laufende Nummer, wie wir die Spieler durchnummerieren **/
  public int score; /** Augenpunkte des Spielers **/
  private Thread timeoutThread; /**
   * Hilfs-Thread, der ein gewisses
   * Zeitfenster bereitstellt, in
   * dem der Spieler eine Aktion
   * vornehmen kann
   */
  private ProtocolReader lineReader; /**
   * Liest die Befehle des
   * Clients ein
   */
  private PrintWriter writer; /** Schreibt an den Client **/
  private MoveRules boardActions; /** Fuehrt die Aktionen auf dem Spielplan aus **/
  private int actionPoints; /**
   * Zaehlt die Aktionspunkte, die dieser
   * Spieler gerade zur Verfuegung hat.
   * Wird bei jedem Anfang eines neuen Zuges
   * neu gesetzt
   */
  public int buildingElements = 0; /**
   * Zaehlt die konkreten Burgbausteine, die
   * dieser Spieler gerade besitzt.
   */
  private int carriedOver = 0; /** Aufgehobene Burgbausteine aus frueheren Runden **/
  private int knightsLeft = 5; /** Ritter, die der Spieler noch setzen darf **/
  private Vector cards = new Vector(); /**
   * Ausspielkarten, die dieser Spieler
   * gerade auf der Hand hat.
   */
  private int[] drawnCards = {-1, -1}; /** In diesem Zug gezogene Karten, maximal zwei **/
  private boolean gameOver = false; /** Spiel vorbei? **/
  private boolean awaitingKnight = false; /** Wartet der Server auf das Setzen des ersten Ritters? **/
  private boolean awaitingKing = false; /** Wartet der Server auf das Setzen des Koenigs? **/
  private boolean cardPlayed; /** Wurde in diesem Zug schon eine Karte ausgespielt? **/
  private boolean knightPlaced; /**
   *Hat der Spieler seinen ersten Ritter gesetzt?
   */
  private boolean kingPlaced; /**
   *Hat der Spieler den Koenig gesetzt?
   */
  private boolean turnEnded; /**
   * Hat der Spieler seinen Zug beendet?
   */
  public boolean disconnected = false;
  /** Verbindung zum Spieler beendet **/
  private boolean loggedOff = false;
  /** Spieler hat sich abgemeldet **/
  public int color; /** Farbe des Spielers **/

  public PlayerConnection (Socket socket, Game game) {
    this.socket = socket;
    this.game = game;
    this.name = "Unbekannt";
       boardActions = new MoveRules(this.game.plan);
    // The value -1 means no number has been given yet.
    this.number = - 1;
    score = 0;
    try {
      lineReader = new ProtocolReader(this.socket);
           writer = new PrintWriter(new OutputStreamWriter(this.socket.getOutputStream()), true);
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * turnEnded is set by the connection thread and read by the thread waiting in playTurn, so
   * access is synchronized.
   */
  public synchronized boolean getTurnEnded () {
    return this.turnEnded;
  }

  public synchronized void setTurnEnded (final boolean b) {
    turnEnded = b;
  }

  private void resetCardPlayed () {
    cardPlayed = false;
  }

  private void updateAllocation () {
    int rd = game.round;
    int ph = game.phase;
    int pc = game.playerCount;
    // Player counts outside 2 to 4 hit the default branch: 2 new elements each turn and nothing
    // carried.
    int alloc = 2;
    int carryLimit = 0;
    // Aufhebbare und neu vergebene Burgbausteine je nach Spieleranzahl
    switch (pc) {
      case 4:
        carryLimit = 3;
        if (ph > 1) {
          carryLimit = 2;
        }
        alloc = 2;
        break;
      case 3:
        carryLimit = 2;
        if (ph > 1) {
          carryLimit = 1;
        }
        alloc = 3;
        if (rd > 2) {
          alloc = 2;
        }
        break;
      case 2:
        carryLimit = 0;
        alloc = 3;
        break;
      default:
        break;
    }

    // Round 1 starts every player without carry-over, whatever is left from earlier calls.
    if (rd == 1) {
      carriedOver = 0;
    }
    else {
      // Unused elements from the turn just ended go into the carry-over, capped by carryLimit.
      // Example: carriedOver 2 with 2 left gives min(3, 4) = 3 with four players in phase 1, but
      // min(1, 4) = 1 with three players after phase 1.
      carriedOver = Math.min(carryLimit, carriedOver + buildingElements);
    }

    // A player never holds more than 3 elements at the start of a turn. With two players
    // carryLimit is 0, so it is always exactly 3.
    buildingElements = Math.min(3, alloc + carriedOver);
    // Only what was drawn from the carry-over beyond the regular allocation is taken out of
    // carriedOver. Example with four players in phase 1: one left over and none carried gives
    // carriedOver min(3, 0+1) = 1, buildingElements min(3, 2+1) = 3, and carriedOver 1 - (3-2) =
    // 0.
    carriedOver -= (buildingElements - alloc);

    log.debug("(" + name + ") Phase: " + ph + " Runde: " + rd + " Spieleranzahl: " + pc + " Aufgehoben: " + carriedOver + " Vergebene: " + buildingElements);
  }

  /**
   * Erhoeht den Punktestand des Spielers. Punktestaende, die
   * schon ein anderer Spieler hat, werden uebersprungen.
   */
  public void addPoints (int p) {
    if (p > 0) {
      score += p;
      // A player never shares a score with another. Example: score 10 plus 2 is 12; if someone
      // else has 12, it becomes 13. p of 0 or less changes nothing.
      while (isPointsTaken(score)) {
        score++;
      }
    }
  }

  public boolean isPointsTaken (int score) {
    PlayerConnection[] players = game.players;
    for (int i = 0; i < players.length; i++) {
      // The field shadows the parameter here. Each player's score is compared with the candidate
      // value, and this player is skipped.
      if ((players[i].score == score) && !players[i].equals(this)) {
        log.debug("Spieler punktemaessig uebersprungen");
        return true;
      }
    }
    return false;
  }

  public void askKnightPlacement () {
    knightPlaced = false;
    awaitingKnight = true;
    if (!disconnected) {
      timeoutThread = new Thread(new TimeoutThread(
          game.timeout));
      synchronized (timeoutThread) {
        timeoutThread.setName("Timeout_" + name);
        timeoutThread.start();
      }
      sendLine("RITTER_SETZEN");
      // The wait is on the timeout thread object itself. It is released by notifyAll from
      // performSetFirstKnight, or when the thread ends, because the JVM notifies waiters on a
      // Thread object when that thread terminates. The loop checks the flag again after every
      // wake-up, because InterruptedException is swallowed and a wake-up alone proves nothing.
      synchronized (timeoutThread) {
      while (!knightPlaced && (timeoutThread.isAlive())) {
        try {
          timeoutThread.wait();
        }
        catch (InterruptedException e) {
        }
      }
      }
      // Den Timeout-Thread beenden, falls er noch laeuft
      if (timeoutThread.isAlive()) {
        synchronized (timeoutThread) {
          timeoutThread.interrupt();
        }
      }
    }
    else {
      notifyNoLongerPlaying();
    }
    // This branch also runs for a disconnected player, who is never waited for. The server places
    // the first knight on a free position itself and tells everyone.
    if (!knightPlaced) {
      Position pos = game.plan.randomFreeCell();
      log.warn(ServerConstants.colors[color] +
          "(" + name + ")" + " hat seinen ersten Ritter nicht gesetzt!"
          + " Setze den Ritter selbst auf" + pos.toString());
      try {
        boardActions.placeSingle(pos.col, pos.row, color);
      }
      catch (MoveException e) {
        log.fatal("Konnte ersten Ritter nicht automatisch einsetzen, beende Server",
            e);
        // If automatic placement fails, the game cannot go on, so the whole server process ends.
        System.exit(1);
      }
      sendLine("ERROR " + ServerConstants.errorMessage1021 +
                " "
                + "RITTER_SETZEN");
      game.broadcast(
          "AKTION SETZE_RITTER_ERSTESMAL\n" +
          "FARBE " + color + "\n" +
          "X " + pos.col + "\n" +
          "Y " + pos.row);
    }
    awaitingKnight = false;
  }

  public void askKingPlacement () {
    kingPlaced = false;
    awaitingKing = true;
    if (!disconnected) {
      timeoutThread = new Thread(new TimeoutThread(
          game.timeout));
      synchronized (timeoutThread) {
        timeoutThread.setName(name + "Timeout");
        timeoutThread.start();
      }
      sendLine("KOENIG_SETZEN");
      synchronized (timeoutThread) {
      while (!kingPlaced && (timeoutThread.isAlive())) {
        try {
          timeoutThread.wait();
        }
        catch (InterruptedException e) {
        }
      }
      }
      // Den Timeout-Thread beenden, falls er noch laeuft
      if (timeoutThread.isAlive()) {
        synchronized (timeoutThread) {
          timeoutThread.interrupt();
        }
      }
    }
    else {
      notifyNoLongerPlaying();
    }
    if (!kingPlaced) {
      Position pos = game.plan.randomFreeCell();
      log.warn(ServerConstants.colors[color] + "(" +
          name + ")" + " hat Koenig nicht gesetzt!"
          + " Setze ihn selbst auf" +
          pos.toString());
      try {
        boardActions.takeStone(pos.col, pos.row);
      }
      catch (MoveException e) {
        log.fatal(e.toString() + " DARF NICHT PASSIEREN!, Beende Server.");
        System.exit(1);
      }
      sendLine("ERROR " + ServerConstants.errorMessage1021 +
                " "
                + "KOENIG_SETZEN");
      game.broadcast(
          "AKTION SETZE_KOENIG\n" +
          "FARBE " + color + "\n" +
          "X " + pos.col + "\n" +
          "Y " + pos.row);
    }
    awaitingKing = false;
  }

  /**
   * Fordert den Spieler auf, den Koenig zu setzen, und wartet
   * bis zum Zeitlimit. Setzt er ihn nicht, bleibt der Koenig
   * stehen.
   */
  public void waitForKingPlacement () {
    kingPlaced = false;
    awaitingKing = true;
    sendLine("KOENIG_SETZEN");
    if (!disconnected) {
      timeoutThread = new Thread(new TimeoutThread(
          game.timeout));
      synchronized (timeoutThread) {
        timeoutThread.setName(name + "Timeout");
        timeoutThread.start();
      }
      synchronized (timeoutThread) {
      while (!kingPlaced && (timeoutThread.isAlive())) {
        try {
          timeoutThread.wait();
        }
        catch (InterruptedException e) {
        }
      }
      }

      // Den Timeout-Thread beenden, falls er noch laeuft
      if (timeoutThread.isAlive()) {
        synchronized (timeoutThread) {
          timeoutThread.interrupt();
        }
      }
    }
    else {
      notifyNoLongerPlaying();
    }
    // If the player leaves the king unset or is no longer active, the king stays where it is. Its
    // current position is broadcast so all clients still receive a SETZE_KOENIG action.
    if (!kingPlaced || !game.getActivePlayer().equals(this)) {
      Position pos = game.plan.findEmptyCell();
      log.warn(ServerConstants.colors[color] + "(" +
          name + ")" + " hat Koenig nicht gesetzt!"
          + " Koenig bleibt stehen.");
      sendLine("ERROR " + ServerConstants.errorMessage1021 +
                " "
                + "KOENIG_SETZEN");
      game.broadcast(
          "AKTION SETZE_KOENIG\n" +
          "FARBE " + color + "\n" +
          "X " + pos.col + "\n" +
          "Y " + pos.row);
    }
    awaitingKing = false;
  }

  /**
   * Einen Zug spielen. Der Spieler hat bis zum Zeitlimit Zeit.
   * Laeuft es ab, werden die gezogenen Karten auf die Hand
   * genommen.
   */
  public void playTurn () {
    // Every turn starts with 5 action points. The cards for SECHS_ and SIEBEN_AKTIONSPUNKTE raise
    // this to 6 or 7.
    actionPoints = 5;
    updateAllocation();
    setTurnEnded(false);
    resetCardPlayed();
    // Points, allocation, turnEnded and cardPlayed are reset before ZUG_BEGINNT goes out, so a
    // command sent in reply already sees the new turn.
    game.broadcast("ZUG_BEGINNT " + color);
    sendLine("ZUG_ABGEBEN");
    // Der Spieler ist noch verbunden
    if (!disconnected) {
      timeoutThread = new Thread(new TimeoutThread(
          game.timeout));
      synchronized (timeoutThread) {
        timeoutThread.setName(name + "Timeout");
        timeoutThread.start();
      }
      // Warten, bis der Zug beendet ist oder das Zeitlimit ablaeuft
      synchronized (timeoutThread) {
      while (!this.getTurnEnded() && (timeoutThread.isAlive())) {
        try {
          timeoutThread.wait();
        }
        catch (InterruptedException e) {
        }
      }
      }
      if (timeoutThread.isAlive()) {
        synchronized (timeoutThread) {
          timeoutThread.interrupt();
        }
      }
      // A turn also counts as unfinished if another player has become active meanwhile.
      if (!this.getTurnEnded() || !game.getActivePlayer().equals(this)) {
        log.warn("Timeout abgelaufen.");
        sendLine("ERROR " + ServerConstants.errorMessage1021);
        // On timeout the drawn cards still reach the hand, the same as after a regular ZUGENDE.
        returnDrawnCards();
      }
    }
    else {
      notifyNoLongerPlaying();
    }
    // Zeroing the points makes the action-point checks reject any AKTION that arrives after the
    // turn is over.
    actionPoints = 0;
    game.broadcast("ZUG_BEENDET " + color);
    log.debug(game.plan);
  }

  /**
   * Teilt allen Spielern mit, dass dieser Spieler nicht mehr
   * mitspielt.
   */
  private void notifyNoLongerPlaying () {
    game.broadcast("NACHRICHT " + color + " Ich spiele nicht mehr mit.");
  }

  /**
   * The connection thread and the thread running playTurn both write to the client. Synchronizing
   * keeps their lines from mixing.
   */
  public synchronized void sendLine (final String s) {
    writer.println(s);
  }

  public void endGame (final boolean loggedOff) {
    gameOver = true;
    this.loggedOff = loggedOff;
    // After a logoff the client is gone, so only a regular game end is announced.
    if (!loggedOff) {
      sendLine("SPIEL_BEENDET");
    }
  }

  public void closeSocket () {
    try {
      socket.close();
    }
    catch (IOException e) {
      log.info("Schlie&szlig;e den Spielersocket");
    }
  }

  /**
   * In every branch, including rejections, expect is called with the command name, so each command
   * is read through before the next one.
   */
  public void handleMessage () throws IOException {
    try {
      String nachricht = lineReader.readCommand();
      // A null command means the stream has ended. It is turned into an IOException so run()
      // leaves its loop.
      if (nachricht == null) {
        throw new IOException("Der Partner ist weg.");
      }
      // The socket is closed right away, so endGame(true) sends no SPIEL_BEENDET.
      if (nachricht.equals("ABMELDEN")) {
        // Spieler meldet sich ab
        lineReader.expect("ABMELDEN");
        endGame(true);
        closeSocket();
      }
      else if (nachricht.equals("PING")) {
        // Verbindungstest
        lineReader.expect("PING");
        sendLine("PONG");
      }
      else if (nachricht.equals("NACHRICHT")) {
        String nr = lineReader.readValue("NACHRICHT");
        game.broadcast(formatChatMessage(nr));
        IxmetoServer.logger.info("Nachricht an alle: " +
            formatChatMessage(nr));
      }
      else if (nachricht.equals("ZUG")) {
        if (game.getActivePlayer() != null &&
            game.getActivePlayer().equals(this)) {
          lineReader.expect("ZUG");
          IxmetoServer.logger.info("Spielzug gestartet");
        }
        else {
          // Der Spieler ist nicht am Zug
          IxmetoServer.logger.warn("Ist nicht am Zug");
          sendLine("ERROR " +
                    ServerConstants.errorMessage1016);
          lineReader.expect("ZUG");
        }
      }
      else if (nachricht.equals("PLAN")) {
        // Der aktuelle Plan wurde angefordert
        IxmetoServer.logger.info("Sende Spielfeld an: " + name +
            ".");
        lineReader.expect(nachricht);
        sendLine(game.getPlanText());
      }
      else if (nachricht.equals("STATUS")) {
        lineReader.expect(nachricht);
        IxmetoServer.logger.info("Sende Status an: " + name + ".");
        sendLine(game.getStatus());
      }
      else if (nachricht.equals("ZUGENDE")) {
        // Spieler will seinen Zug abgeben
        if (game.getActivePlayer() != null &&
            game.getActivePlayer().equals(this)) {
          // Alle bis dahin gezogenen Karten auf die Hand nehmen
          returnDrawnCards();
          lineReader.expect("ZUGENDE");
          IxmetoServer.logger.info("Spielzugende");
          setTurnEnded(true);
          // Interrupting the timeout thread is what the playTurn loop, waiting on that same
          // object, is waiting for. turnEnded is set first so the loop sees it when it wakes.
          synchronized (timeoutThread) {
            timeoutThread.interrupt();
          }
        }
        else {
          // Der Spieler ist nicht am Zug
          IxmetoServer.logger.warn("Ist nicht am Zug");
          sendLine("ERROR " +
                    ServerConstants.errorMessage1016);
          lineReader.expect(nachricht);
        }
      }
      else if (nachricht.equals("AKTION")) {
        if (game.getActivePlayer() != null &&
            game.getActivePlayer().equals(this)) {
          IxmetoServer.logger.info("Am Zug ist " + name);
          String aktion = lineReader.readValue("AKTION");
          try {
            executeAction(aktion);
          }
          catch (MoveException ex) {
            // Illegale Aktion laut Regelwerk
            log.warn("Illegaler Zug", ex);
            sendLine("ERROR " +
                      ServerConstants.errorMessage1003);
          }
          catch (PlayerException ex) {
            // Nicht genuegend Aktionspunkte
            log.warn("Nicht genuegend Aktionspunkte");
            sendLine("ERROR " +
                      ServerConstants.errorMessage1000);
          }
          catch (SetupException ex) {
            log.warn(ex.getMessage());
            sendLine("ERROR " + ex.getMessage());
          }
          catch (ServerException ex) {
            // Keine Ritter mehr uebrig
            log.warn("Keine Ritter mehr uebrig.");
            sendLine("ERROR " +
                      ServerConstants.errorMessage1025);
          }
          catch (ClientException ex) {
            // Nicht genuegend Burgbausteine vorhanden
            log.warn("Nicht genuegend Burgelemente vorhanden");
            sendLine("ERROR " +
                      ServerConstants.errorMessage1002);
          }
        }
        else {
          // Aktion angefordert, obwohl man gar
          // nicht der aktive Spieler ist
          IxmetoServer.logger.warn("Ist nicht am Zug");
          sendLine("ERROR " +
                    ServerConstants.errorMessage1016);
          lineReader.expect(nachricht);
        }
      }
      else {
        sendLine("ERROR " +
                  ServerConstants.errorMessage1022 + " \"" + nachricht + "\"");
        IxmetoServer.logger.warn("Ungueltige Nachricht empfangen: " + nachricht);
        lineReader.expect(nachricht);
      }
    }
    catch (ProtocolException ex) {
      // Protocol errors are only logged, with no ERROR reply, and the loop in run() goes on.
      IxmetoServer.logger.warn("Fehler in Aktion", ex);
    }
  }

  /**
   * Cards are kept as Integer objects, so contains compares by value.
   */
  private boolean hasCard (int n) {
    return cards.contains(new Integer(n));
  }

  private void removeCard (final int n) {
    // This marks the turn's card as played even if no matching card is found. Only the first equal
    // card is removed.
    cardPlayed = true;
    for (int i = 0; i < cards.size(); i++) {
      Integer cardElement = (Integer) cards.
          elementAt(i);
      if (cardElement.intValue() == n) {
        cards.remove(cardElement);
        return;
      }
    }
  }

  private void returnDrawnCards () {
    // A slot value of -1 means empty. Slots are cleared after moving the card to the hand, so a
    // second call in the same turn adds nothing.
    for (int i = 0; i < 2; i++) {
      if (drawnCards[i] != - 1) {
        cards.add(new Integer(drawnCards[i]));
        drawnCards[i] = - 1;
      }
    }
  }

  public String toString () {
    return name + " " + number;
  }

  /**
   * Fuehrt die angegebene Aktion des Spielers aus
   */
  private void executeAction (final String aktion) throws
      ProtocolException,
      PlayerException, SetupException,
      ClientException, MoveException,
      ServerException {
    // These two actions check their own awaiting flag, so they go before the check below. Every
    // other action is refused while a king or first knight is still awaited.
    if (aktion.equals("SETZE_KOENIG")) {
      performSetKing(aktion);
    }
    else if (aktion.equals("SETZE_RITTER_ERSTESMAL")) {
      performSetFirstKnight(aktion);
    }
    else {
      if (awaitingKing) {
        throw new MoveException(ServerConstants.errorMessage1003);
      }
      if (awaitingKnight) {
        throw new MoveException(ServerConstants.errorMessage1003);
      }
      if (aktion.equals("NEHME_PUNKT")) {
        performTakePoint(aktion);
      }
      else if (aktion.equals("SETZE_RITTER")) {
        performPlaceKnight(aktion);
      }
      else if (aktion.equals("SETZE_BAUSTEIN")) {
        performPlaceBuilding(aktion);
      }
      else if (aktion.equals("ZIEHE_RITTER")) {
        performDrawKnight(aktion);
      }
      else if (aktion.equals("ZIEHE_KARTE")) {
        // Drawing is the only action whose point check happens here rather than in its perform
        // method.
        if (actionPoints > 0) {
          performDrawCard(aktion);
        }
        else {
          throw new PlayerException();
        }
      }
      else if (aktion.equals("SECHS_AKTIONSPUNKTE")) {
        performSixActionPoints(aktion);
      }
      else if (aktion.equals("SIEBEN_AKTIONSPUNKTE")) {
        performSevenActionPoints(aktion);
      }
      else if (aktion.equals("VERSETZE_BAUSTEIN")) {
        performMoveBuilding(aktion);
      }
      else if (aktion.equals("ZIEHE_DIAGONAL")) {
        performMoveDiagonal(aktion);
      }
      else if (aktion.equals("ZIEHE_DURCHTOR")) {
        performMoveThroughGate(aktion);
      }
      else if (aktion.equals("UNTERSCHIEBE_BAUSTEIN")) {
        performShiftBuilding(aktion);
      }
      else if (aktion.equals("VERSETZE_RITTER")) {
        performMoveKnight(aktion);
      }
      else if (aktion.equals("ZIEHE_ZWEIEBENEN")) {
        performMoveTwoLevels(aktion);
      }
      else if (aktion.equals("ZIEHE_UEBER_RITTER")) {
        performMoveOverKnight(aktion);
      }
      else if (aktion.equals("SETZE_BAUSTEIN_ALLGEMEIN")) {
        performGeneralBuild(aktion);
      }
      else {
        throw new MoveException(ServerConstants.errorMessage1019 +
                                "(" + aktion + ")");
      }
    }
  }

  private void performGeneralBuild (String aktion) throws ProtocolException, SetupException, MoveException {
    int card = validateCard(6);
    int x = lineReader.readInt("X");
    int y = lineReader.readInt("Y");
    boardActions.captureOwn(x, y);
    // Across all card actions, the card is removed only after the board action succeeds. A
    // rejected move keeps the card and leaves cardPlayed unchanged.
    removeCard(card);
    sendActionWithCardAndPosition(aktion, card, x, y);
  }

  private void performMoveOverKnight (String aktion) throws ProtocolException, SetupException, MoveException {
    int card = validateCard(5);
    int x1 = lineReader.readInt("X");
    int y1 = lineReader.readInt("Y");
    int x2b = lineReader.readInt("X");
    int y2b = lineReader.readInt("Y");
    boardActions.straightOrDiagonalMove(x1, y1, color, x2b, y2b);
    removeCard(card);
    sendActionWithCardAndTwoPositions(aktion,
        card, x1, y1, x2b, y2b);
  }

  private void performMoveTwoLevels (String aktion) throws ProtocolException, SetupException, MoveException {
    int card = validateCard(4);
    int x1 = lineReader.readInt("X");
    int y1 = lineReader.readInt("Y");
    int x2b = lineReader.readInt("X");
    int y2b = lineReader.readInt("Y");
    boardActions.connectFrom(x1, y1, x2b, y2b);
    removeCard(card);
    sendActionWithCardAndTwoPositions(aktion,
        card, x1, y1, x2b, y2b);
  }

  private void performMoveKnight (String aktion) throws ProtocolException, SetupException, MoveException {
    int card = validateCard(3);
    int x1 = lineReader.readInt("X");
    int y1 = lineReader.readInt("Y");
    int x2b = lineReader.readInt("X");
    int y2b = lineReader.readInt("Y");
    boardActions.retreatMove(x1, y1, color, x2b, y2b);
    removeCard(card);
    sendActionWithCardAndTwoPositions(aktion,
        card, x1, y1, x2b, y2b);
  }

  private void performShiftBuilding (String aktion) throws ProtocolException, SetupException, MoveException {
    int card = validateCard(2);
    int x1 = lineReader.readInt("X");
    int y1 = lineReader.readInt("Y");
    boardActions.captureAt(x1, y1, color);
    removeCard(card);
    sendActionWithCardAndPosition(aktion, card, x1, y1);
  }

  private void performMoveThroughGate (String aktion) throws ProtocolException, SetupException, MoveException {
    int card = validateCard(7);
    int x1 = lineReader.readInt("X");
    int y1 = lineReader.readInt("Y");
    int x2b = lineReader.readInt("X");
    int y2b = lineReader.readInt("Y");
    boardActions.slideMove(x1, y1, color, x2b, y2b);
    removeCard(card);
    sendActionWithCardAndTwoPositions(aktion,
        card, x1, y1, x2b, y2b);
  }

  private void performMoveDiagonal (String aktion) throws ProtocolException, SetupException, MoveException {
    int card = validateCard(1);
    int x1 = lineReader.readInt("X");
    int y1 = lineReader.readInt("Y");
    int x2b = lineReader.readInt("X");
    int y2b = lineReader.readInt("Y");
    boardActions.diagonalMove(x1, y1, color, x2b, y2b);
    removeCard(card);
    sendActionWithCardAndTwoPositions(aktion,
        card, x1, y1, x2b, y2b);
  }

  private void performMoveBuilding (String aktion) throws ProtocolException, SetupException, MoveException {
    int card = validateCard(0);
    int x1 = lineReader.readInt("X");
    int y1 = lineReader.readInt("Y");
    int x2b = lineReader.readInt("X");
    int y2b = lineReader.readInt("Y");
    boardActions.attackAt(x1, y1, x2b, y2b);
    removeCard(card);
    sendActionWithCardAndTwoPositions(aktion,
        card, x1, y1, x2b, y2b);
  }

  private void performSevenActionPoints (String aktion) throws ProtocolException, SetupException {
    int card = validateCard(9);
    // Example: 5 points become 7. Type 6 adds only one, giving 6.
    actionPoints += 2;
    removeCard(card);
    sendActionWithCard(aktion, card);
  }

  private void performSixActionPoints (String aktion) throws ProtocolException, SetupException {
    int card = validateCard(8);
    actionPoints++;
    removeCard(card);
    sendActionWithCard(aktion, card);
  }

  private void performDrawCard (final String aktion) throws SetupException {
    int karte = game.plan.takeRandomFreeId();
    if (karte == - 1) {
      throw new SetupException(ServerConstants.errorMessage1015);
    }
    else {
      // Drawn cards go into drawnCards, not the hand. A card drawn this turn cannot be played
      // until returnDrawnCards runs at turn end or timeout.
      if (drawnCards[0] == - 1) {
        drawnCards[0] = karte;
      }
      else if (drawnCards[1] == - 1) {
        drawnCards[1] = karte;
      }
      else {
        IxmetoServer.logger.error("Es duerfen nur 2 Karten pro Runde gezogen werden");
        // The drawn card goes back to the pool, so a refused draw loses no card.
        game.plan.freeIds.addElement(new Integer(karte));
        throw new SetupException(ServerConstants.errorMessage1017);
      }
    }
    actionPoints--;
    // The card number goes only to this player. The broadcast below carries the action and colour,
    // not the card.
    sendLine("KARTE " + karte + "\n");
    sendAction(aktion);
  }

  private void performDrawKnight (String aktion) throws ProtocolException, PlayerException, MoveException {
    // All four coordinates are read before the point check, so a rejected move has still taken its
    // values from the reader.
    int eins = lineReader.readInt("X");
    int zwei = lineReader.readInt("Y");
    int drei = lineReader.readInt("X");
    int vier = lineReader.readInt("Y");
    if (actionPoints > 0) {
      boardActions.moveWithCapture(eins, zwei, drei, vier, color);
      actionPoints--;
      sendActionWithTwoPositions(aktion,
          eins, zwei, drei, vier);
    }
    else {
      throw new PlayerException();
    }
  }

  private void performPlaceBuilding (String aktion) throws ProtocolException, ClientException, PlayerException, MoveException {
    int eins = lineReader.readInt("X");
    int zwei = lineReader.readInt("Y");
    // Hat der Benutzer noch Elemente frei, die er setzen
    // darf?
    if (buildingElements > 0) {
      // Darf der Benutzer noch Aktionspunkte ausgeben?
      requireActionPoints(1);
      // The element and point are deducted only after placeBuilding returns. If it throws a
      // MoveException, nothing is spent.
      boardActions.retreatAt(eins, zwei);
      buildingElements--;
      actionPoints--;
      sendActionWithPosition(aktion, eins, zwei);
    }
    else {
      // Keine Burgbausteine mehr uebrig
      throw new ClientException();
    }
  }

  private void performPlaceKnight (String aktion) throws ServerException, ProtocolException, PlayerException, MoveException {
    // X and Y are read first, so a refused placement leaves no lines behind.
    int eins = lineReader.readInt("X");
    int zwei = lineReader.readInt("Y");
    if (knightsLeft >= 1) {
      // Darf der Spieler Aktionspunkte ausgeben?
      requireActionPoints(2);
      boardActions.placeStoneAt(eins, zwei, color);
      // A knight costs 2 action points and one of the 5 knights given at the start.
      actionPoints -= 2;
      knightsLeft--;
      sendActionWithPosition(aktion, eins, zwei);
    }
    else {
      throw new ServerException();
    }
  }

  private void performTakePoint (final String aktion) throws PlayerException {
    // Ein Aktionspunkt wird gegen einen Punkt eingetauscht
    requireActionPoints(1);
    addPoints(1);
    actionPoints--;
    sendAction(aktion);
  }

  private void performSetFirstKnight (String aktion) throws
      MoveException, ProtocolException {
          if (awaitingKnight) {
      int eins = lineReader.readInt("X");
      int zwei = lineReader.readInt("Y");
      boardActions.placeSingle(eins, zwei, color);
      sendActionWithPosition(aktion, eins, zwei);
      knightPlaced = true;
      // Wartenden Thread aufwecken. The lock and the notify use one thread object, even if the
      // game thread has already started the next timeout.
      Thread t = timeoutThread;
      synchronized (t) {
        // This wakes the loop in askKnightPlacement at once instead of at the timeout.
        // knightPlaced is already true when it wakes.
        t.notifyAll();
      }
    }
    else {
      throw new MoveException(ServerConstants.errorMessage1003);
    }
  }

  private void performSetKing (String aktion) throws MoveException, ProtocolException {
    if (awaitingKing) {
      int eins = lineReader.readInt("X");
      int zwei = lineReader.readInt("Y");
      boardActions.takeStone(eins, zwei);
      sendActionWithPosition(aktion, eins, zwei);
      kingPlaced = true;
      // Wartenden Thread aufwecken, on the thread object that is locked
      Thread t = timeoutThread;
      synchronized (t) {
        // This wakes the waiting askKingPlacement or waitForKingPlacement before the time limit.
        t.notifyAll();
      }
    }
    else {
      throw new MoveException(ServerConstants.errorMessage1003);
    }
  }

  private int validateCard (int type) throws ProtocolException, SetupException {
    final int karteSoll = lineReader.readInt("KARTE");
    // Each card type is accepted under four numbers. Type 6, for example, accepts 6, 16, 26 and
    // 36, so the last digit is the type.
    if (type == karteSoll || type + 10 == karteSoll || type + 20 == karteSoll || type + 30 == karteSoll) {
      if (hasCard(karteSoll)) {
        // Only one card may be played per turn. cardPlayed is set in removeCard and cleared only
        // at the start of playTurn.
        if (!cardPlayed) {
          return karteSoll;
        }
        else {
          throw new SetupException(ServerConstants.errorMessage1027);
        }
      }
      else {
        throw new SetupException(ServerConstants.errorMessage1001);
      }
    }
    else {
      throw new SetupException(ServerConstants.errorMessage1031);
    }
  }

  public void sendAction (String aktion) {
    game.broadcast("AKTION " + aktion + "\n" + "FARBE " + color);
  }

  public void sendActionWithCard (String aktion, int karte) {
    game.broadcast("AKTION " + aktion + "\n" + "KARTE " + karte + "\n" + "FARBE " + color);
  }

  public void sendActionWithPosition (String aktion, int eins, int zwei) {
    game.broadcast(
        "AKTION " + aktion + "\n" +
        "FARBE " + color + "\n" +
        "X " + eins + "\n" +
        "Y " + zwei);
  }

  public void sendActionWithTwoPositions (String aktion, int eins, int zwei, int drei, int vier) {
    game.broadcast(
        "AKTION " + aktion + "\n" +
        "FARBE " + color + "\n" +
        "X " + eins + "\n" +
        "Y " + zwei + "\n" +
        "X " + drei + "\n" +
        "Y " + vier);
  }

  public void sendActionWithCardAndPosition (String aktion, int karte, int eins, int zwei) {
    game.broadcast(
        "AKTION " + aktion + "\n" +
        "KARTE " + karte + "\n" +
        "FARBE " + color + "\n" +
        "X " + eins + "\n" +
        "Y " + zwei);
  }

  public void sendActionWithCardAndTwoPositions (String aktion, int karte, int eins, int zwei, int drei, int vier) {
    game.broadcast(
        "AKTION " + aktion + "\n" +
        "KARTE " + karte + "\n" +
        "FARBE " + color + "\n" +
        "X " + eins + "\n" +
        "Y " + zwei + "\n" +
        "X " + drei + "\n" +
        "Y " + vier);
  }

  private void requireActionPoints (int needAP) throws
      PlayerException {
          if (actionPoints < needAP) {
      throw new PlayerException();
    }
  }

  public void run () {
    try {
      // While game.sleeping is true, the loop keeps reading even after logoff or game over.
      while ((! (loggedOff) && (! (gameOver) &&
          (socket.getInputStream() != null))) || game.sleeping) {
        handleMessage();
      }
    }
    catch (IOException e) {
      log.debug("Der Socket ist jetzt ganz weg.");
    }
    if (!gameOver) {
      log.warn("Wir haben vor Spielende einen Spieler verloren :(");
    }
    // ask...Placement and playTurn read this flag and skip waiting for this player from then on.
    disconnected = true;
    log.debug("Beende mich.");
  }

  /** Formatiert eine Chatnachricht dieses Spielers **/
  private String formatChatMessage (final String msg) {
    return "NACHRICHT " + color + " " + msg;
  }
}
