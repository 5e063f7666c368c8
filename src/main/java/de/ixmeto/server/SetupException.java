/*
 * Checked exception whose message is the given error text, passed to Exception.
 */
package de.ixmeto.server;

class SetupException extends Exception {
	SetupException(String errorMessage) {
		super(errorMessage);
	}
}
