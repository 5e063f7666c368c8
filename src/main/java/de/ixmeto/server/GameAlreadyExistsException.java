/*
 * Checked exception that createGame throws when an active game already uses the requested name.
 */
package de.ixmeto.server;

public class GameAlreadyExistsException extends Exception
{

    public GameAlreadyExistsException()
    {
    }
}
