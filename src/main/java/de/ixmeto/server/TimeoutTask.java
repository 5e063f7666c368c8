package de.ixmeto.server;

import org.apache.log4j.Logger;

/**
 * Klasse zur ueberwachung der Aktionsphase auf Einhaltung des Timeouts.
 */
public class TimeoutTask implements Runnable {

    public static Logger logger = Logger.getLogger(TimeoutTask.class);

    // Timeout in Millisekunden.
    int timeoutMillis;

    /**
     * Erzeugt einen TimeoutTask. timeout wird in Millisekunden angegeben. Aus
     * technischen Gruenden ist ein Minimum von 1.5 Sekunden vorgesehen.
     */
    public TimeoutTask(int timeout) {
        // Values below 1500 ms are raised to 1500, so 800 becomes 1500 while 2000 stays.
        if (timeout < 1500) {
            // wegen der Kommunikation werden 1,5 Sekunden vorgesehen.
            timeout = 1500;
        }
        timeoutMillis = timeout;
    }

    /*
     * run() ist erst einmal stumpf. Wird nur das Monitor-Objekt freigegeben,
     * sodass der Thread wartet
     */
    public void run() {
        try {
            // Normal expiry only logs; an interrupt wakes threads waiting on this task's monitor
            // and returns without logging.
            Thread.sleep(timeoutMillis);
            logger.debug("Timeout von " + timeoutMillis + " abgelaufen");
        } catch (InterruptedException x) {
            synchronized (this) {
                notifyAll();
            }
            return;
        }
    }
}
