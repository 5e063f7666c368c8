/*
 * Checked exception that the move rules throw to reject a move, optionally with a message.
 */
package de.ixmeto.server;

public class MoveException extends Exception
{

	public MoveException() {
		super();
	}

	/**
	 * Carries the given text as the exception message.
	 */
	public MoveException(String s) {
		super(s);
	}

}
