/*
 * Public checked exception with no message, built by its no-argument constructor.
 */
package de.ixmeto.server;

public class ServerException extends Exception {
	public ServerException() {
		super();
	}
}
