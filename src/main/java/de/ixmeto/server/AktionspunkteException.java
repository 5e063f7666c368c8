package de.ixmeto.server;

/**
 * The AktionspunkteException is thrown when a player has too few action-points
 * to execute a move
 * 
 */
class AktionspunkteException extends Exception {
}
