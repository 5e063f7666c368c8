package de.ixmeto.server;

import org.apache.log4j.Logger;

/**
 * Ein Timeout, der die angegebene Zeit wartet.
 * 
 */
public class Timeout implements Runnable {

    public static Logger logger = Logger
            .getLogger(Timeout.class);

    /** Die Wartezeit, die ablaufen soll in ms . */
    int milliseconds;

    /**
     * Konstruktor. Nimmt die Zeit in Millisekunden entgegen (mindestens 1500).
     */
    public Timeout(int ms) {
        // Shorter waits are raised to 1500 ms, and negative values are raised too.
        if (ms < 1500) {
            ms = 1500;
        }
        this.milliseconds = ms;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Runnable#run()
     */
    public void run() {
        try {
            Thread.sleep(this.milliseconds);
            logger.debug("Timeout von " + this.milliseconds + " abgelaufen");
        } catch (InterruptedException e) {
            // Waiters on this object are only woken when the sleep is interrupted. A normal expiry
            // notifies no one.
            synchronized (this) {
                this.notifyAll();
            }
        }
    }
}
