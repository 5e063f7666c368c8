package de.ixmeto.server;

/**
 * the BausteineException is thrown when a player does not have enough
 * building blocks for a move he wants to execute
 * 
 */
class BausteineException extends Exception {
}
