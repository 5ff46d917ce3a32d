/*
 * Drives the app under Robolectric against local dispatch and HTTP servers. Construction grants
 * permissions, turns GPS on and writes the server ports into preferences. login then walks the
 * welcome screen, and pump turns the services and activities the app started into real ones. Tests
 * call login first, then awaitScreen or await, which poll the main looper while worker threads
 * talk to the servers, and finally stop in @After. session holds the one Session service, and
 * controllers keeps every activity built, so stop can tear them down newest first.
 */
package rhen.taxiandroid.comm

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.preference.PreferenceManager
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import app.settings.PermissionHelper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import res.R
import rhen.taxiandroid.ngui.TaxiApplication
import rhen.taxiandroid.ngui.frmLicenseInfo
import rhen.taxiandroid.ngui.frmWelcome
import stubs.server.DispatchStandIn
import stubs.server.HttpStandIn
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Shared steps of the session tests: the dispatch stand-in (and the HTTP one for the update check)
 * on free ports, the app's connection settings pointed at them, and Android's part: the services
 * and activities the app starts are created here, as the system would.
 */
class DispatchTestSupport {
    /**
     * The dispatch port is read back after start and written into both the main and the backup
     * connection settings below.
     */
    val dispatch: DispatchStandIn = DispatchStandIn(0, File("stubs/server/data/dispatch/dispatch.json")).start()
    private val http: HttpStandIn = HttpStandIn(0, File("stubs/server/data")).start()
    /**
     * Built by pump when the app starts Session and no session exists. It is destroyed and set
     * back to null when the app stops the service or stop runs.
     */
    private var session: ServiceController<Session>? = null
    /** The intents for other apps (dialer, maps), in order */
    val external = ArrayList<Intent>()
    /** Every activity the app started, in order */
    val opened = ArrayList<Activity>()
    /**
     * Every activity controller built here, including login's, in creation order, so stop can
     * close them in reverse.
     */
    private val controllers = ArrayList<ActivityController<*>>()

    init {
        val app = RuntimeEnvironment.getApplication()
        // Grants every permission PermissionHelper lists, so the app's permission checks pass
        // without a prompt.
        shadowOf(app).grantPermissions(*PermissionHelper.getAllPermissions())
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // the connection fields of frmPrefs
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(app.getString(R.string.serverUrl), "127.0.0.1")
            .putString(app.getString(R.string.port), dispatch.port.toString())
            .putString(app.getString(R.string.backupServerUrl), "127.0.0.1")
            .putString(app.getString(R.string.backupPort), dispatch.port.toString())
            .putString(app.getString(R.string.updatePort), http.port.toString())
            .commit()
    }

    /** The screens close before the session goes, as when the app is left */
    fun stop() {
        // Newest first, each inside its own runCatching, so a screen that fails to close does not
        // keep the others, the session or the servers from stopping.
        for (c in controllers.reversed()) runCatching { c.pause().stop().destroy() }
        // what the screens had posted runs while the session is still there
        ShadowLooper.idleMainLooper()
        session?.destroy()
        session = null
        dispatch.stop()
        http.stop()
    }

    /** The launcher screen after its update check; callsign and password entered, connect pressed */
    fun login(callsign: Int, password: String): frmWelcome {
        val app = RuntimeEnvironment.getApplication()
        // Built with the package's launch intent, as the launcher would start it; setup takes it
        // through create, start and resume.
        val c = Robolectric.buildActivity(frmWelcome::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        controllers.add(c)
        val welcome = c.get()
        // The looper runs until prefs.updateInfo.state is 3; the check itself goes to the HTTP
        // server on updatePort.
        await("update check") { (TaxiApplication.instance.prefs.updateInfo.state == 3).takeIf { it } }
        welcome.findViewById<EditText>(R.id.et_pozivnoy).setText(callsign.toString())
        welcome.findViewById<RadioButton>(R.id.rb_password).isChecked = true
        welcome.findViewById<EditText>(R.id.et_password).setText(password)
        welcome.onBtnLogin(null)
        // a new install shows the licence agreement first: the driver accepts it
        val lic = shadowOf(welcome).nextStartedActivityForResult
        if (lic?.intent?.component?.className == frmLicenseInfo::class.java.name) {
            val screen = Robolectric.buildActivity(frmLicenseInfo::class.java, lic.intent).setup().get()
            screen.findViewById<Button>(R.id.btn_accept).performClick()
            // The licence screen's result code and intent are passed back to welcome, so its
            // onActivityResult runs as it would after the real screen finished.
            shadowOf(welcome).receiveResult(lic.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        }
        return welcome
    }

    /** Runs the main looper a little and creates what the app started */
    fun pump() {
        // 100 ms of looper time lets delayed posts, such as the screens' timers, run.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Stops are handled before starts, so a stop followed by a restart in the same pump ends
        // with a freshly built session.
        while (true) {
            val intent = app.nextStoppedService ?: break
            if (intent.component?.className == Session::class.java.name) {
                session?.destroy()
                session = null
            }
        }
        while (true) {
            val intent = app.nextStartedService ?: break
            // Further starts while a session exists build nothing. startCommand(0, 1) passes no
            // flags and start id 1.
            if (intent.component?.className == Session::class.java.name && session == null) {
                session = Robolectric.buildService(Session::class.java, intent).create().startCommand(0, 1)
            }
        }
        while (true) {
            val intent = app.nextStartedActivity ?: break
            // An intent with no component is meant for another app, such as a dialer or a map app,
            // so it is only recorded.
            if (intent.component == null) {
                external.add(intent)
                continue
            }
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Activity>
            val c = Robolectric.buildActivity(cls, intent).setup()
            controllers.add(c)
            opened.add(c.get())
        }
    }

    /** The last screen of this class the app opened, waiting for it */
    fun <T : Activity> awaitScreen(cls: Class<T>): T = await(cls.simpleName) { pump(); opened.lastOrNull { cls.isInstance(it) }?.let { cls.cast(it) } }

    fun <T> await(what: String, f: () -> T?): T = awaitValue(what, f)
}

/** Runs the main looper until the value appears (worker threads talk to the stand-ins); shared by the test helpers */
fun <T> awaitValue(what: String, f: () -> T?): T {
    // Twenty seconds of real wall-clock time, not looper time. The 20 ms sleep between polls gives
    // the worker threads time to run.
    val end = System.currentTimeMillis() + 20_000
    while (true) {
        ShadowLooper.idleMainLooper()
        // A null from f means not yet, and any non-null value ends the wait and is returned. That
        // is why callers turn false into null with takeIf.
        f()?.let { return it }
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        Thread.sleep(20)
    }
}
