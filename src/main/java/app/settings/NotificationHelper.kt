/*
 * One shared instance holds the callsign; update replaces it, and it reads 0 until the first
 * update.
 */
package app.settings

import android.content.Context

/**
 * Keeps the callsign that the app's notifications name; AppSettings hands it over whenever the
 * callsign is read or changed.
 */
class NotificationHelper private constructor() {

    companion object {
        /**
         * The only instance, because the constructor is private.
         */
        val instance = NotificationHelper()
    }

    var callsign = 0
        private set

    fun update(context: Context, callsign: Int) {
        this.callsign = callsign
    }
}
