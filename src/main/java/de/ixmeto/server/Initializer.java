package de.ixmeto.server;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Initializes the logging engine. If the resource log4j.config exists next to
 * this class it is used to configure the logging engine, otherwise the basic
 * configuration from log4j is used. Also loads the global properties file
 * torfuserver.properties.
 * 
 * 
 */
public class Initializer {

	private static Logger logger;

	private static boolean ready = false;

	private static Object sync = new Object();

	private static Properties prop;

	/**
	 * Performs the inititialization. Might be called more than once, will always
	 * return immediately after the first time.
	 */
	public static void init() {
		// The lock on sync makes concurrent callers configure log4j and load the properties only
		// once. ready is set last.
		synchronized (sync) {
			if (ready == true) {
				return;
			}
			URL url = Initializer.class.getResource("log4j.config");
			if (url != null) {
				PropertyConfigurator.configure(url);
			} else {
				BasicConfigurator.configure();
			}
			logger = Logger.getLogger(Initializer.class);

			// System properties act as defaults and the file's entries override them. A missing or
			// unreadable file leaves only the defaults.
			prop = new Properties(System.getProperties());
			try {
				InputStream is = Initializer.class
						.getResourceAsStream("torfuserver.properties");
				if (is == null) {
					logger.warn("Could not find global properties file.");
				} else {
					try {
						prop.load(is);
					} finally {
						is.close();
					}
				}
			} catch (IOException ex) {
				logger.warn("Could not load global properties file.");
			}
			ready = true;
		}
	}
}
