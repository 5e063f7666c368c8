package de.ixmeto.server;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Enumeration;

// Referenced classes of package de.ixmeto.server:
//            IxmetoServer, Game, GameAlreadyExistsException, ProtocolReader, 
//            ServerConstants, PlayerConnection, ViewerHandler, ProtocolException

public class ClientHandler
    implements Runnable
{

    public ClientHandler(Socket socket)
    {
        running = false;
        clientSocket = socket;
        if(socket.getInetAddress() != null)
            running = true;
    }

    public void run()
    {
        messages = new ProtocolReader(clientSocket);
        do
        {
            // Commands other than STATUS and the unknown branch break out directly. Those two rely
            // on closeSocket clearing this flag. A failed close lets the loop read again.
            if(!running)
                break;
            String s = messages.readCommand();
            if(s == null)
            {
                IxmetoServer.logger.warn("Andere Seite ist Tot...beende Nachrichten bearbeitung");
                break;
            }
            if(s.equals("PING"))
            {
                getWriter(clientSocket).println("PONG");
                closeSocket();
                break;
            }
            if(s.equals("VERSION"))
            {
                getWriter(clientSocket).println(de.ixmeto.server.Game.version);
                closeSocket();
                break;
            }
            if(s.equals("JOIN"))
            {
                handleJoin();
                // There is no close here or for WATCH, because the socket passes to the started
                // PlayerConnection or ViewerHandler thread.
                break;
            }
            if(s.equals("NEU"))
            {
                handleNewGame();
                closeSocket();
                break;
            }
            if(s.equals("LIST"))
            {
                sendList();
                closeSocket();
                break;
            }
            if(s.equals("STATUS"))
            {
                sendStatus();
                closeSocket();
            } else
            if(s.equals("WATCH"))
            {
                handleWatch();
                break;
            } else
            {
                try
                {
                    PrintWriter printwriter = getWriter(clientSocket);
                    printwriter.write((new StringBuffer()).append("ERROR ").append(de.ixmeto.server.ServerConstants.errorMessage1022).append(" \"").append(s).append("\"\n").toString());
                    messages.expect(s);
                    IxmetoServer.logger.info((new StringBuffer()).append("ignoring unknown message: ").append(s).toString());
                }
                catch(ProtocolException protocolexception)
                {
                    IxmetoServer.logger.warn("problem with message", protocolexception);
                }
                closeSocket();
            }
        } while(true);
    }

    private void sendStatus()
    {
        PrintWriter printwriter = getWriter(clientSocket);
        String s;
        try
        {
            // If the STATUS value cannot be read, the method returns without sending any reply.
            s = messages.readValue("STATUS");
        }
        catch(ProtocolException _ex)
        {
            return;
        }
        IxmetoServer.logger.debug((new StringBuffer()).append("Status fuer ").append(s).toString());
        Game game = (Game)de.ixmeto.server.IxmetoServer.games.get(s);
        if(game != null)
            printwriter.println(game.getStatus());
        else
            printwriter.println((new StringBuffer()).append("ERROR ").append(de.ixmeto.server.ServerConstants.errorMessage1029).toString());
    }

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
        // The reply is "LISTE n", then one line per game, then "ENDE". n is the size taken before
        // enumerating.
        printwriter.println((new StringBuffer()).append("LISTE ").append(de.ixmeto.server.IxmetoServer.games.size()).toString());
        Enumeration enumeration = de.ixmeto.server.IxmetoServer.games.elements();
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
            // The free-slot check runs before any of the request is read, so a refused client's
            // NEU block stays unread.
            if(!IxmetoServer.hasFreeSlots())
            {
                IxmetoServer.logger.warn("Es darf kein weiteres Spiel Angemeldet werden");
                printwriter.println((new StringBuffer()).append("ERROR ").append(de.ixmeto.server.ServerConstants.errorMessage1028).toString());
                // This bare Exception only jumps to the empty catch below after the error line has
                // been sent. ProtocolException is caught first, so it still gets errorMessage1024.
                throw new Exception();
            }
            int i = messages.readInt("NEU");
            // Only 2, 3 or 4 players are accepted. Any other count gets errorMessage1023.
            if(i < 2 || i > 4)
            {
                printwriter.println((new StringBuffer()).append("ERROR ").append(de.ixmeto.server.ServerConstants.errorMessage1023).toString());
                IxmetoServer.logger.info("Anzahl Spieler muss 2, 3 oder 4 sein");
                throw new Exception();
            }
            String s = messages.readValue("NAME").trim();
            String s1 = messages.readValue("PASSWD").trim();
            if(s.equals(""))
            {
                // An empty name gets a generated one from the current game count. With 3 games it
                // becomes "unbenannt3", which can clash with an existing name and is then rejected
                // as a duplicate.
                s = (new StringBuffer()).append("unbenannt").append(IxmetoServer.games.size()).toString();
                IxmetoServer.logger.info((new StringBuffer()).append("Namenloses Spiel, vergebe Namen: ").append(s).toString());
            }
            // 0 selects the 60000 default, and anything below 1500 is raised to 1500. For example
            // 0 gives 60000, 200 and -5 give 1500, and 5000 stays 5000.
            int j = messages.readInt("TIMEOUT");
            if(j == 0)
                j = 60000;
            if(j < 1500)
                j = 1500;
            try
            {
                createGame(i, s, s1, j);
                IxmetoServer.logger.info((new StringBuffer()).append("Neues Spiel ").append(s).append(" erzeugt mit ").append(i).append(" Spielern und Timeout ").append(j).toString());
                printwriter.println("SPIEL_ANGEMELDET");
                String s2 = "PUBLIC";
                // A non-empty password marks the game as PRIVATE in the log entry.
                if(!s1.equals(""))
                    s2 = "PRIVATE";
                IxmetoServer.writeLog((new StringBuffer()).append("NEU ").append(s).append("\n").append("PORT ").append(IxmetoServer.serverPort).append("\n").append("PRIVACY ").append(s2).append("\n").append("MAXPLAYER ").append(i).append("\n").append("TIMEOUT ").append(j).toString());
            }
            catch(GameAlreadyExistsException _ex)
            {
                IxmetoServer.logger.warn("Ein Spiel dieses Namens existiert bereits");
                printwriter.println((new StringBuffer()).append("ERROR ").append(de.ixmeto.server.ServerConstants.errorMessage1020).toString());
            }
        }
        catch(ProtocolException protocolexception)
        {
            IxmetoServer.logger.info((new StringBuffer()).append("Fehler in der Anmeldung: ").append(protocolexception).toString());
            printwriter.println((new StringBuffer()).append("ERROR ").append(de.ixmeto.server.ServerConstants.errorMessage1024).toString());
        }
        catch(Exception _ex) { }
    }

    private void handleJoin()
    {
        IxmetoServer.logger.debug("Neuer Spieler meldet sich an.");
        try
        {
            String s = messages.readValue("JOIN").trim();
            String s1 = messages.readValue("PASSWD").trim();
            // The checks run in this order: game exists, game not finished, password matches. Each
            // failure sends its own error and closes the socket.
            Game game = IxmetoServer.getGame(s);
            if(game == null)
            {
                IxmetoServer.logger.warn((new StringBuffer()).append("Spiel ").append(s).append(" nicht vorhanden").toString());
                getWriter(clientSocket).println((new StringBuffer()).append("ERROR ").append(de.ixmeto.server.ServerConstants.errorMessage1029).toString());
                closeSocket();
                return;
            }
            if(game.finished)
            {
                IxmetoServer.logger.warn("Das Spiel ist schon beendet. Anmeldung unmoeglich.");
                getWriter(clientSocket).println((new StringBuffer()).append("ERROR ").append(de.ixmeto.server.ServerConstants.errorMessage1026).toString());
                closeSocket();
                return;
            }
            if(!game.checkPassword(s1))
            {
                IxmetoServer.logger.warn("Falsches Passwort");
                getWriter(clientSocket).println((new StringBuffer()).append("ERROR ").append(de.ixmeto.server.ServerConstants.errorMessage1030).toString());
                closeSocket();
                return;
            }
            Object obj = "";
            int i = 0;
            String s2 = messages.readValue("NAME").trim();
            // The ALTER value is stored in the connection's number field.
            int j = messages.readInt("ALTER");
            PlayerConnection playerconnection = new PlayerConnection(clientSocket, game);
            playerconnection.name = s2;
            playerconnection.number = j;
            try
            {
                game.addPlayer(playerconnection);
                IxmetoServer.writeLog((new StringBuffer()).append("JOIN ").append(s).toString());
            }
            catch(GameAlreadyExistsException _ex)
            {
                // A rejected player is answered through the PlayerConnection, and then the socket
                // is closed. No thread has been started yet.
                playerconnection.sendLine((new StringBuffer()).append("ERROR ").append(de.ixmeto.server.ServerConstants.errorMessage1020).toString());
                closeSocket();
                return;
            }
            Thread thread = new Thread(playerconnection);
            thread.setName(s2);
            thread.start();
            game.start();
        }
        catch(ProtocolException protocolexception)
        {
            IxmetoServer.logger.error("Internal parsing error.", protocolexception);
            closeSocket();
        }
    }

    private void handleWatch()
    {
        IxmetoServer.logger.debug("Neuer Zuschauer meldet sich an.");
        PrintWriter printwriter = getWriter(clientSocket);
        try
        {
            String s = messages.readValue("WATCH").trim();
            Game game = IxmetoServer.getGame(s);
            if(game == null)
            {
                IxmetoServer.logger.warn((new StringBuffer()).append("Spiel ").append(s).append(" nicht vorhanden").toString());
                printwriter.println((new StringBuffer()).append("ERROR ").append(de.ixmeto.server.ServerConstants.errorMessage1019).toString());
                closeSocket();
            } else
            {
                Object obj = "";
                String s1 = messages.readValue("NAME");
                ViewerHandler viewerhandler = new ViewerHandler(clientSocket, game);
                viewerhandler.playerName = s1;
                game.addSpectator(viewerhandler);
                Thread thread = new Thread(viewerhandler);
                thread.setName((new StringBuffer()).append("Zuschauer_").append(s1).toString());
                thread.start();
            }
        }
        catch(Exception exception)
        {
            IxmetoServer.logger.info("Fehler in der Zuschaueranmeldung", exception);
            printwriter.println((new StringBuffer()).append("ERROR ").append(de.ixmeto.server.ServerConstants.errorMessage1024).toString());
            closeSocket();
        }
    }

    private void createGame(int i, String s, String s1, int j)
        throws GameAlreadyExistsException
    {
        // Locking games makes the containsKey/get/put sequence atomic with respect to other
        // createGame calls.
        synchronized(IxmetoServer.games)
        {
            if(IxmetoServer.games.containsKey(s))
            {
                Game game = (Game)de.ixmeto.server.IxmetoServer.games.get(s);
                // An existing game under this fixed name is aborted before the finished/sleeping
                // check.
                if(game.name.equals("ixmetoImmerSpiel"))
                    game.abort();
                // An existing entry is replaced only when it is finished or sleeping. Otherwise
                // the name stays taken.
                if(!game.finished && !game.sleeping)
                    throw new GameAlreadyExistsException();
            }
            Game game1 = new Game(i, s, s1, j);
            IxmetoServer.games.put(s, game1);
        }
    }

    Socket clientSocket;
    private ProtocolReader messages;
    private boolean running;
}
