/*
 * Checked exception that only passes its message text to Exception.
 */
package de.ixmeto.server;

class AktionskarteException extends Exception{
    AktionskarteException(String s) {
        super(s);
    }
}
