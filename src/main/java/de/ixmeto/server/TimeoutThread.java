/*
 * Sleeps for a timeout of at least 1500 ms; only when interrupted does it wake threads waiting on
 * this object's monitor.
 */
package de.ixmeto.server;

import org.apache.log4j.Logger;

public class TimeoutThread
    implements Runnable
{

    public TimeoutThread(int ms)
    {
        // Short timeouts are raised, so for example 200 ms becomes 1500.
        if(ms < 1500)
            ms = 1500;
        timeout = ms;
    }

    public void run()
    {
        try
        {
            Thread.sleep(timeout);
            logger.debug("Timeout von " + timeout + " abgelaufen");
        }
        catch(InterruptedException _ex)
        {
            synchronized(this)
            {
                notifyAll();
            }
        }
    }

    public static Logger logger = Logger.getLogger(TimeoutThread.class);
    int timeout;

}
