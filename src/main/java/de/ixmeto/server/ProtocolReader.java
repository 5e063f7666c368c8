package de.ixmeto.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

import org.apache.log4j.Logger;

public class ProtocolReader {

    /** Der log4j-Logger. */
    public static Logger logger = Logger
            .getLogger(ProtocolReader.class);

    /** Der zugehörige Socket. */
    private Socket socket;

    /**
     * Der BufferedReader, aus dem die Nachrichten gelesen werden.
     */
    BufferedReader reader;

    /**
     * Konstrutor braucht einen Socket und erzeugt dann einen Reader.
     */
    public ProtocolReader(Socket s) {
        this.socket = s;
        try {
            reader = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
        } catch (IOException e) {

        }
    }

    /**
     * Liest das Kommando der nächsten Zeile, ohne die Zeile zu verbrauchen.
     * 
     * @return a String, null im Fehlerfall
     */
    public String readCommand() {

        // folgender Hack muss vorgenommen werden, damit der Reader
        // nicht immer die ganze Nachricht "verliert"!
        try {
            // Marks the stream, reads the line, then resets, so the whole line stays unread for
            // the next read call. A line longer than 16384 characters makes reset fail. That
            // failure lands in the IOException branch and closes the socket.
            reader.mark(16384);
            String s = reader.readLine();
            reader.reset();
            if (s == null) {
                return null;
            } else {
                // Plausibilisierung
                // Wenn kein Leerzeichen gefunden wird, ist alles klar!
                if (s.indexOf(' ') == -1) {
                    return s;
                } else {
                    // sonst ist die Nachricht syntaktisch nicht richtig
                    // aufgebaut
                    // oder ich habe mich vertan...
                    // da nicht klar ist, welcher Fall vorliegen muss,
                    // gebe ich mich damit zufrieden...
                    return s.substring(0, s.indexOf(' '));
                }
            }
        } catch (IOException e) {
            logger.debug("Der Reader sagt nichts mehr. Mache den Socket platt.");
            try {
                // Once the reader fails, the connection is given up, and later reads see the
                // closed socket.
                this.socket.close();
            } catch (IOException e1) {
                logger.debug("Der Socket ist unsterblich. Weiss nicht mehr weiter!");
            }
            return null;
        }
    }

    /**
     * Das reader-Objekt einen Wert lesen. Wirft Exception, wenn der falsche Wert
     * dasteht.
     * 
     * @throws ProtocolException
     */
    public int readInt(String id) throws ProtocolException {
        try {
            reader.mark(16384);
            String s = reader.readLine();
            if (s != null && s.startsWith(id)) {
                if (s.indexOf(' ') < 0) {
                    throw new ProtocolException("no integer after " + id);
                } else {
                    // Parses everything after the first space, trimmed, so "RUNDE 12" gives 12.
                    return Integer.parseInt(s.substring(s.indexOf(' ')).trim());
                }
            } else {
                // Puts the line back, so a caller can try another id on the same line.
                reader.reset();
                throw new ProtocolException("Expected " + id
                        + " but found " + s);
            }
        } catch (NumberFormatException e) {
            throw new ProtocolException("bad integer after " + id);
        } catch (IOException e) {
            throw new ProtocolException("read error after " + id);
        }

    }

    /**
     * Liest den Rest der Zeile.
     * 
     * @throws ProtocolException
     */
    public String readValue(String id) throws ProtocolException {
        try {
            reader.mark(16384);
            String s = reader.readLine();
            if (s != null && s.startsWith(id)) {
                if (s.indexOf(' ') < 0) {
                    // A line holding only the id, with no value, gives an empty string.
                    return "";
                } else {
                    // Unlike readInt, the value is not trimmed, so "NAME a b" gives "a b".
                    return s.substring(s.indexOf(' ') + 1);
                }
            } else {
                reader.reset();
                throw new ProtocolException("Expected " + id
                        + " but found " + s);
            }
        } catch (IOException e) {
            throw new ProtocolException("read error after " + id);
        }
    }

    public void expect(String id) throws ProtocolException{
        try {
		reader.mark(16384);
		String s = reader.readLine();
		// This is a prefix match, so a line "ABCD" is accepted when "AB" is expected. The matched
		// line is consumed.
		if (s != null && s.startsWith(id)) {
		    return;
		} else {
		    reader.reset();
		    throw new ProtocolException("Expected " + id + " but found " + s);
		}
	    } catch (IOException e) {
		throw new ProtocolException("read error at " + id);
	    }
    }
}
