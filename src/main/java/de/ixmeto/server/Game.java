/*
 * Runs one game session from joining to shutdown. Players join through addPlayer until the fixed
 * seat array is full, and viewers can come and go through addSpectator and removeSpectator. start
 * then drives the whole match on the calling thread: it places the knights and king, plays three
 * phases of rounds and turns, scores each phase through awardPoints and finally closes all
 * connections. The phase, round, turn and activeIndex fields are shared with getStatus so that
 * status reports show progress mid-game. broadcast sends to connected players and to viewers, and
 * also feeds the tournament file, which writeToTorFile opens lazily only when
 * IxmetoServer.initialized is set.
 */
package de.ixmeto.server;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.log4j.Logger;

public class Game {
   // VARIABLES
   private PrintWriter torWriter; // the special writer for the tor file
   private File torFile;
   private FileOutputStream torFileStream; // the stream for this file

   public int playerCount; // the number of joined players
   public String name; // the name of this game
   protected String password; // the password

   public Board plan; // the plan for the game
   private Vector viewers;

   /**
    * Seats are filled in join order by addPlayer; start replaces the array with a rotated copy, so
    * an index refers to a different player before and after starting.
    */
   public PlayerConnection // the connections
         players[]; // of all the players

   private boolean running = false; // the game is running
   public boolean finished = false; // and it is/is not finished
   public int phase = 1; // the current phase
   public int round = 1; // the current round
   private int turn = 1; // the current turn

   public int timeout = 60000; // Default: 60 seconds

   /**
    * -1 means no player is active; setActivePlayer always stores an index wrapped into the seat
    * range.
    */
   public int activeIndex = -1; // no player active at all

   private String tournamentFileName = "turnier.tor"; // Default

   public boolean sleeping; // sleeping (and the game has finished)

   public static Logger logger = Logger.getLogger(Game.class);

   public static String version = "1.0rc5 $Date: 2002/06/28 21:16:00 $";

   public String getPlanText() {
      String p = "PLAN "+8+"\n";
      p += plan.toString();
      p += "\nPLANENDE\n";
      return p;
   }

   public synchronized void setActivePlayer(int index) {
      // Wrapping lets callers pass activeIndex+1 after the last seat: with 3 seats, index 3
      // becomes 0.
      activeIndex = index % players.length;
   }

   /**
    * get the active player, null when activeIndex = -1
    */
   public synchronized PlayerConnection getActivePlayer() {
      if(activeIndex == -1) {
         return null;
      } else {
         return players[activeIndex];
      }
   }

   public String getStatus() {
      StringBuffer statusMessage = new StringBuffer();

      // Only isFull and finished are consulted, so a full game reports GESTARTET even before start
      // has run.
      statusMessage.append("STATUS "+name+
         (isFull() ? (finished?" BEENDET" : " GESTARTET") : " WARTET")
      +"\n");

      statusMessage.append(
         "PHASE "+phase+
         "\nRUNDE "+round+
         "\nZUG "+turn+
         "\n");

      if(activeIndex > -1 && players[activeIndex] != null)
         statusMessage.append("ACTIVE "+players[activeIndex].name) ;
      else
         statusMessage.append("ACTIVE ") ;

      statusMessage.append("\nTIMEOUT "+timeout) ;

      // The count of joined players comes first, then the seat count; for example "SPIELER 2 4"
      // while two of four have joined. One line per occupied seat follows.
      statusMessage.append("\nSPIELER "+playerCount+" "+players.length+"\n");

      for (int j=0; j<players.length; j++) {
         if(players[j] != null) {
            statusMessage.append(players[j].color);
            statusMessage.append(" ");
            statusMessage.append(players[j].name);
            statusMessage.append(" ");
            statusMessage.append(players[j].score);
            statusMessage.append(" ");
            statusMessage.append(players[j].number);
            statusMessage.append(" ");
            statusMessage.append(players[j].buildingElements);
            statusMessage.append("\n");
         }
      }

      statusMessage.append("ZUSCHAUER");
      for (int i=0; i<viewers.size(); i++) {
         statusMessage.append("\n"+((ViewerHandler)viewers.elementAt(i)).viewerName);
      }

      statusMessage.append("\nSTATUSENDE");
      
      return statusMessage.toString();
   }

   public String toString() {
      // No separators are added between the state words, e.g. "finale 1 2 WARTET" while waiting or
      // "finale 2 2 BEENDET" once finished.
      return name + " " + playerCount +" "+players.length+" " + (isFull()?"":"WARTET")
         + (finished?"BEENDET":"") + (running?"GESTARTET":"");
   }

   private boolean isFull() {
      return ((playerCount == players.length)?true:false);
   }

   /**
    * compare a given password and the game's password
    * 
    */
   public boolean checkPassword(String password) {
      if(this.password.equals(password))
         return true;
      else
         return false;
   }

   public void start() {
      // Does nothing unless every seat is taken. Otherwise it returns only after the whole game,
      // the closing pause and the cleanup are done.
      if(playerCount == players.length) {
         int i,j;

         logger.info("Das Spiel "+name+" wurde gestartet.");
         running = true;
         // Reseating happens before colours are assigned, so colour 1 goes to the player with the
         // lowest number.
         players = getSeatingOrder();

         for (j=0; j<players.length; j++) // set the colours
            players[j].color= j+1;

         broadcast(getStatus());
         writeToTorFile(getStatus());

         // Let's go!!
         for (i=0; i< players.length; i++) {
            // Each seat in order places a knight. After the loop, activeIndex is the last seat,
            // which then also places the king.
            setActivePlayer(i);
            players[activeIndex].askKnightPlacement();
         }
         // the last player to place a knight also places the king
         players[activeIndex].askKingPlacement();

         logger.debug(plan);
         // phase, round and turn are fields so that getStatus can report them during play, and
         // these loops leave each one past its last value.
         for (phase=1; phase<=3 ; phase++){
            // Each round is exactly one turn per seat, so activeIndex wraps back and every round
            // also starts at seat 0.
            setActivePlayer(0);

            // four rounds in phase 1 or with two players, else three
            int rounds = 3;
            // With 3 players, phase 1 has 4 rounds and phases 2 and 3 have 3; with 2 players,
            // every phase has 4.
            if (phase==1 || players.length==2)
               rounds++;

            for(round=1; round <= rounds; round ++) {
               for(turn=1;turn <= players.length; turn++) {                     
                  writeToTorFile(getStatus());
                  players[activeIndex].playTurn();
                  setActivePlayer(activeIndex+1);
               }

               broadcast("RUNDE_BEENDET");
            }

            logger.debug(
               "Bewertung fuer Phase "+phase+" wird durchgefuehrt."
            );

            awardPoints(phase);

            logger.info("Die Phase ist beendet.");
            // ask for next King placement
            // determine the knight with the minimum score

            if(phase<3) { // 1 more phase to go
               // The lowest scorer places the king for the next phase. On a tie the earliest seat
               // wins, because only a strictly smaller score replaces min.
               int min=0;
               for(j=1; j< players.length; j++)
                  if( players[j].score<players[min].score)
                     min=j;

               setActivePlayer(min);
               players[activeIndex].waitForKingPlacement();
            }
         } // end for(phase)

         // This undoes the final loop increments so that the closing status shows phase 3 and the
         // last round and turn instead of one past them.
         phase--;
         round--;
         turn--;

         logger.info("Das Spiel ist beendet.");
         writeToTorFile(getStatus());
         writeToTorFile("SPIEL_BEENDET");

         running = false;
         finished = true;

         logger.info("Die Wertung:");

         broadcast(getStatus());
         for(int l=0; l< players.length; l++) {
            // Every player, disconnected or not, is also sent the final status directly, besides
            // the broadcast.
            players[l].sendLine(getStatus());
            players[l].endGame(false);
            logger.info(players[l].name+":"+players[l].score+" Punkte");
         }

         IxmetoServer.writeLog("ENDE " + name);

         // close the sockets after 15 minutes
         try {
            // sleeping stays true for the whole 15-minute pause before the sockets close. An
            // interrupt ends the pause early and skips the reset, leaving sleeping true.
            sleeping = true;
            Thread.sleep(15 * 60 * 1000); // 15 minutes
            sleeping = false;

         } catch (InterruptedException e) {
            logger.debug("15-Minuten-Schlaf unterbrochen.");
         }

         // close the sockets
         for(int l=0; l< players.length; l++) {
            players[l].closeSocket();
         }

         // close the viewers
         for(int l=0; l< viewers.size(); l++) {
            ((ViewerHandler)viewers.elementAt(l)).close(false);
         }

         // Close the TOR-Writer
         closeTorFile();
      }
   }

   /**
    * returns the players rotated so that the one with the lowest number comes first
    */
   private PlayerConnection [] getSeatingOrder() {
      // This rotation keeps the join order cyclically. With number fields 30, 12 and 25 in seats 0
      // to 2, lowest is 1 and the result holds seats 1, 2 and 0.
      int lowest=0;
      for(int i=1;i<players.length;i++)
         if(players[i].number<players[lowest].number)
            lowest=i;
       
      PlayerConnection[] seatingOrder;
      // The array is sized by playerCount, which start has just checked to equal the seat count.
      seatingOrder = new PlayerConnection[playerCount];
      for(int i=0;i<players.length;i++) {
         seatingOrder[i] = players[(lowest+i)%players.length];
      }
      
      return seatingOrder;
   }

   /**
    * Cancel the game.
    */
   public void abort() {
      // Unlike start, this ends the game at once without scoring or the pause. Empty seats are
      // skipped because it may run before the game is full.
      logger.info("Beende Spiel vorzeitig.");
      running = false;
      finished = true;
      for(int k=0; k<players.length; k++)
         if(players[k] != null)
            players[k].endGame(false);

      for(int k=0; k<viewers.size(); k++)
         ((ViewerHandler)viewers.elementAt(k)).close(false);

      IxmetoServer.writeLog("ENDE " + name);
      closeTorFile();
   }

   public void broadcast(String message) {
      // send the message to all connected players and all viewers
      if(players != null) {
         for(int i=0; i<players.length; i++) {
            if(
               players[i] != null &&
               players[i].disconnected == false
            ) players[i].sendLine(message);
         }
      }

      if(viewers != null) {
         for (int i=0; i<viewers.size(); i++) {
            ((ViewerHandler)viewers.elementAt(i)).sendLine(message);
         }
      }
      
      // Every broadcast is also recorded in the tournament file when that is active, and it is
      // logged on a single line with newlines replaced by spaces.
      writeToTorFile(message);
      IxmetoServer.logger.info(message.replace('\n',' '));
   }

   public Game(int numberOfPlayers, String name, String password, int timeout) {
      // prepare the data for the game
      this.name = name;
      this.password = password;
      this.timeout = timeout;
      players = new PlayerConnection[numberOfPlayers];
      viewers = new Vector();
      playerCount = 0;
      plan = new Board();
   } //Constructor

   public synchronized void addPlayer(PlayerConnection newPlayer)
   throws GameAlreadyExistsException
   {
      // check for duplicate name
      for(int i=0; i < players.length; i++) {
         // Names must be unique within a game; a repeat throws GameAlreadyExistsException before
         // any state changes.
         if(
            players[i] != null &&
            players[i].name.equals(newPlayer.name)
         ) throw new GameAlreadyExistsException();
      }
      
      // There is no capacity check here, so adding to a full game throws
      // ArrayIndexOutOfBoundsException. The colour set here is the 1-based join position, which
      // start reassigns after reseating.
      players[playerCount] = newPlayer;
      newPlayer.color = ++playerCount;
      // The new player is already seated, so it receives its own join notice.
      broadcast("SPIELER_ANGEMELDET " + newPlayer);
      logger.info(
         "Der Spieler " +
         newPlayer.name +
         " (Alter " +
         newPlayer.number +
         ") hat sich angemeldet"
      );
   }

   public void addSpectator(ViewerHandler newViewer) {
      viewers.addElement(newViewer);
      broadcast("ZUSCHAUER_ANGEMELDET " + newViewer.viewerName);
      logger.info(
         "Der Zuschauer " +
         newViewer.viewerName +
         " hat sich angemeldet"
      );
   }

   public void removeSpectator(ViewerHandler oldViewer) {
      // The departing viewer is removed first, so it does not receive its own leave notice.
      viewers.remove(oldViewer);
      broadcast("ZUSCHAUER_ABGEMELDET " + oldViewer.viewerName);

      logger.info(
         "Der Zuschauer " +
         oldViewer.viewerName +
         " hat sich abgemeldet (oder der Socket ist weg :))"
      );
   }

   /**
    * calculates the points at the end of each phase
    * 
    */
   public void awardPoints(int phase) {
      // scores is indexed by seat, and the board is queried with colour seat+1, which matches the
      // colours start assigned.
      int scores[] = new int[playerCount];

      for(Enumeration i=plan.groups(); i.hasMoreElements(); ) {
         Group g = (Group) i.nextElement();
         for(int j=0; j<playerCount; j++) {
            // Every group adds liberty points, while only active groups add the phase-specific
            // score.
            int points = g.libertyScore(j+1);
            scores[j] += points;
         }
            
         if (g.active){
            for(int j=0; j<playerCount; j++) {
               int points = g.scoreAt(j+1, phase);
               scores[j] += points;
            }
         }
      }

      for(int i=0; i < playerCount; i++) {
         players[i].addPoints(scores[i]);
         logger.debug(
            "Vergebe "+scores[i]+" Punkte an Ritter "+
            ServerConstants.colors[i+1]+"\n" +
            "Dieser hat jetzt "+players[i].score+" Punkte."
         );
      }
   }

   // -------------------------
   // TOR file handling methods
   // -------------------------

   // get a new file
   private void openTorFile() {
      try {
         // The relative name resolves against the working directory, e.g. game "finale" gives
         // "finale-turnier.tor".
         torFile = new File(name + "-" + tournamentFileName);
         // A game name containing path parts such as "../" could resolve elsewhere. Such a file is
         // never opened, and torWriter stays null.
         if(!isInWorkingDirectory(torFile)) {
            logger.warn("Konnte das TOR-File nicht oeffnen!");
            return;
         }
         torFileStream = new FileOutputStream(torFile);
         torWriter = new PrintWriter(torFileStream);
         logger.info("TOR-File erfolgreich angelegt.");
      } catch (FileNotFoundException e) {
         logger.warn("Konnte das TOR-File nicht oeffnen!");
      } catch (IOException e) {
         logger.warn("Konnte das TOR-File nicht oeffnen!");
      }
   }

   // checks that the file lies inside the working directory
   private static boolean isInWorkingDirectory(File file) throws IOException {
      // Canonical paths resolve ".." and links. The trailing separator stops a sibling such as
      // "/srv/game2" from matching the base "/srv/game".
      String basePath = new File(".").getCanonicalFile().getPath();
      if(!basePath.endsWith(File.separator))
         basePath += File.separator;
      return file.getCanonicalFile().getPath().startsWith(basePath);
   }

   // close the tor file if it has been opened
   private void closeTorFile() {
      // Nothing is closed unless a writer was actually created under tournament mode.
      if(
         IxmetoServer.initialized == false ||
         torWriter == null
      ) return;

      try {
         logger.debug("Schliesse tor-File.");
         torWriter.close();
         torFileStream.close();
      } catch (IOException e) {
         logger.warn("Konnte das TOR-File nicht schliessen!");
      }
   }

   // only write to file, when tournament mode is switched on
   private void writeToTorFile(String line) {
      if(
         IxmetoServer.initialized == false
      ) return;

      // Opening lazily means no file exists until something is written while initialized. A failed
      // open is retried on every later write.
      if(torWriter == null) {
         logger.debug("Lege tor-File an.");
         openTorFile();
         if(torWriter == null) return; // the file could not be opened
      }
      torWriter.println(line);
      // Flushing each line keeps the file current even if the game is aborted or the process
      // stops.
      torWriter.flush();
   }
}
