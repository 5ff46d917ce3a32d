package rhen.taxiandroid.comm;

import logging.Logger2;
import logging.LoggerFactory;

/**
 * Writes to the app log when the free-order list and an order from it are opened.
 */
public class FreeListTracker {
    private static final Logger2 log = LoggerFactory.getLogger(FreeListTracker.class);

    public void onListOpened() { log.info("free order list opened"); }

    public void onOrderOpened() { log.info("free order opened"); }
}
