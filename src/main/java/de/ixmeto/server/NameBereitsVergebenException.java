package de.ixmeto.server;

/**
 * Exception, ausgeloest, wenn ein Name bereits vergeben ist.
 * 
 */
public class NameBereitsVergebenException extends Exception {}
