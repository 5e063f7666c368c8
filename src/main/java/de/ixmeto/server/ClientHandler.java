/*
 * Serves one game-client connection: the constructor stores the socket, and run reads one command
 * through a ProtocolReader and hands it to the matching handler. Single-reply commands (PING,
 * VERSION, NEU, LIST, STATUS, unknown) answer and close the socket. JOIN and WATCH instead hand
 * the open socket to a new PlayerConnection or ViewerHandler thread, and close it only on failure.
 * The state shared with other threads is the IxmetoServer.games map, which createGame locks while
 * it checks and inserts a name.
 */
package de.ixmeto.server;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Enumeration;

public class ClientHandler
    implements Runnable
{

    /**
     * running becomes true only when the socket reports a remote address; otherwise run still
     * builds its reader but exits on the first loop test.
     */
    public ClientHandler(Socket socket)
    {
        running = false;
        clientSocket = socket;
        if(socket.getInetAddress() != null)
            running = true;
    }

    /**
     * In practice at most one command is handled per connection, because every branch either
     * breaks or calls closeSocket, which clears running so the next pass exits. The STATUS and
     * unknown-command branches rely on that close succeeding; if close throws, running stays true
     * and another command is read.
     */
    public void run()
    {
        messages = new ProtocolReader(clientSocket);
        do
        {
            if(!running)
                break;
            // A null command is treated as the peer having gone away, so the loop stops without
            // replying.
            String command = messages.readCommand();
            if(command == null)
            {
                IxmetoServer.logger.warn("Andere Seite ist Tot...beende Nachrichten bearbeitung");
                break;
            }
            if(command.equals("PING"))
            {
                // getWriter builds a fresh auto-flushing writer, so println has flushed the reply
                // before closeSocket runs.
                getWriter(clientSocket).println("PONG");
                closeSocket();
                break;
            }
            if(command.equals("VERSION"))
            {
                getWriter(clientSocket).println(Game.version);
                closeSocket();
                break;
            }
            // No closeSocket here: on success the socket belongs to the started PlayerConnection,
            // and handleJoin closes it itself on each failure path.
            if(command.equals("JOIN"))
            {
                handleJoin();
                break;
            }
            if(command.equals("NEU"))
            {
                handleNewGame();
                closeSocket();
                break;
            }
            if(command.equals("LIST"))
            {
                sendList();
                closeSocket();
                break;
            }
            if(command.equals("STATUS"))
            {
                sendStatus();
                closeSocket();
            } else
            if(command.equals("WATCH"))
            {
                handleWatch();
                break;
            } else
            {
                try
                {
                    PrintWriter printwriter = getWriter(clientSocket);
                    // The error line echoes the received command in quotes after error message
                    // 1022.
                    printwriter.write("ERROR " + ServerConstants.errorMessage1022 + " \"" + command + "\"\n");
                    // A ProtocolException from expect is only logged; the socket is closed below
                    // in either case.
                    messages.expect(command);
                    IxmetoServer.logger.info("ignoring unknown message: " + command);
                }
                catch(ProtocolException protocolexception)
                {
                    IxmetoServer.logger.warn("problem with message", protocolexception);
                }
                closeSocket();
            }
        } while(true);
    }

    /**
     * Reads the game name as the STATUS value; if that read fails it returns without any reply,
     * and run then closes the socket.
     */
    private void sendStatus()
    {
        PrintWriter printwriter = getWriter(clientSocket);
        String gameName;
        try
        {
            gameName = messages.readValue("STATUS");
        }
        catch(ProtocolException _ex)
        {
            return;
        }
        IxmetoServer.logger.debug("Status fuer " + gameName);
        // The lookup uses the exact name as given, untrimmed; no match yields error 1029.
        Game game = (Game)IxmetoServer.games.get(gameName);
        if(game != null)
            printwriter.println(game.getStatus());
        else
            printwriter.println("ERROR " + ServerConstants.errorMessage1029);
    }

    /**
     * The LIST value is read and discarded, and a parse failure is ignored so the list is still
     * sent. The reply is a count header, one toString line per game, then ENDE; with two games
     * that is "LISTE 2", two game lines, "ENDE".
     */
    private void sendList()
    {
        IxmetoServer.logger.info("Liste angefordert");
        try
        {
            messages.readValue("LIST");
        }
        catch(ProtocolException _ex) { }
        PrintWriter printwriter = getWriter(clientSocket);
        if(printwriter == null)
            return;
        printwriter.println("LISTE " + IxmetoServer.games.size());
        Enumeration enumeration = IxmetoServer.games.elements();
        do
        {
            if(!enumeration.hasMoreElements())
                break;
            Game game = (Game)enumeration.nextElement();
            printwriter.println(game.toString());
            IxmetoServer.logger.info(game);
        }
        while(true);
        printwriter.println("ENDE");
    }

    /**
     * running is cleared only when close succeeds, which is what ends the loop in run for most
     * commands.
     */
    private void closeSocket()
    {
        try
        {
            clientSocket.close();
            running = false;
        }
        catch(IOException _ex)
        {
            IxmetoServer.logger.warn("Konnte Spieler-Socket nicht schliessen!");
        }
    }

    /**
     * Returns null after printing the stack trace when the output stream cannot be obtained.
     */
    private PrintWriter getWriter(Socket socket)
    {
        PrintWriter printwriter = null;
        try
        {
            printwriter = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"), true);
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
        return printwriter;
    }

    /**
     * Reads NEU (player count), NAME, PASSWD and TIMEOUT in that order, but only after the
     * free-slot check passes. Validation failures send their error line and then throw a plain
     * Exception, whose empty catch ends the method without a second reply.
     */
    private void handleNewGame()
    {
        IxmetoServer.logger.info("Neues Spiel beantragt.");
        PrintWriter printwriter = getWriter(clientSocket);
        if(printwriter == null)
        {
            IxmetoServer.logger.warn("could not create PrintWriter fuer ein neues game");
            return;
        }
        try
        {
            if(!IxmetoServer.hasFreeSlots())
            {
                IxmetoServer.logger.warn("Es darf kein weiteres Spiel Angemeldet werden");
                printwriter.println("ERROR " + ServerConstants.errorMessage1028);
                throw new Exception();
            }
            int maxPlayers = messages.readInt("NEU");
            // Only 2, 3 or 4 players are accepted; for example 5 gets error 1023 and no further
            // fields are read.
            if(maxPlayers < 2 || maxPlayers > 4)
            {
                printwriter.println("ERROR " + ServerConstants.errorMessage1023);
                IxmetoServer.logger.info("Anzahl Spieler muss 2, 3 oder 4 sein");
                throw new Exception();
            }
            String gameName = messages.readValue("NAME").trim();
            String password = messages.readValue("PASSWD").trim();
            if(gameName.equals(""))
            {
                // An empty (or all-blank) name gets a generated one from the current game count;
                // with three games registered it becomes "unbenannt3".
                gameName = "unbenannt" + IxmetoServer.games.size();
                IxmetoServer.logger.info("Namenloses Spiel, vergebe Namen: " + gameName);
            }
            int timeout = messages.readInt("TIMEOUT");
            // A timeout of 0 means the 60000 default; anything else under 1500, including
            // negatives, is raised to 1500, so 500 becomes 1500.
            if(timeout == 0)
                timeout = 60000;
            if(timeout < 1500)
                timeout = 1500;
            try
            {
                createGame(maxPlayers, gameName, password, timeout);
                IxmetoServer.logger.info("Neues Spiel " + gameName + " erzeugt mit " + maxPlayers + " Spielern und Timeout " + timeout);
                printwriter.println("SPIEL_ANGEMELDET");
                String privacy = "PUBLIC";
                // The game counts as PRIVATE whenever the trimmed password is non-empty.
                if(!password.equals(""))
                    privacy = "PRIVATE";
                // The log record lists name, server port, privacy, player count and effective
                // timeout, one per line.
                IxmetoServer.writeLog("NEU " + gameName + "\n" + "PORT " + IxmetoServer.serverPort + "\n" + "PRIVACY " + privacy + "\n" + "MAXPLAYER " + maxPlayers + "\n" + "TIMEOUT " + timeout);
            }
            catch(GameAlreadyExistsException _ex)
            {
                IxmetoServer.logger.warn("Ein Spiel dieses Namens existiert bereits");
                printwriter.println("ERROR " + ServerConstants.errorMessage1020);
            }
        }
        catch(ProtocolException protocolexception)
        {
            IxmetoServer.logger.info("Fehler in der Anmeldung: " + protocolexception);
            // Any ProtocolException while reading the fields is answered with error 1024.
            printwriter.println("ERROR " + ServerConstants.errorMessage1024);
        }
        catch(Exception _ex) { }
    }

    /**
     * Reads JOIN (game name) and PASSWD, then checks in order that the game exists, is not
     * finished and accepts the password. Only after all three pass does it read NAME and ALTER.
     * Each failed check replies with its own error and closes the socket. On success the socket
     * stays open and is served by the PlayerConnection thread.
     */
    private void handleJoin()
    {
        IxmetoServer.logger.debug("Neuer Spieler meldet sich an.");
        try
        {
            String gameName = messages.readValue("JOIN").trim();
            String password = messages.readValue("PASSWD").trim();
            Game game = IxmetoServer.getGame(gameName);
            if(game == null)
            {
                IxmetoServer.logger.warn("Spiel " + gameName + " nicht vorhanden");
                getWriter(clientSocket).println("ERROR " + ServerConstants.errorMessage1029);
                closeSocket();
                return;
            }
            if(game.finished)
            {
                IxmetoServer.logger.warn("Das Spiel ist schon beendet. Anmeldung unmoeglich.");
                getWriter(clientSocket).println("ERROR " + ServerConstants.errorMessage1026);
                closeSocket();
                return;
            }
            if(!game.checkPassword(password))
            {
                IxmetoServer.logger.warn("Falsches Passwort");
                getWriter(clientSocket).println("ERROR " + ServerConstants.errorMessage1030);
                closeSocket();
                return;
            }
            String playerName = messages.readValue("NAME").trim();
            int age = messages.readInt("ALTER");
            PlayerConnection playerconnection = new PlayerConnection(clientSocket, game);
            playerconnection.name = playerName;
            // The ALTER value is stored in the connection's number field.
            playerconnection.number = age;
            try
            {
                game.addPlayer(playerconnection);
                IxmetoServer.writeLog("JOIN " + gameName);
            }
            catch(GameAlreadyExistsException _ex)
            {
                // When addPlayer throws, the rejection goes out through the player connection's
                // own sendLine before the socket is closed.
                playerconnection.sendLine("ERROR " + ServerConstants.errorMessage1020);
                closeSocket();
                return;
            }
            // The player's thread is started before game.start is called, and the thread is named
            // after the player.
            Thread thread = new Thread(playerconnection);
            thread.setName(playerName);
            thread.start();
            game.start();
        }
        catch(ProtocolException protocolexception)
        {
            IxmetoServer.logger.error("Internal parsing error.", protocolexception);
            closeSocket();
        }
    }

    /**
     * The WATCH value names the game; a missing game gets error 1019 here, unlike the 1029 used by
     * JOIN. The viewer NAME is used untrimmed. Any exception, not just protocol errors, is
     * answered with 1024 and the socket is closed.
     */
    private void handleWatch()
    {
        IxmetoServer.logger.debug("Neuer Zuschauer meldet sich an.");
        PrintWriter printwriter = getWriter(clientSocket);
        try
        {
            String gameName = messages.readValue("WATCH").trim();
            Game game = IxmetoServer.getGame(gameName);
            if(game == null)
            {
                IxmetoServer.logger.warn("Spiel " + gameName + " nicht vorhanden");
                printwriter.println("ERROR " + ServerConstants.errorMessage1019);
                closeSocket();
            } else
            {
                String viewerName = messages.readValue("NAME");
                ViewerHandler viewerhandler = new ViewerHandler(clientSocket, game);
                viewerhandler.viewerName = viewerName;
                game.addSpectator(viewerhandler);
                Thread thread = new Thread(viewerhandler);
                thread.setName("Zuschauer_" + viewerName);
                thread.start();
            }
        }
        catch(Exception exception)
        {
            IxmetoServer.logger.info("Fehler in der Zuschaueranmeldung", exception);
            printwriter.println("ERROR " + ServerConstants.errorMessage1024);
            closeSocket();
        }
    }

    /**
     * Locking the games map makes the containsKey check and the put atomic against other
     * createGame calls. An existing entry is replaced only if it is finished or sleeping;
     * otherwise GameAlreadyExistsException is thrown. An existing game named "ixmetoImmerSpiel" is
     * aborted first, and the same finished/sleeping test then decides.
     */
    private void createGame(int maxPlayers, String gameName, String password, int timeout)
        throws GameAlreadyExistsException
    {
        synchronized(IxmetoServer.games)
        {
            if(IxmetoServer.games.containsKey(gameName))
            {
                Game game = (Game)IxmetoServer.games.get(gameName);
                if(game.name.equals("ixmetoImmerSpiel"))
                    game.abort();
                if(!game.finished && !game.sleeping)
                    throw new GameAlreadyExistsException();
            }
            Game newGame = new Game(maxPlayers, gameName, password, timeout);
            IxmetoServer.games.put(gameName, newGame);
        }
    }

    /**
     * Package-visible; the socket is owned by this handler until JOIN or WATCH passes it on.
     */
    Socket clientSocket;
    private ProtocolReader messages;
    private boolean running;
}
