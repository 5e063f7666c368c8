package de.ixmeto.server;

import org.apache.log4j.Logger;

public class TimeoutThread
    implements Runnable
{

    /**
     * Timeouts below 1500 ms are raised to 1500. For example 1000 becomes 1500.
     */
    public TimeoutThread(int i)
    {
        if(i < 1500)
            i = 1500;
        timeout = i;
    }

    public void run()
    {
        try
        {
            Thread.sleep(timeout);
            logger.debug((new StringBuffer()).append("Timeout von ").append(timeout).append(" abgelaufen").toString());
        }
        catch(InterruptedException _ex)
        {
            // Only an interrupt wakes the threads waiting on this object. A normal expiry just
            // logs.
            synchronized(this)
            {
                notifyAll();
            }
        }
    }

    public static Logger logger = Logger.getLogger(de.ixmeto.server.TimeoutThread.class);
    int timeout;

}
