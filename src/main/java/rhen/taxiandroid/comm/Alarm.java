/*
 * activate only starts the siren through the application's sound player; the class keeps no state.
 */
package rhen.taxiandroid.comm;

import rhen.taxiandroid.ngui.TaxiApplication;

/**
 * The local alarm after an alarm message reached the dispatcher: the siren sounds.
 */
public class Alarm {
    public void activate() {
        TaxiApplication.getInstance().getSoundPlayer().startSiren();
    }
}
