/*
 * Turns an error number into a text from the de.ixmeto.server.messages bundle, read under key
 * "error.<n>". For example, getError(1003) gives "1003 " followed by that text. If the bundle
 * failed to load in the static block, or the key is missing, it gives "1003 no error message
 * available".
 */
package de.ixmeto.server;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

public class Intl {
	private static ResourceBundle messages;

	public static Logger logger = Logger.getLogger(Intl.class);

	static {
		try {
			messages = ResourceBundle
					.getBundle("de.ixmeto.server.messages");
		} catch (MissingResourceException e) {
			logger.error("cannot locate message bundle", e);
		}
	}

	public static String getError(int errno) {
		String err = Integer.toString(errno);
		String message = "no error message available";
		if (messages != null) {
			try {
				message = messages.getString("error.".concat(err));
			} catch (MissingResourceException e) {
				logger.warn("missing resource ", e);
			}
		}
		return err.concat(" ").concat(message);
	}

}
