package de.ixmeto.server;

/*--------------------Eine Exception fuer Protokollfehler-----------*/

public class ProtocolException extends Exception {
	/**
	 * ProtocolReader.expect throws this. The text is the detail message.
	 */
	public ProtocolException(String txt) {
		super(txt);
	}
}
