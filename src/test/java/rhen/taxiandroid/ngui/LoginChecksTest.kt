/*
 * Walks the welcome screen's login button through each check it runs before the Session service
 * starts: runtime permissions, the overlay permission, GPS, rooted devices and the license. A
 * failed check either starts a screen for result or shows an AlertDialog. The test answers it,
 * hands any result back through handBack and presses login again, since each press stops at the
 * first unmet check. sessionStarted reads the next started service, so it reports whether a
 * Session start was queued.
 */
package rhen.taxiandroid.ngui

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.provider.Settings
import android.widget.Button
import android.widget.LinearLayout
import app.resources.StringRes
import app.resources.ViewIds
import app.settings.AppSettings
import app.settings.PermissionHelper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.ngui.StartSupport.app
import rhen.taxiandroid.ngui.StartSupport.awaitState3
import rhen.taxiandroid.ngui.StartSupport.handBack
import rhen.taxiandroid.ngui.StartSupport.prefs
import rhen.taxiandroid.ngui.StartSupport.startedForResult

/** S3: what stands between the connect button and the Session: permissions, overlay, device checks, license */
@RunWith(RobolectricTestRunner::class)
class LoginChecksTest {

    /**
     * Returns the latest dialog Robolectric has recorded, so each call gives whichever dialog the
     * last step opened.
     */
    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
    private fun title(d: AlertDialog) = shadowOf(d).title.toString()
    /**
     * nextStartedService takes the entry off Robolectric's queue, so a second call would look at a
     * later start.
     */
    private fun sessionStarted() = shadowOf(app).nextStartedService?.component?.className == Session::class.java.name

    @Test
    fun checksBeforeLogin() {
        StartSupport.connection()
        StartSupport.savedCrew(101, "secret1")
        // With the overlay and GPS both off, the later checks still fail once the permissions are
        // granted.
        ShadowSettings.setCanDrawOverlays(false)
        StartSupport.gps(false)
        val welcome = StartSupport.welcome().get()

        // no permissions: the permission screen, one row a permission group, request asks for all
        welcome.onBtnLogin(null)
        // The permission screen is started for result with request code 2. startedForResult gives
        // that code and an object whose get() returns the screen.
        val (code, perm) = startedForResult(welcome, frmRuntimePermissionInfo::class.java)!!
        assertEquals(2, code)
        val screen = perm.get()
        // The list must hold one row for each entry of getPermissionRequests.
        assertEquals(PermissionHelper.getPermissionRequests().size,
            screen.findViewById<LinearLayout>(ViewIds.permission_list).childCount)
        screen.findViewById<Button>(ViewIds.btn_request).performClick()
        shadowOf(screen).nextStartedActivityForResult // the system's permission request
        val asked = shadowOf(screen).lastRequestedPermission
        assertEquals(PermissionHelper.requestCode, asked.requestCode)
        assertArrayEquals(PermissionHelper.getAllPermissions(), asked.requestedPermissions)
        // Granting in the shadow and then calling onRequestPermissionsResult with every result
        // granted plays back the system's answer. The screen must then close with RESULT_OK.
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // back on the welcome screen the login is tried again; it first runs the update check
        handBack(welcome, code, screen)
        awaitState3()

        // overlay not allowed: the dialog; its settings button opens the overlay permission
        welcome.onBtnLogin(null)
        val overlay = dialog()
        assertEquals(welcome.getString(StringRes.overlay_permission_title), title(overlay))
        // The negative button is the settings one here. It starts the overlay permission settings
        // for result with code 1001.
        overlay.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
        val settings = shadowOf(welcome).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.action)
        assertEquals(1001, settings.requestCode)
        // "continue" goes on without it: GPS is off
        welcome.onBtnLogin(null)
        // The new press shows the overlay dialog again. Its positive button goes on without the
        // permission, and the GPS check then shows its own dialog without starting any activity.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("Включите GPS", title(dialog()))
        assertNull(shadowOf(welcome).peekNextStartedActivityForResult())

        // all fine: the license; declined, no session, and it is asked again
        ShadowSettings.setCanDrawOverlays(true)
        StartSupport.gps(true)
        welcome.onBtnLogin(null)
        val (licCode, lic) = startedForResult(welcome, frmLicenseInfo::class.java)!!
        assertEquals(1, licCode)
        lic.get().findViewById<Button>(ViewIds.btn_decline).performClick()
        assertTrue(lic.get().isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(lic.get()).resultCode)
        // A declined license hands back RESULT_CANCELED, so no Session starts and
        // shouldShowLicense stays true for the next press.
        handBack(welcome, licCode, lic.get())
        assertFalse(sessionStarted())
        assertTrue(prefs.shouldShowLicense())

        welcome.onBtnLogin(null)
        val (licCode2, lic2) = startedForResult(welcome, frmLicenseInfo::class.java)!!
        // Accepting clears the license flag before the result is handed back, and only then does
        // the Session start.
        lic2.get().findViewById<Button>(ViewIds.btn_accept).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(lic2.get()).resultCode)
        assertFalse(prefs.shouldShowLicense())
        handBack(welcome, licCode2, lic2.get())
        assertTrue(sessionStarted())
        // the welcome screen closes when it comes back to the front
        assertTrue(prefs.getFlag(welcome.getString(StringRes.is_quick_exit)))
    }

    @Test
    fun rootedDeviceIsRefused() {
        // With test-keys among the build tags the device counts as rooted. The result is a refusal
        // dialog, with no Session and no screen started.
        StartSupport.readyDevice()
        StartSupport.connection()
        StartSupport.savedCrew(101, "secret1")
        ShadowBuild.setTags("release-keys,test-keys")
        val welcome = StartSupport.welcome().get()
        awaitState3()
        welcome.onBtnLogin(null)
        assertEquals("Запуск запрещен", title(dialog()))
        assertTrue(shadowOf(dialog()).message.contains("рутованных"))
        assertFalse(sessionStarted())
        assertNull(shadowOf(welcome).peekNextStartedActivityForResult())
    }

    @Test
    fun permissionDenials() {
        StartSupport.connection()
        prefs.setLoginCredentials(AppSettings.LoginCredentials(55, "pass55"))
        // The permission screen is built directly, without the welcome screen. Credentials are
        // saved for callsign 55 so that dropping them can be seen.
        val controller = org.robolectric.Robolectric.buildActivity(frmRuntimePermissionInfo::class.java).setup()
        val screen = controller.get()
        val all = PermissionHelper.getAllPermissions()
        val denied = IntArray(all.size) { PackageManager.PERMISSION_DENIED }
        val spm = shadowOf(app.packageManager)

        // denied but may be asked again: no settings dialog, the entered credentials are dropped
        all.forEach { spm.setShouldShowRequestPermissionRationale(it, true) }
        screen.onRequestPermissionsResult(PermissionHelper.requestCode, all, denied)
        assertNull(prefs.getLoginCredentials())
        assertFalse(screen.isFinishing)
        assertTrue(ShadowAlertDialog.getShownDialogs().isEmpty())

        // denied for good: the dialog names them and leads to the app's settings
        all.forEach { spm.setShouldShowRequestPermissionRationale(it, false) }
        screen.onRequestPermissionsResult(PermissionHelper.requestCode, all, denied)
        val d = dialog()
        assertTrue(shadowOf(d).message.contains(screen.getString(StringRes.permission_camera)))
        assertTrue(shadowOf(d).message.contains(screen.getString(StringRes.permission_location)))
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        val toSettings = shadowOf(screen).nextStartedActivityForResult
        assertNotNull(toSettings)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, toSettings.intent.action)
        assertEquals("package:" + app.packageName, toSettings.intent.dataString)

        // granted there: coming back closes the screen with RESULT_OK
        shadowOf(app).grantPermissions(*all)
        // Pausing and resuming stands for the return from settings. With the permissions now
        // granted, the screen must finish with RESULT_OK.
        controller.pause().resume()
        ShadowLooper.idleMainLooper()
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
    }
}
