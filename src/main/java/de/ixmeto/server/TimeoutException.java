/*
 * Package-private checked exception with no members; only its type distinguishes it.
 */
package de.ixmeto.server;

class TimeoutException extends Exception {

}
