package de.ixmeto.server;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

public class ErrorMessages {

    private static ResourceBundle messageBundle;

    public static Logger logger = Logger.getLogger(ErrorMessages.class);

    static {
        try {
            // A missing bundle is only logged; messageBundle then stays null and every code gets
            // the fallback text.
            messageBundle = ResourceBundle.getBundle("de.ixmeto.server.messages");
        } catch (MissingResourceException mree) {
            logger.error("cannot locate message bundle", mree);
        }
    }

    /**
     * static method to convert error codes to their text representation as
     * specified in the ressource bundle messages
     * 
     * @param errornumber
     *            the number of the error message
     */
    public static String formatError(int errornumber) {
        String number = Integer.toString(errornumber);
        String errortext = "no error message available";

        if (messageBundle != null) {
            try {
                // A missing key keeps the fallback text.
                errortext = messageBundle.getString("error." + number);
            } catch (MissingResourceException x) {
                logger.warn("missing resource ", x);
            }
        }
        // The code comes first, then a space and the text, so 1026 gives "1026 " plus the value of
        // key error.1026.
        return number + " " + errortext;
    }
}
