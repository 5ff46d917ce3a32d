/*
 * Base for the app's screens. In onCreate it applies the day or night theme, the screen
 * orientation and the volume stream from the application's settings. While a screen is resumed it
 * polls the session every second and reopens the main form when the event bus is inactive. One
 * second after resuming it opens frmMessage if the session holds notifications, and onPause
 * cancels both timers.
 */
package rhen.taxiandroid.ngui

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import app.resources.StyleRes
import rhen.taxiandroid.comm.Session
import app.settings.AppSettings

abstract class BaseActivity : Activity() {

    /**
     * Resolved on first access, not at construction; the !! throws if no session is current at
     * that moment, so subclasses may read it only once a session exists.
     */
    val session: Session by lazy { Session.current()!! }

    protected lateinit var prefs: AppSettings

    /**
     * Kept apart from pollHandler because removeCallbacksAndMessages(null) clears a whole handler,
     * and the two timers are cancelled under different conditions.
     */
    private val sessionCheckHandler = Handler()
    private val pollHandler: Handler = Handler()
    /**
     * Posted once per resume and never rescheduled, so it checks for messages at most once each
     * time a screen comes to the front.
     */
    private val sessionCheckTask = Runnable {
        showPendingMessages(this@BaseActivity)
    }

    private val log: Logger = LoggerFactory.getLogger(javaClass)

    // Re-checks the session every second while the activity is resumed
    private fun checkConnection() {
        val s = Session.current()

        // A null session is skipped, but the poll below still reschedules, so checking continues
        // until onPause.
        if (s != null && !s.eventBus.isActive()) {
            s.openMainForm()
        }

        pollHandler.postDelayed({
            checkConnection()
        }, 1000)
    }

    private fun applyOrientation(orientation: Int) {
        // Any value outside 0–3 leaves the requested orientation as it was.
        when (orientation) {
            0 -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            1 -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            2 -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
            3 -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        log.debug("onCreate");

        // Needs TaxiApplication.onCreate to have set prefs, which happens only in the main
        // process; otherwise this lateinit read throws.
        prefs = (application as TaxiApplication).prefs

        // The theme must be set before super.onCreate so the window and views are built with it.
        if (prefs.isDayTheme()) {
            setTheme(StyleRes.DayTheme)
        } else {
            setTheme(StyleRes.NightTheme)
        }

        super.onCreate(savedInstanceState)

        applyOrientation(prefs.getOrientation())

        // Hardware volume keys then change the media stream rather than the ringer while this
        // screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC)
    }

    override fun onDestroy() {
        log.debug("onDestroy")
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        log.debug("onNewIntent")
        super.onNewIntent(intent)
    }

    override fun onPause() {
        log.debug("onPause")
        // frmMessage neither posts nor cancels the message check, so it never schedules another
        // launch of itself.
        if (this !is frmMessage) {
            sessionCheckHandler.removeCallbacksAndMessages(null)
        }
        super.onPause()
        // Without this, checkConnection would keep rescheduling itself after the screen leaves the
        // foreground.
        pollHandler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        log.debug("onResume")
        if (this !is frmMessage) {
            sessionCheckHandler.postDelayed(sessionCheckTask, 1000)
        }
        prefs.setCurrentScreenName(javaClass.name)
        super.onResume()
        // Starts a new poll chain, which the matching onPause removes.
        checkConnection()
    }

    override fun onStart() {
        log.debug("onStart")
        // Registers this screen with the session's service on every start, before the superclass
        // call; with no session nothing is registered.
        Session.current()?.sessionService?.setActivity(this);
        super.onStart()
    }

    override fun onStop() {
        log.debug("onStop")
        super.onStop()
    }
}

private fun showPendingMessages(activity: BaseActivity) {
    val s = Session.current()

    if (s != null) {
        val msgs = s.notifications

        if (msgs != null && msgs.isNotEmpty()) {
            // The launch goes through the application context, which needs FLAG_ACTIVITY_NEW_TASK.
            // Nothing happens when the session is missing or its notifications are null or empty.
            val intent = Intent(activity.baseContext, frmMessage::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.application.startActivity(intent);
        }
    }
}
