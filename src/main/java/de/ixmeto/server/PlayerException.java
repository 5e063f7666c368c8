/*
 * Checked exception with no message, built only by its no-argument constructor.
 */
package de.ixmeto.server;

class PlayerException extends Exception {
	PlayerException() {
		super();
	}
}
