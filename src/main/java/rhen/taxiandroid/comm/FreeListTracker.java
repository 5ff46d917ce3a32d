/*
 * Both methods only write a fixed info line to the log; nothing is kept or sent.
 */
package rhen.taxiandroid.comm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes to the app log when the free-order list and an order from it are opened.
 */
public class FreeListTracker {
    private static final Logger log = LoggerFactory.getLogger(FreeListTracker.class);

    public void onListOpened() { log.info("free order list opened"); }

    public void onOrderOpened() { log.info("free order opened"); }
}
