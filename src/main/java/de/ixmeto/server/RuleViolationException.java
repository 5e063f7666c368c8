/*
 * Checked exception with no members; only its type distinguishes it.
 */
package de.ixmeto.server;

public class RuleViolationException extends Exception {

}
