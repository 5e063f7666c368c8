/*
 * Serves a control socket: connections are accepted one at a time while Main reports the server
 * running, and a peer not at the local address is refused. Other peers are greeted, and their
 * messages are read through a Parser. KILL stops the server, QUIT closes the connection, and
 * LIST_CONNECTIONS gets a fixed reply. Any other message gets an error line. The socketConnected
 * flag is shared by the message loop and closeConnection and decides when the loop for one peer
 * ends, after which the next connection is accepted.
 */
package de.ixmeto.server;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

public class ControlHandler implements Runnable {

	private static Logger logger = Logger.getLogger(ControlHandler.class);

	private ServerSocket controlSocket;

	private boolean socketConnected = false;

	public ControlHandler(ServerSocket controlSocket) {
		this.controlSocket = controlSocket;
	}

	public void run() {
		// Main.isServerRunning() is read only before each accept, so a stop takes effect once the
		// current connection's message loop has returned.
		while (Main.isServerRunning()) {
			Socket remoteControlSocket = null;
			try {
				remoteControlSocket = controlSocket.accept();
				logger.info("Verbindung angenommen auf "
						+ remoteControlSocket);
				if (remoteControlSocket.getInetAddress() != null)
					socketConnected = true;

				PrintWriter pw = createPrintWriterForSocket(remoteControlSocket);

				// Only a peer whose address equals the one "localhost" resolves to reaches the
				// welcome; any other is told off, closed, and the loop goes back to accepting.
				if (!remoteControlSocket.getInetAddress().equals(
						InetAddress.getByName("localhost"))
						&& pw != null) {
					pw.write("You are not allowed to control this IxmeTo-server ...\n");
					pw.flush();
					closeConnection(remoteControlSocket);
					continue;
				}

				if (pw != null) {
					pw.write("Welcome to the control of this IxmeTo-server ...\n");
					pw.flush();
				}

				Parser parser = new Parser(remoteControlSocket);
				bearbeiteNachrichten(remoteControlSocket, parser);
			} catch (IOException e) {
				// A failed accept ends the whole process with exit status -27, not just this
				// thread.
				logger.fatal("Cannot accept Socket, dying.");
				System.exit(-27);
			}
		}
	}

	private synchronized void bearbeiteNachrichten(Socket rCS, Parser parser) {
		logger.debug("Bearbeite Nachrichten fuer: " + rCS);
		// Ends when closeConnection clears socketConnected, as QUIT and KILL do, or when the
		// parser returns null for a vanished peer.
		while (socketConnected) {
			final String nextMessage = parser.getMessage();

			if (nextMessage == null) {
				logger
						.warn("Andere Seite ist Tot...beende Nachrichten bearbeitung");
				closeConnection(rCS);
				socketConnected = false;
				return;
			}

			if (nextMessage.equals("KILL")) {
				killServer(rCS, parser);
				continue;
			}

			if (nextMessage.equals("LIST_CONNECTIONS")) {
				listConnections(rCS, parser);
				continue;
			}
			
			if (nextMessage.equals("QUIT")) {
				quitConnection(rCS, parser);
				continue;
			}

			// A message that is none of the three commands is answered with an error line quoting
			// it, then still handed to acceptMessage like the known ones, with WrongDataException
			// ignored.
			PrintWriter pw = createPrintWriterForSocket(rCS);

			if (pw != null) {
				pw.write("ERROR MESSAGE UNKNOWN: \"" + nextMessage + "\"\n");
				pw.flush();
			}

			try{
				parser.acceptMessage(nextMessage);
			} catch (WrongDataException wde){
				
			}
			logger.info("ignoring unknown message: " + nextMessage);

		}
	}

	private synchronized void killServer(Socket rCS, Parser parser) {
		try {
			parser.acceptMessage("KILL");
		} catch (WrongDataException e) {
		// not used
		}

		PrintWriter pw = createPrintWriterForSocket(rCS);
		if (pw != null) {
			pw.write("Stopping server ...\n");
			pw.flush();
		}

		Main.stopServer();
		closeConnection(rCS);
	}

	private synchronized void quitConnection(Socket rCS, Parser parser){
		try{
			parser.acceptMessage("QUIT");
		} catch (WrongDataException e){
			
		}
		closeConnection(rCS);
	}
	
	private synchronized void closeConnection(Socket rCS) {
		PrintWriter pw = createPrintWriterForSocket(rCS);
		if (pw != null) {
			pw.write("Bye!\n");
			pw.flush();
		}
		try {
			rCS.close();
			// The flag is cleared only once close returns without an IOException.
			socketConnected = false;
		} catch (IOException e) {
			logger.warn("Konnte Socket nicht schlie&szlig;en ", e);
		}
	}

	private synchronized void listConnections(Socket rCS, Parser parser) {
		try {
			parser.acceptMessage("LIST_CONNECTIONS");
		} catch (WrongDataException e) {
		// not used
		}
		PrintWriter pw = createPrintWriterForSocket(rCS);
		if (pw != null) {
			pw.write("Not yet implemented ...\n");
			pw.flush();
		}
	}

	private synchronized PrintWriter createPrintWriterForSocket(Socket rCS) {
		PrintWriter pw = null;
		try {
			// A new writer is made on every call; its autoflush covers println only, so callers
			// flush after write. On failure null is returned and callers skip the reply.
			pw = new PrintWriter(new OutputStreamWriter(rCS.getOutputStream(),
					"UTF-8"), true);
		} catch (IOException e) {
			logger.warn("Could not create PrintWriter: " + e);
		}
		return pw;
	}
}
