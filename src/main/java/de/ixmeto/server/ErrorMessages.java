/*
 * Turns numeric error ids into text lines of the form "<id> <text>", looking up the key
 * "error.<id>" in a resource bundle that is loaded once when the class is initialized. If the
 * bundle or a key is missing, the failure is logged and a fixed fallback text is used, so callers
 * always get a string back.
 */
package de.ixmeto.server;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

public class ErrorMessages {
    private static ResourceBundle messages;
    
    /**
     * This must stay above the static block, which logs through it.
     */
    public static Logger logger = Logger.getLogger(ErrorMessages.class);

    static {
        try {
            messages = ResourceBundle.getBundle("de.ixmeto.server.messages");
        }
        catch(MissingResourceException e) {
            logger.error("cannot locate message bundle", e);
        }
    }

    public static String errorMessage(int id) {
        String text = "no error message available";
        String idAsString = Integer.toString(id);
        if(messages != null) {
            try {
                text = messages.getString("error." + idAsString);
            }
            catch(MissingResourceException e) {
                logger.warn("missing resource ", e);
            }
        }

        // For id 7 with no matching bundle entry, this returns "7 no error message available".
        return idAsString + " " + text;
    }

    /** The name ServerConstants calls errorMessage by. */
    public static String formatError(int id) {
        return errorMessage(id);
    }
}
