/*
 * Turns app events into lines of the app log and forwards reconnect and disconnect to whatever
 * Session is running; the only thing it keeps is the current activity. Every public notifier goes
 * through event, so all lines share one prefix.
 */
package app.settings

import android.app.Activity
import android.app.Application
import org.slf4j.LoggerFactory
import rhen.taxiandroid.comm.Session

/**
 * The app's tracker (TaxiApplication.tracker, Session.sessionService): reconnect and disconnect act
 * on the current Session, the activity it is handed is kept, and the events it is told are written
 * to the app log.
 */
class SessionService(private val app: Application) {

    companion object {
        private val log = LoggerFactory.getLogger(SessionService::class.java)

        /**
         * Called once from TaxiApplication.onCreate, before the settings are read.
         */
        fun init(app: Application) {
            // Only logs the package name; nothing is kept.
            log.info("tracker init: " + app.packageName)
        }
    }

    /**
     * The activity last handed over in its onStart.
     */
    var currentActivity: Activity? = null
        private set

    /**
     * Each activity handed over is also logged by its simple class name, e.g. "screen frmTemp".
     */
    fun setActivity(activity: Activity) {
        currentActivity = activity
        event("screen " + activity.javaClass.simpleName)
    }

    fun reconnect() {
        event("reconnect")
        // Session.current() is null while the service is not running; then only the log line is
        // written.
        Session.current()?.reconnect()
    }

    fun disconnect() {
        event("disconnect")
        Session.current()?.disconnect()
    }

    fun onAlarmSent() = event("alarm sent")
    fun notifyBlocked() = event("blocked")
    fun notifyTripStarted() = event("trip started")
    fun notifyNoOrder() = event("trip without order")
    /**
     * The cost is written as Kotlin's default Double text, e.g. 150.0 for 150.
     */
    fun notifyTripFinished(cost: Double) = event("trip finished, cost $cost")
    fun onReservOrderShown() = event("reserved order shown")
    fun onPredlagAccepted() = event("offer accepted")
    fun onPredlagRejected() = event("offer rejected")
    fun onOrderRefused() = event("reserved order refused")
    fun onOrderAccepted() = event("reserved order accepted")
    fun onMessageShown() = event("push message shown")
    fun sendRating(rating: Int) = event("rating $rating")
    fun sendTrackStatus() = event("track status")
    fun sendTrackMessage(message: String) = event("track: $message")

    private fun event(name: String) {
        log.info("event: $name")
    }
}
