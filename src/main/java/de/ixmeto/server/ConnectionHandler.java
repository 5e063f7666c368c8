/*
 * Accepts administrative connections on its own ServerSocket and serves them one at a time in the
 * accepting thread, since accept is not called again until handleMessages returns. Only peers
 * whose address equals the one that localhost resolves to are greeted; all others get a refusal
 * line and are closed. The commands KILL, LIST_CONNECTIONS and QUIT are dispatched in a loop
 * driven by the running flag, which closeSocket clears.
 */
package de.ixmeto.server;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Bearbeitet die Server-Verwaltungs-Anmeldungen.
 */
public class ConnectionHandler implements Runnable {

    private static Logger log = Logger.getLogger(ConnectionHandler.class);
    private ServerSocket serverSocket;
    /**
     * Shared by the accept loop and all handlers; closeSocket and a dead peer set it to false,
     * which ends handleMessages.
     */
    private boolean running = false;

    public ConnectionHandler(ServerSocket serverSocket) {
        this.serverSocket = serverSocket;
    }

    public void run() {

        // Main.isRunning is checked again only after each client is done, because accept blocks
        // until the next connection.
        while (Main.isRunning()) {
            Socket verbindungsSocket = null;
            try {
                verbindungsSocket = serverSocket.accept(); // Verbindung abwarten
                log.info("Verbindung angenommen auf " + verbindungsSocket);
                if (verbindungsSocket.getInetAddress() != null) {
                    running = true;
                }

                PrintWriter out = createWriter(verbindungsSocket);

                // The peer address is compared with the address that localhost resolves to, and
                // any other source is turned away.
                if (!verbindungsSocket.getInetAddress().equals(InetAddress.getByName("localhost"))) {
                    if (out!=null) {
                        out.write("You are not allowed to control this IxmeTo-server ...\n");
                        out.flush();
                    }
                    closeSocket(verbindungsSocket);
                    running = false;
                    continue;
                }

                if (out!=null) {
                    out.write("Welcome to the control of this IxmeTo-server ...\n");
                    out.flush();
                }


                SocketLineReader reader = new SocketLineReader(verbindungsSocket);
                handleMessages(verbindungsSocket, reader);
            } catch (IOException e) {
                log.fatal("Cannot accept Socket, dying.");
                // An IOException from accept or from resolving localhost ends the whole process
                // with exit status -27.
                System.exit(-27);
            }

        }
    }
    
    /**
     * 
     * @param client
     */
    private synchronized void handleMessages(Socket client, SocketLineReader reader) {
        log.debug("Bearbeite Nachrichten fuer: " + client);

        // Runs until closeSocket or a null command clears running; LIST_CONNECTIONS and unknown
        // commands keep the loop going.
        while (running) {
            String command = reader.peekCommand();

            if (command == null) {
                log.warn("Andere Seite ist Tot...beende Nachrichten bearbeitung");
                running = false;
                break;
            }
            
            if (command.equals("KILL")) {
                stopServer(client, reader);
            } else if (command.equals("LIST_CONNECTIONS")) {
                listConnections(client, reader);
            } else if (command.equals("QUIT")) {
            	handleQuit(client, reader);
            } else {
                PrintWriter out = createWriter(client);
                if (out != null) {
                    out.write("ERROR MESSAGE UNKNOWN: \"" + command + "\"\n");
                    out.flush();
                }

                try {
                	// The unknown line is consumed so that the next peek sees the following
                	// command; a parse failure is ignored.
                	reader.expectLine(command);
                } catch (ProtocolException e) {}
                log.info("ignoring unknown message: " + command);
            }
        }
    }

    /**
     * 
     * @param client
     * @param reader
     */
    private synchronized void stopServer(Socket client, SocketLineReader reader) {
        try {
        	reader.expectLine("KILL");
        } catch (ProtocolException e) {}
        
        PrintWriter out = createWriter(client);
        if (out != null) {            
			out.write("Stopping server ...\n");
			out.flush();
		}
        
        // Main.shutdown runs before the control socket is closed, so "Stopping server" is written
        // first and "Bye!" follows from closeSocket.
        Main.shutdown();
        closeSocket(client);
    }

    private synchronized void handleQuit(Socket client, SocketLineReader reader) {
        try {
        	reader.expectLine("QUIT");
        } catch (ProtocolException e) {}
		closeSocket(client);
	}

	private synchronized void closeSocket (Socket client) {
        // Every close sends "Bye!" first, including the close after refusing a non-local peer.
        PrintWriter out = createWriter(client);
        if (out != null) {            
			out.write("Bye!\n");
			out.flush();
		}
        try {
            client.close();
            running = false;
        } catch (IOException e) {
            log.warn("Konnte Socket nicht schlie&szlig;en ", e);
        }
    }
 	
    /**
     * 
     * @param client
     * @param reader
     */
    private synchronized void listConnections(Socket client, SocketLineReader reader) {
        try {
        	reader.expectLine("LIST_CONNECTIONS");
        } catch (ProtocolException e) {}
               
        PrintWriter out = createWriter(client);
        if (out != null) {            
			out.write("Not yet implemented ...\n");
			out.flush();
		}
    }

    private synchronized PrintWriter createWriter(Socket client) {
        PrintWriter out = null;

        try {
            // Autoflush is set, but callers use write, which does not trigger autoflush, so they
            // call flush themselves.
            out = new PrintWriter(new OutputStreamWriter(client.getOutputStream(),"UTF-8"), true);
        } catch (IOException e) {
            log.warn("Could not create PrintWriter: " + e);
        }
        return out;
    }
}
