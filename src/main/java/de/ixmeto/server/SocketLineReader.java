package de.ixmeto.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Utility class to read lines from sockets and to decide what he got.
 * 
 */
public class SocketLineReader {

    public static Logger logger = Logger.getLogger(SocketLineReader.class);

    private Socket socket;

    public SocketLineReader(Socket socket) {
        this.socket = socket;
        try {
            this.reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
        } catch (IOException x) {
        }
    }

    BufferedReader reader;

    /**
     * try to read the next command (first word of the line) but let the reader
     * reset to the start position. This method must return the next command or
     * null on error. NB: The method must not throw any errors so the
     * loop expectCommand->execute->loop is terminated by the client closing the
     * socket
     * 
     */
    public String peekCommand() {

        // try to parse the next Command
        try {
            // The 16 KiB mark limit bounds how long a line may be and still be reset; reading past
            // it makes reset throw an IOException, which here closes the socket.
            reader.mark(16 * 1024);
            String command = reader.readLine();

            // if there is no other word in the line return the whole line
            reader.reset();
            // The reset happens before the null check, so the line stays unread for the following
            // expect call; null means end of stream.
            if (command == null) {
                return null;
            } else if (command.indexOf(' ') == -1) {
                return command;
            } else {
                // Only the first word is returned, so "PLAN 3" gives "PLAN"; a line without a
                // space is returned whole.
                return command.substring(0, command.indexOf(' '));
            }
        } catch (IOException x) {
            // connection is dead... we must close
            logger.debug("Der Reader sagt nichts mehr. Mache den Socket platt.");
            try {
                socket.close();
            } catch (IOException x2) {
                logger.debug("Der Socket ist unsterblich. Weiss nicht mehr weiter!");
            }
        }
        // Reached only after an IOException, once the socket close was attempted.
        return null;
    }

    public int expectInt(String expect) throws ProtocolException {

        try {
            reader.mark(16 * 1024);
            String cmd = reader.readLine();
            // This is a prefix match, so any line starting with the expected text counts.
            if (cmd != null && cmd.startsWith(expect)) {
                // cmd does exist
                if (cmd.indexOf(' ') < 0)
                    throw new ProtocolException("no integer after " + expect);
                // The number is everything after the first space, trimmed, so "X 12 " gives 12
                // while "X 1 2" raises a ProtocolException.
                return Integer.parseInt(cmd.substring(cmd.indexOf(' ')).trim());
            } else {
                // reset the reader so we can try again
                reader.reset();
                throw new ProtocolException("Expected " + expect + " but found " + cmd);
            }
        } catch (NumberFormatException x) {
            throw new ProtocolException("bad integer after " + expect);
        } catch (IOException x) {
            throw new ProtocolException("read error after " + expect);
        }
    }

    public String expectValue(String expect) throws ProtocolException {

        try {
            reader.mark(16 * 1024);
            String cmd = reader.readLine();
            if (cmd != null && cmd.startsWith(expect)) {
                // cmd does exist
                if (cmd.indexOf(' ') < 0)
                    return "";
                // The value keeps everything after the first space untrimmed, so "NAME a b" gives
                // "a b".
                return cmd.substring(cmd.indexOf(' ') + 1);
            } else {
                // reset the reader so we can try again
                reader.reset();
                throw new ProtocolException("Expected " + expect + " but found " + cmd);
            }
        } catch (IOException x) {
            throw new ProtocolException("read error after " + expect);
        }
    }

    /**
     * A matching line is consumed; on a mismatch the line stays unread for the next attempt.
     */
    public void expectLine(String expect) throws ProtocolException {
        try {
            reader.mark(16 * 1024);
            String command = reader.readLine();
            if (command != null && command.startsWith(expect)) {
                // this was the expected command go on!
                return;
            } else {
                // not the command we expected. let it stand there
                reader.reset();
                throw new ProtocolException("Expected " + expect + " but found " + command);
            }
        } catch (IOException x) {
            throw new ProtocolException("read error at " + expect);
        }
    }

}
