/*
 * Performs one-time setup of logging and server properties, safe to call from several threads.
 * initialize configures log4j from a "log4j.config" resource looked up relative to this class's
 * package, or falls back to log4j's basic console setup. It then loads "torfuserver.properties"
 * over a Properties object that defaults to the JVM system properties. A lock and a flag make
 * later calls return at once.
 */
package de.ixmeto.server;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class ServerConfig
{

    public ServerConfig()
    {
    }

    public static void initialize()
    {
        synchronized(lock)
        {
            if(initialized)
                return;
            URL url = ServerConfig.class.getResource("log4j.config");
            if(url != null)
                PropertyConfigurator.configure(url);
            else
                BasicConfigurator.configure();
            logger = Logger.getLogger(ServerConfig.class);
            // System properties serve only as defaults, so keys loaded from the file take
            // precedence over them.
            properties = new Properties(System.getProperties());
            try
            {
                InputStream inputstream = ServerConfig.class.getResourceAsStream("torfuserver.properties");
                if(inputstream == null)
                {
                    logger.warn("Could not find global properties file.");
                } else
                {
                    try
                    {
                        properties.load(inputstream);
                    }
                    finally
                    {
                        // The stream is closed even if load fails; that IOException reaches the
                        // outer catch and is only logged.
                        inputstream.close();
                    }
                }
            }
            catch(IOException _ex)
            {
                logger.warn("Could not load global properties file.");
            }
            // The flag is set even when the file is missing or unreadable, so loading is never
            // retried.
            initialized = true;
        }
    }

    private static Logger logger;
    private static Properties properties;
    private static boolean initialized = false;
    private static Object lock = new Object();

}
