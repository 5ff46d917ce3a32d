/*
 * A callback interface with one method, which is given the changed StoyanRecord.
 */
package events;

import rhen.taxiandroid.protocol.StoyanRecord;

/**
 * Told about a stand whose record changed.
 */
public interface StoyanEventListener {
    void onEvent(StoyanRecord o);
}
