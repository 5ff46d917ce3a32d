/*
 * Prepares the device and the launcher screen for the start-screen tests and passes screen results
 * between activities by hand. readyDevice, connection and savedCrew set up the permissions, prefs
 * and saved login that frmWelcome reads. They must run before welcome builds and sets up that
 * screen. Screens started for a result are taken from the caller's shadow, built, and later their
 * result is delivered back with handBack. Waits go through awaitValue, which polls until its block
 * gives a non-null value.
 */
package rhen.taxiandroid.ngui

import android.app.Activity
import android.content.Context
import android.location.LocationManager
import android.preference.PreferenceManager
import app.settings.PermissionHelper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSettings
import res.R
import rhen.taxiandroid.comm.awaitValue

/**
 * Steps shared by the start-screen tests (checks before login, settings, update): the device as the
 * app finds it and the launcher screen, with the results of the screens it starts handed back.
 */
object StartSupport {
    val app get() = RuntimeEnvironment.getApplication()
    val prefs get() = TaxiApplication.instance.prefs

    /** A device where nothing stops the login: permissions, overlay, GPS */
    fun readyDevice() {
        // Every permission PermissionHelper lists is granted, so no permission screen comes up
        // before login.
        shadowOf(app).grantPermissions(*PermissionHelper.getAllPermissions())
        ShadowSettings.setCanDrawOverlays(true)
        gps(true)
    }

    fun gps(on: Boolean) = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        .setProviderEnabled(LocationManager.GPS_PROVIDER, on)

    /** The connection settings of frmPrefs; the update port by default points where nothing listens */
    fun connection(updatePort: Int = 9) {
        // The values are written under the keys frmPrefs uses; commit writes them at once, before
        // loadSettings reads them back into the app's prefs.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(app.getString(R.string.serverUrl), "127.0.0.1")
            .putString(app.getString(R.string.updatePort), updatePort.toString())
            .commit()
        prefs.loadSettings()
    }

    /** A callsign and password saved by an earlier login */
    fun savedCrew(callsign: Int, password: String) {
        prefs.setCallsign(callsign)
        prefs.savePassword(password)
    }

    fun welcome(): ActivityController<frmWelcome> =
        Robolectric.buildActivity(frmWelcome::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()

    /** Runs the main looper until the update check of the launcher screen has ended */
    fun awaitState3() = await("update state 3") { prefs.updateInfo.state == 3 }

    fun await(what: String, f: () -> Boolean) {
        // takeIf turns false into null, so awaitValue keeps waiting until the condition holds.
        awaitValue(what) { f().takeIf { it } }
    }

    /** The screen started for a result by [from], built; null when none was started */
    fun <T : Activity> startedForResult(from: Activity, cls: Class<T>): Pair<Int, ActivityController<T>>? {
        // Robolectric's shadow hands back the oldest pending start and removes it, so it is
        // consumed even when its class does not match.
        val started = shadowOf(from).nextStartedActivityForResult ?: return null
        if (started.intent.component?.className != cls.name) return null
        // The request code comes back with the built screen, so handBack can later deliver the
        // result under the same code.
        return started.requestCode to Robolectric.buildActivity(cls, started.intent).setup()
    }

    /** Hands a finished screen's result back to the screen that started it */
    fun handBack(to: Activity, requestCode: Int, finished: Activity) {
        val s = shadowOf(finished)
        // The finished screen's result code and intent are delivered straight to the caller's
        // onActivityResult.
        shadowOf(to).callOnActivityResult(requestCode, s.resultCode, s.resultIntent)
    }
}
