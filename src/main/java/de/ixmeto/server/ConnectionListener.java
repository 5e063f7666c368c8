/*
 * Runs the server's control port: while IxmetoServer.isRunning, it accepts a connection and
 * rejects any whose address differs from what "localhost" resolves to. A local client is greeted
 * and served on this same thread by handleMessages, so only one control session runs at a time.
 * KILL shuts the server down, QUIT closes the session, LIST_CONNECTIONS gets a placeholder reply,
 * and anything else gets an error line. The running flag links the accept loop and the handlers:
 * it is set on accept and cleared when the connection closes.
 */
package de.ixmeto.server;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

public class ConnectionListener
    implements Runnable
{

    public ConnectionListener(ServerSocket serversocket)
    {
        running = false;
        serverSocket = serversocket;
    }

    public void run()
    {
        do
        {
            if(!IxmetoServer.isRunning())
                break;
            PrintWriter printwriter = null;
            try
            {
                // accept blocks; an IOException here ends the whole process with exit status -27.
                Socket socket = serverSocket.accept();
                logger.info("Verbindung angenommen auf " + socket);
                if(socket.getInetAddress() != null)
                    running = true;
                printwriter = getWriter(socket);
                // getByName returns a single address, and the rejection is written with write plus
                // an explicit flush, because auto-flush only applies to println.
                if(!socket.getInetAddress().equals(InetAddress.getByName("localhost")) && printwriter != null)
                {
                    printwriter.write("You are not allowed to control this IxmeTo-server ...\n");
                    printwriter.flush();
                    closeConnection(socket);
                    continue;
                }
                if(printwriter != null)
                {
                    printwriter.write("Welcome to the control of this IxmeTo-server ...\n");
                    printwriter.flush();
                }
                ProtocolReader protocolreader = new ProtocolReader(socket);
                // Blocks until the session ends, so no further connection is accepted meanwhile.
                handleMessages(socket, protocolreader);
            }
            catch(IOException _ex)
            {
                logger.fatal("Cannot accept Socket, dying.");
                System.exit(-27);
            }
        } while(true);
    }

    /**
     * Loops until running is false, which happens when closeConnection succeeds or when the peer
     * has gone away.
     */
    private synchronized void handleMessages(Socket socket, ProtocolReader protocolreader)
    {
        logger.debug("Bearbeite Nachrichten fuer: " + socket);
        do
        {
            if(!running)
                break;
            String command = protocolreader.readCommand();
            if(command == null)
            {
                logger.warn("Andere Seite ist Tot...beende Nachrichten bearbeitung");
                closeConnection(socket);
                running = false;
                break;
            }
            if(command.equals("KILL"))
                handleKill(socket, protocolreader);
            else
            if(command.equals("LIST_CONNECTIONS"))
                handleListConnections(socket, protocolreader);
            else
            if(command.equals("QUIT"))
                handleQuit(socket, protocolreader);
            else
            {
                PrintWriter printwriter = getWriter(socket);
                if(printwriter != null)
                {
                    printwriter.write("ERROR MESSAGE UNKNOWN: \"" + command + "\"\n");
                    printwriter.flush();
                }
                try
                {
                    // Called to consume the unknown message; protocol errors from it are ignored.
                    protocolreader.expect(command);
                }
                catch(ProtocolException _ex) { }
                logger.info("ignoring unknown message: " + command);
            }
        } while(true);
    }

    private synchronized void handleKill(Socket socket, ProtocolReader protocolreader)
    {
        try
        {
            protocolreader.expect("KILL");
        }
        catch(ProtocolException _ex) { }
        PrintWriter printwriter = getWriter(socket);
        if(printwriter != null)
        {
            printwriter.write("Stopping server ...\n");
            printwriter.flush();
        }
        // "Stopping server" is flushed before shutdown, and the connection is closed after it.
        IxmetoServer.shutdown();
        closeConnection(socket);
    }

    private synchronized void handleQuit(Socket socket, ProtocolReader protocolreader)
    {
        try
        {
            protocolreader.expect("QUIT");
        }
        catch(ProtocolException _ex) { }
        closeConnection(socket);
    }

    /**
     * Sends "Bye!" before closing; running is cleared only if the close succeeds, and that ends
     * the handleMessages loop.
     */
    private synchronized void closeConnection(Socket socket)
    {
        PrintWriter printwriter = getWriter(socket);
        if(printwriter != null)
        {
            printwriter.write("Bye!\n");
            printwriter.flush();
        }
        try
        {
            socket.close();
            running = false;
        }
        catch(IOException ioexception)
        {
            logger.warn("Konnte Socket nicht schlie&szlig;en ", ioexception);
        }
    }

    private synchronized void handleListConnections(Socket socket, ProtocolReader protocolreader)
    {
        try
        {
            protocolreader.expect("LIST_CONNECTIONS");
        }
        catch(ProtocolException _ex) { }
        PrintWriter printwriter = getWriter(socket);
        if(printwriter != null)
        {
            printwriter.write("Not yet implemented ...\n");
            printwriter.flush();
        }
    }

    /**
     * Builds a new auto-flushing UTF-8 writer for each call and returns null, after logging, if
     * the output stream is unavailable.
     */
    private synchronized PrintWriter getWriter(Socket socket)
    {
        PrintWriter printwriter = null;
        try
        {
            printwriter = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"), true);
        }
        catch(IOException ioexception)
        {
            logger.warn("Could not create PrintWriter: " + ioexception);
        }
        return printwriter;
    }

    private static Logger logger = Logger.getLogger(ConnectionListener.class);
    private ServerSocket serverSocket;
    private boolean running;

}
