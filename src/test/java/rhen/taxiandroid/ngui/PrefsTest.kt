/*
 * Tests the settings screen frmPrefs under Robolectric, with StartSupport supplying the saved
 * connection, crew and app prefs. Preferences are driven through the listeners the screen set:
 * change calls the change listener, which returns whether the value may be stored. Clicks go
 * through the click listener or onPreferenceTreeClick, so results show in prefs and summaries
 * without real taps. A QR import is simulated by catching the scan request the screen starts and
 * returning the text through callOnActivityResult. The screen then either asks to save the changed
 * values or shows a toast.
 */
package rhen.taxiandroid.ngui

import android.app.Activity
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.preference.CheckBoxPreference
import android.preference.EditTextPreference
import android.preference.ListPreference
import android.preference.Preference
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import app.resources.StringRes
import app.resources.ViewIds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import rhen.taxiandroid.ngui.StartSupport.app
import rhen.taxiandroid.ngui.StartSupport.prefs
import v2.a_2

/** S5: the settings screen, and settings read from a QR code */
@RunWith(RobolectricTestRunner::class)
class PrefsTest {

    @Suppress("UNCHECKED_CAST")
    private fun <T : Preference> pref(screen: frmPrefs, key: String) = screen.findPreference(key) as T

    /** What a preference's editor does with a new value before storing it */
    private fun Preference.change(value: Any) = onPreferenceChangeListener.onPreferenceChange(this, value)

    /**
     * setup runs create, start and resume, so the preferences are bound before a test reads them.
     */
    private fun open(): ActivityController<frmPrefs> = Robolectric.buildActivity(frmPrefs::class.java).setup()

    @Test
    fun settingsScreen() {
        StartSupport.connection()
        StartSupport.savedCrew(101, "secret1")
        // a map app that shows geo: points, and one the adapter knows by its package
        val spm = shadowOf(app.packageManager)
        val maps = ComponentName("org.example.maps", "org.example.maps.MapActivity")
        spm.addActivityIfNotPresent(maps)
        spm.addIntentFilterForActivity(maps, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("geo")
        })
        spm.installPackage(android.content.pm.PackageInfo().apply {
            packageName = "com.navitel"
            applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = "com.navitel" }
        })
        val c = open()
        val screen = c.get()

        // orientation: applied to the screen at once and kept for the other screens
        val orientation = pref<ListPreference>(screen, screen.getString(StringRes.orientationKey))
        // The value "1" must select landscape right away, once the main looper has run, and its
        // summary must show the entry's title.
        orientation.value = "1"
        ShadowLooper.idleMainLooper()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.requestedOrientation)
        assertEquals("Альбомная", orientation.summary)

        // navigation app: the installed ones the adapter knows, chosen, then cleared
        val mapApp = pref<IconPreference>(screen, "iconpref_mapapp")
        assertEquals("Не выбрано", mapApp.summary)
        // The click opens the app-list dialog; choosing item 0 stores its package, and the clear
        // button empties it and restores the unset summary.
        mapApp.onPreferenceClickListener.onPreferenceClick(mapApp)
        val list = ShadowDialog.getLatestDialog().findViewById<ListView>(ViewIds.appListView)
        assertEquals(listOf("org.example.maps", "com.navitel"),
            (0 until list.adapter.count).map { (list.adapter.getItem(it) as app.settings.AppInfo).packageName })
        list.performItemClick(null, 0, 0)
        assertEquals("org.example.maps", prefs.getMapAppPackageNameOrEmpty())
        mapApp.onPreferenceClickListener.onPreferenceClick(mapApp)
        ShadowDialog.getLatestDialog().findViewById<Button>(ViewIds.clearButton).performClick()
        assertEquals("", prefs.getMapAppPackageNameOrEmpty())
        assertEquals("Не выбрано", mapApp.summary)

        // connection fields: locked, opened only by their password
        val server1 = pref<EditTextPreference>(screen, "pref_server1")
        val password = pref<EditTextPreference>(screen, "pref_password_connect")
        assertFalse(server1.isEnabled)
        // Locked fields show an empty summary; only the connect password unlocks them and shows
        // the stored server, and any other text locks them again.
        assertEquals("", server1.summary.toString())
        password.change("00100")
        assertTrue(server1.isEnabled)
        assertEquals("127.0.0.1", server1.summary.toString())
        password.change("1234")
        assertFalse(server1.isEnabled)

        // columns and rows of the stands grid
        val cols = pref<EditTextPreference>(screen, "pref_colCount")
        // The text is stored only if the listener accepts it, the way the editor would.
        if (cols.change("6")) cols.text = "6"
        val rows = pref<EditTextPreference>(screen, "pref_rowCount")
        if (rows.change("7")) rows.text = "7"
        assertEquals("6", cols.summary.toString())

        // not-save-crew: checking it forgets the callsign and password
        pref<CheckBoxPreference>(screen, screen.getString(StringRes.notSaveEkipKey)).change(true)
        assertEquals(0, prefs.getCallsign())
        assertEquals("", prefs.password)

        // change of callsign: asked, then forgotten and the screen closes
        StartSupport.savedCrew(102, "secret2")
        screen.onPreferenceTreeClick(screen.preferenceScreen, pref(screen, screen.getString(StringRes.changePozyvnoiKey)))
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Сменить позывной?", shadowOf(ask).title.toString())
        // Here the negative button is the one that goes ahead: after it the callsign is 0 and the
        // screen finishes.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(0, prefs.getCallsign())
        assertTrue(screen.isFinishing)

        // Reading prefs after destroy shows the earlier choices were stored as numbers, with
        // orientation "1" kept as 1.
        c.pause().stop().destroy()
        assertEquals(1, prefs.getOrientation())
        assertEquals(6, prefs.getColumnCount())
        assertEquals(7, prefs.getRowCount())
    }

    /**
     * The click must start the scan action for a result, restricted to QR_CODE; the test answers
     * the same request code with RESULT_OK and the text in the result extra.
     */
    private fun scan(screen: frmPrefs, text: String) {
        val scanPref = pref<IconPreference>(screen, "pref_scan_qr")
        scanPref.onPreferenceClickListener.onPreferenceClick(scanPref)
        val req = shadowOf(screen).nextStartedActivityForResult
        assertEquals(a_2.ACTION_SCAN, req.intent.action)
        assertEquals("QR_CODE", req.intent.getStringExtra(a_2.EXTRA_FORMATS))
        shadowOf(screen).callOnActivityResult(req.requestCode, Activity.RESULT_OK, Intent().putExtra(a_2.EXTRA_RESULT, text))
    }

    @Test
    fun qrImport() {
        StartSupport.connection()
        StartSupport.savedCrew(101, "secret1")
        val welcome = StartSupport.welcome().get()
        welcome.onbtnClickPrefs(View(welcome))
        // The settings screen was started for a result, so its code is kept for handBack.
        val (code, c) = StartSupport.startedForResult(welcome, frmPrefs::class.java)!!
        val screen = c.get()

        // The parts are separated by pipes after the lime prefix. rowCn=4 is missing from the
        // dialog below because it equals the current value; only changed values are listed.
        scan(screen, "lime|poz=202|pwd=newpass1|colCn=6|rowCn=4|host1=10.0.0.7:3000|portUpd=8090")
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Сохранить настройки?", shadowOf(ask).title.toString())
        // The new password is shown masked, never in clear.
        assertEquals("Позывной: 202\nПароль: ********\nСервер1: 10.0.0.7:3000\nПорт обновления: 8090\nКол-во столбцов: 6",
            shadowOf(ask).message.toString())
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)

        // handBack delivers the settings result to the welcome screen, which then shows the new
        // callsign.
        StartSupport.handBack(welcome, code, screen)
        c.pause().stop().destroy()
        assertEquals(202, prefs.getCallsign())
        assertEquals("newpass1", prefs.password)
        assertEquals(6, prefs.getColumnCount())
        // The base URL is built from host1's host together with the update port, not host1's own
        // port.
        assertEquals("http://10.0.0.7:8090/taxiandroid/", prefs.getServerBaseUrl())
        assertEquals("Позывной: 202", welcome.findViewById<TextView>(ViewIds.tv_pozivnoy).text.toString())
    }

    /** What the screen makes of scanned texts: bad codes, nothing new, defaults, dropped parts */
    @Test
    fun qrParseRules() {
        StartSupport.connection()
        StartSupport.savedCrew(101, "secret1")
        val screen = open().get()

        // A text without the lime prefix, or with a non-numeric callsign, gives the unrecognised
        // toast and opens no dialog.
        scan(screen, "https://example.org/poz=5")
        assertEquals("Не удалось распознать QR-код", ShadowToast.getTextOfLatestToast())
        scan(screen, "lime|poz=abc")
        assertEquals("Не удалось распознать QR-код", ShadowToast.getTextOfLatestToast())
        assertTrue(ShadowAlertDialog.getShownDialogs().isEmpty())

        // values equal to the current ones are no change
        scan(screen, "lime|poz=101|colCn=4|host1=127.0.0.1:2008|unknown=1")
        // Every known value equals the current one and the unknown key is ignored, so the "no data
        // found" toast appears and no dialog.
        assertEquals("Данные не обнаружены", ShadowToast.getTextOfLatestToast())
        assertTrue(ShadowAlertDialog.getShownDialogs().isEmpty())

        // a host without port gets 2008; the same host with another port is a change;
        // a password without callsign is not taken
        scan(screen, "lime|pwd=lonely|host1=127.0.0.1:4000|host2=backup.example")
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        // Only the changed servers are listed; the password with no callsign is left out.
        assertEquals("Сервер1: 127.0.0.1:4000\nСервер2: backup.example:2008", shadowOf(ask).message.toString())
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        val result = shadowOf(screen).resultIntent
        // The result carries neither a password nor a callsign extra.
        assertNull(result.extras?.get("param_password"))
        assertFalse(result.hasExtra("param_posyvnoi"))
        // host1's port lands in pref_port1, and host2's bare host in pref_server2.
        assertEquals("4000", pref<EditTextPreference>(screen, "pref_port1").text)
        assertEquals("backup.example", pref<EditTextPreference>(screen, "pref_server2").text)
    }
}
