package de.ixmeto.server;

// eine uebergebene Aktion war nicht lesbar.
class CommandException extends Exception {

}
