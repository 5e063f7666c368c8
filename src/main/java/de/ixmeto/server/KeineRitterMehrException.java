package de.ixmeto.server;

/**
 * KeineRitterMehrException is thrown when a player does not have more place to
 * put his Ritter
 * 
 */
public class KeineRitterMehrException extends Exception {
}
