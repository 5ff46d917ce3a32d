/*
 * Builds a settings screen from a preference resource and keeps each editable field's summary in
 * step with its value. It also lets the user pick a navigation app, a screen orientation and
 * connection settings. Server and port fields stay locked until the connection password field
 * holds defaultPassword, and the whole connection screen is enabled only when
 * AppSettings.isAppPackage is true. A QR flow goes through onActivityResult: parseQrCode gathers
 * new values (mostly those that differ from the current ones), buildScanSummary shows them for
 * confirmation, and applyScanData writes them and closes the screen with the callsign and password
 * as result extras. Orientation changes are persisted first and applied afterwards in
 * onSharedPreferenceChanged, and onDestroy reloads AppSettings so the rest of the app sees the
 * edits.
 */
package rhen.taxiandroid.ngui

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.preference.CheckBoxPreference
import android.preference.EditTextPreference
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceActivity
import android.preference.PreferenceManager
import android.preference.PreferenceScreen
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ListView
import android.widget.Toast

import app.resources.LayoutRes
import app.resources.NavigationAppAdapter
import app.resources.StringRes
import app.resources.ViewIds
import app.settings.AppSettings

import org.slf4j.LoggerFactory

import v2.a_2

/**
 * Acts as the change listener for most of its own preferences and also listens on the default
 * SharedPreferences. Every lateinit field below is set in onCreate, so no handler may run before
 * onCreate has finished.
 */
class frmPrefs : PreferenceActivity(), Preference.OnPreferenceChangeListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Holds the changes found in one QR code. A null field means the code had no such entry or the
     * entry matched the current setting, and both the summary and the apply step skip nulls.
     */
    private data class QRScanData(
        var pozyvnoi: Int? = null,
        var password: String? = null,
        var server1: String? = null,
        var port1: String? = null,
        var server2: String? = null,
        var port2: String? = null,
        var portUpd: String? = null,
        var colCount: String? = null,
        var rowCount: String? = null
    )

    private val logger = LoggerFactory.getLogger(frmPrefs::class.java)

    /**
     * Copies each non-null value into its EditTextPreference, which persists it, then ends the
     * activity with RESULT_OK. The callsign goes into the result as param_posyvnoi, and the
     * password goes in as param_password only when a callsign came with it.
     */
    private fun applyScanData(qrScanData: QRScanData) {
        qrScanData.server1?.let { server1Preference.text = it }
        qrScanData.port1?.let { port1Preference.text = it }
        qrScanData.server2?.let { server2Preference.text = it }
        qrScanData.port2?.let { port2Preference.text = it }
        qrScanData.portUpd?.let { portUpdPreference.text = it }
        qrScanData.colCount?.let { colCountPreference.text = it }
        qrScanData.rowCount?.let { rowCountPreference.text = it }
        val nextIntent = Intent()
        qrScanData.pozyvnoi?.let {
            nextIntent.putExtra("param_posyvnoi", it)
            qrScanData.password?.let { password -> nextIntent.putExtra("param_password", password) }
        }
        setResult(Activity.RESULT_OK, nextIntent)
        finish()
    }

    /**
     * Builds one line per non-null field, so an empty result means the code held nothing new; the
     * caller uses that to choose between the confirmation dialog and a toast. The password appears
     * only when a callsign is present, matching applyScanData, and is masked with one asterisk per
     * character, so pwd=abc shows three asterisks.
     */
    private fun buildScanSummary(qrScanData: QRScanData): String {
        val result = StringBuilder()
        qrScanData.pozyvnoi?.let {
            result.append("Позывной: $it\n")
            qrScanData.password?.let { password ->
                result.append("Пароль: ")
                for (i in 1..password.length) result.append("*")
                result.append("\n")
            }
        }
        // The port is appended only when present, and parseQrCode always sets host and port as a
        // pair, so host1=a.b:3000 shows as "Сервер1: a.b:3000".
        qrScanData.server1?.let { result.append("Сервер1: $it" + (qrScanData.port1?.let {port -> ":$port" } ?: "") + "\n") }
        qrScanData.server2?.let { result.append("Сервер2: $it" + (qrScanData.port2?.let {port -> ":$port" } ?: "") + "\n") }
        qrScanData.portUpd?.let { result.append("Порт обновления: $it\n") }
        qrScanData.colCount?.let { result.append("Кол-во столбцов: $it\n") }
        qrScanData.rowCount?.let { result.append("Кол-во строк: $it\n") }
        // Drops the newline after the last line so the dialog message does not end with a blank
        // line.
        return result.toString().removeSuffix("\n")
    }

    /**
     * Disabling also blanks the summaries so locked server values are not displayed; enabling
     * restores each summary from the stored text.
     */
    private fun setServerFieldsEnabled(isShow: Boolean) {
        if (!isShow) {
            server1Preference.summary = ""
            server2Preference.summary = ""
            port1Preference.summary = ""
            port2Preference.summary = ""
            portUpdPreference.summary = ""
        } else {
            server1Preference.summary = server1Preference.text
            server2Preference.summary = server2Preference.text
            port1Preference.summary = port1Preference.text
            port2Preference.summary = port2Preference.text
            portUpdPreference.summary = portUpdPreference.text
        }
        server1Preference.isEnabled = isShow
        server2Preference.isEnabled = isShow
        port1Preference.isEnabled = isShow
        port2Preference.isEnabled = isShow
        portUpdPreference.isEnabled = isShow
    }

    /**
     * The "Сменить" button disconnects the tracker, clears the stored credentials and closes
     * settings. "Отмена" has an empty handler, so the dialog just closes.
     */
    private fun showChangeIdDialog() {
        AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Сменить позывной?")
                .setMessage("Вам нужно будет заново ввести позывной и пароль")
                .setNegativeButton("Сменить") { _, _ ->
                    TaxiApplication.instance.tracker.disconnect()
                    prefs.resetCredentials()
                    finish()
                }
                .setPositiveButton("Отмена") { _, _ -> }
                .show()
    }

    /**
     * Expects "lime|" followed by key=value parts separated by "|". Unknown parts are ignored, and
     * a later duplicate key overwrites an earlier one. A non-numeric poz= value makes toInt throw,
     * and onActivityResult catches that together with the prefix check.
     */
    private fun parseQrCode(contents: String): QRScanData {
        if (!contents.startsWith("lime|")) throw Exception("incorrect QR code")

        val result = QRScanData()
        for (part in contents.removePrefix("lime|").split("|")) {
            if (part.startsWith("poz=")) {
                val pozValue = part.removePrefix("poz=").toInt()
                // A callsign equal to the current one is dropped. With callsign 12,
                // "lime|poz=12|pwd=x" yields only a password, which buildScanSummary and
                // applyScanData both ignore, so the user sees "Данные не обнаружены".
                if (pozValue != prefs.getCallsign()) result.pozyvnoi = pozValue
            }
            if (part.startsWith("pwd=")) {
                result.password = part.removePrefix("pwd=")
            }
            if (part.startsWith("colCn=")) {
                val colCount = part.removePrefix("colCn=")
                if (colCount != colCountPreference.text) result.colCount = colCount
            }
            if (part.startsWith("rowCn=")) {
                val rowCount = part.removePrefix("rowCn=")
                if (rowCount != rowCountPreference.text) result.rowCount = rowCount
            }
            // Host and update-port entries are read only under this check, the same condition that
            // enables the connection screen in onCreate.
            if (AppSettings.isAppPackage(this)) {
                if (part.startsWith("host1=")) {
                    val splitData = part.removePrefix("host1=").split(":")
                    val host = splitData[0]
                    // Without a colon the port defaults to "2008", so host1=a.b gives host a.b and
                    // port 2008. Text after a second colon is dropped.
                    val port = if (splitData.size > 1) splitData[1] else "2008"
                    // Host and port are recorded together whenever either one differs, so a
                    // port-only change still shows and rewrites the host.
                    if (server1Preference.text != host) {
                        result.server1 = host
                        result.port1 = port
                    } else {
                        if (port1Preference.text != port) {
                            result.server1 = host
                            result.port1 = port
                        }
                    }
                }
                if (part.startsWith("host2=")) {
                    val splitData = part.removePrefix("host2=").split(":")
                    val host = splitData[0]
                    val port = if (splitData.size > 1) splitData[1] else "2008"
                    if (server2Preference.text != host) {
                        result.server2 = host
                        result.port2 = port
                    } else {
                        if (port2Preference.text != port) {
                            result.server2 = host
                            result.port2 = port
                        }
                    }
                }
                if (part.startsWith("portUpd=")) {
                    val portUpd = part.removePrefix("portUpd=")
                    if (portUpdPreference.text != portUpd) result.portUpd = portUpd
                }
            }
        }
        return result
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // request code of the QR scanner
        if (requestCode == 49374) {
            if (resultCode == Activity.RESULT_OK) {
                val result = a_2.h(requestCode, resultCode, data)
                if (result != null && result.a() != null) {
                    try {
                        // Both a wrong prefix and a bad number land in the catch below, which
                        // shows a toast and logs the exception instead of closing the screen.
                        val scanData = parseQrCode(result.a()!!)
                        val summary = buildScanSummary(scanData)
                        if (summary.isNotEmpty()) {
                            // Kept in activeDialog so onDestroy can dismiss it if the activity
                            // goes away while it is open. Only "Сохранить" applies the data.
                            activeDialog = AlertDialog.Builder(this)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setTitle("Сохранить настройки?")
                                    .setMessage(summary)
                                    .setPositiveButton("Сохранить") { _, _ -> applyScanData(scanData) }
                                    .setNegativeButton("Отмена", null)
                                    .show()
                        } else {
                            Toast.makeText(this, "Данные не обнаружены", Toast.LENGTH_LONG).show()
                        }
                    } catch (ex: Exception) {
                        Toast.makeText(this, "Не удалось распознать QR-код", Toast.LENGTH_LONG).show()
                        logger.error(ex.toString())
                    }
                }
            }
        }
    }

    /**
     * Values outside 0..3 leave the requested orientation unchanged.
     */
    private fun applyOrientation(orientation: Int) {
        when(orientation) {
            0 -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            1 -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            2 -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
            3 -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(LayoutRes.preferences)
        // prefs must be set before anything below, since the steps that follow read from it.
        prefs = (applicationContext as TaxiApplication).prefs
        applyOrientation(prefs.getOrientation())

        orientationPreference = findPreference(resources.getString(StringRes.orientationKey)) as ListPreference
        // Entries and values are index-aligned, so stored value n selects orientationNames[n] as
        // the summary; for example, 2 shows "Портретная перевернутая".
        orientationPreference.entries = orientationNames
        orientationPreference.entryValues = orientationValues
        orientationPreference.value = prefs.getOrientation().toString()
        orientationPreference.setSummary(orientationNames[prefs.getOrientation()])
        orientationPreference.onPreferenceChangeListener = this

        mapAppPreference = this.findPreference("iconpref_mapapp") as IconPreference
        // The adapter built here is used both for the initial summary and for the chooser dialog.
        appListAdapter = NavigationAppAdapter.fromSession(this, prefs.getSession())

        val selectedApp = appListAdapter.findByPackage(prefs.getMapAppPackageNameOrEmpty())
        mapAppPreference.title = "Приложение для навигации"
        if (selectedApp != null) {
            mapAppPreference.icon = selectedApp.icon
            mapAppPreference.summary = selectedApp.title
        } else {
            mapAppPreference.summary = "Не выбрано"
        }
        // With no navigation apps installed, only a toast is shown. Otherwise a dialog lists the
        // apps, with the checkbox hidden and the clear button shown. Clearing stores a null
        // package name, and choosing an app stores its package and updates the icon and summary at
        // once.
        mapAppPreference.setOnPreferenceClickListener {
            if (appListAdapter.getItems().size == 0) {
                Toast.makeText(this, "Не установлено ни одно приложение навигации", Toast.LENGTH_SHORT).show()
            } else {
                val dialog = Dialog(this)
                dialog.setContentView(LayoutRes.appListDialog)
                dialog.setTitle("Выберите программу")

                val showAgainCheckbox = dialog.findViewById<CheckBox>(ViewIds.dialogCheckBox)
                showAgainCheckbox.visibility = View.GONE

                // clear button
                val clearButton = dialog.findViewById<Button>(ViewIds.clearButton)
                clearButton.visibility = View.VISIBLE
                clearButton.setOnClickListener {
                    prefs.setMapAppPackageName(null)
                    mapAppPreference.icon = null
                    mapAppPreference.summary = "Не выбрано"
                    dialog.dismiss()
                }

                dialog.findViewById<ListView>(ViewIds.appListView).also { listView ->
                    listView.adapter = appListAdapter
                    listView.setOnItemClickListener { _, _, position, _ ->
                        val selectedApp = appListAdapter.getItem(position)
                        mapAppPreference.icon = selectedApp.icon
                        mapAppPreference.summary = selectedApp.title
                        prefs.setMapAppPackageName(selectedApp.packageName)
                        dialog.dismiss()
                    }
                }
                dialog.show()
            }

            // Returning false leaves the default preference click handling in place.
            return@setOnPreferenceClickListener false
        }

        connectScreen = findPreference("pref_connect") as PreferenceScreen

        server1Preference = findPreference("pref_server1") as EditTextPreference
        server1Preference.summary = server1Preference.text
        server1Preference.onPreferenceChangeListener = this

        port1Preference = findPreference("pref_port1") as EditTextPreference
        port1Preference.summary = port1Preference.text
        port1Preference.onPreferenceChangeListener = this

        server2Preference = findPreference("pref_server2") as EditTextPreference
        server2Preference.summary = server2Preference.text
        server2Preference.onPreferenceChangeListener = this

        port2Preference = findPreference("pref_port2") as EditTextPreference
        port2Preference.summary = port2Preference.text
        port2Preference.onPreferenceChangeListener = this

        portUpdPreference = findPreference("pref_portupd") as EditTextPreference
        portUpdPreference.summary = portUpdPreference.text
        portUpdPreference.onPreferenceChangeListener = this

        notSaveEkipPreference = findPreference(resources.getString(StringRes.notSaveEkipKey)) as CheckBoxPreference
        notSaveEkipPreference.onPreferenceChangeListener = this

        // Disables every nested connection preference at once when the package check fails,
        // whatever the password field holds.
        connectScreen.isEnabled = AppSettings.isAppPackage(this)

        passwordPreference = findPreference("pref_password_connect") as EditTextPreference
        // The password field is cleared each time the screen opens, so the unlock state is not
        // carried over from an earlier visit.
        passwordPreference.text = ""
        // Runs on each edit and locks or unlocks the server fields depending on whether the new
        // value equals defaultPassword. Returning true lets the value persist.
        passwordPreference.setOnPreferenceChangeListener { _, newValue ->
            if (newValue as String != defaultPassword) {
                setServerFieldsEnabled(false)
            } else {
                setServerFieldsEnabled(true)
            }
            return@setOnPreferenceChangeListener true
        }
        colCountPreference = findPreference("pref_colCount") as EditTextPreference
        colCountPreference.summary = colCountPreference.text
        colCountPreference.onPreferenceChangeListener = this

        rowCountPreference = findPreference("pref_rowCount") as EditTextPreference
        rowCountPreference.summary = rowCountPreference.text
        rowCountPreference.onPreferenceChangeListener = this

        // Applies the same lock at start-up. It comes after all server preferences are looked up,
        // because setServerFieldsEnabled touches each of them.
        if (passwordPreference.text != defaultPassword) {
            setServerFieldsEnabled(false)
        }

        // Paired with the unregister call in onDestroy. Without this registration, saved
        // orientation changes would not be applied to the screen.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this)

        scanQrPreference = findPreference("pref_scan_qr") as IconPreference
        scanQrPreference.setOnPreferenceClickListener {
            val qrIntegrator = a_2(this)
            qrIntegrator.l("QR_CODE")
            qrIntegrator.n("Сканируйте QR-код")
            qrIntegrator.k(true)
            qrIntegrator.m(false)
            qrIntegrator.j(false)
            qrIntegrator.f()
            return@setOnPreferenceClickListener false
        }
        // Reloads AppSettings once setup is complete.
        prefs.loadSettings()
    }

    override fun onDestroy() {
        super.onDestroy()
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this)
        // Reloads AppSettings from storage so values edited here take effect elsewhere. The open
        // QR dialog, if any, is dismissed so its window does not outlive the activity.
        prefs.loadSettings()
        activeDialog?.dismiss()
    }

    /**
     * Returning true lets every change persist. Checking the not-save box clears stored
     * credentials at once, while unchecking it does nothing more. Orientation only updates its
     * summary here; the rotation itself happens after persisting, in onSharedPreferenceChanged.
     * Every other preference routed here is an EditTextPreference, whose new string value becomes
     * its summary.
     */
    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {

        if (preference.key == resources.getString(StringRes.notSaveEkipKey)){
            val notSave = newValue as Boolean
            if (notSave){
                prefs.resetCredentials()
            }
        } else if (preference.key == resources.getString(StringRes.orientationKey)){
            val orientationValue = newValue as String
            val orientation = orientationValue.toInt()
            orientationPreference.setSummary(orientationNames[orientation])
        } else {
            preference.summary = newValue as CharSequence
        }
        return true
    }

    /**
     * The change-callsign entry is intercepted and consumed by returning true, and every other
     * click goes to the default handling.
     */
    override fun onPreferenceTreeClick(preferenceScreen: PreferenceScreen, preference: Preference): Boolean {
        if (preference.key == resources.getString(StringRes.changePozyvnoiKey)) {
            showChangeIdDialog()
            return true
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference)
    }

    override fun onStart() {
        // Registers this activity with the tracker before the superclass onStart runs.
        TaxiApplication.instance.tracker.setActivity(this)
        super.onStart()
    }

    /**
     * Reacts only to the orientation key. It reads the saved string (defaulting to "0"), applies
     * the orientation and refreshes the summary, so writes to that key made elsewhere are picked
     * up too.
     */
    override fun onSharedPreferenceChanged(sp: SharedPreferences?, key: String?) {
        if (key == resources.getString(StringRes.orientationKey)){
            val orientationValue = sp?.getString(key, 0.toString())!!
            val intOrientation = orientationValue.toInt()
            applyOrientation(intOrientation)
            orientationPreference.setSummary(orientationNames[intOrientation])
        }
    }

    /**
     * Set only for the QR confirmation dialog.
     */
    private var activeDialog: AlertDialog? = null
    private lateinit var prefs: AppSettings
    private lateinit var scanQrPreference: IconPreference
    private lateinit var passwordPreference: EditTextPreference
    private lateinit var connectScreen: PreferenceScreen
    private lateinit var server1Preference: EditTextPreference
    private lateinit var server2Preference: EditTextPreference
    private lateinit var port1Preference: EditTextPreference
    private lateinit var port2Preference: EditTextPreference
    private lateinit var portUpdPreference: EditTextPreference
    private lateinit var orientationPreference: ListPreference
    private lateinit var mapAppPreference: IconPreference
    private lateinit var appListAdapter: NavigationAppAdapter
    private lateinit var notSaveEkipPreference: CheckBoxPreference
    private lateinit var colCountPreference: EditTextPreference
    private lateinit var rowCountPreference: EditTextPreference

    /**
     * The index equals the stored orientation value and must stay in line with the cases in
     * applyOrientation.
     */
    private val orientationNames = arrayOf("Портретная", "Альбомная", "Портретная перевернутая",
            "Альбомная перевернутая")
    private val orientationValues = arrayOf(0.toString(), 1.toString(), 2.toString(), 3.toString())

    companion object {
        // The password value that unlocks the server and port fields.
        private const val defaultPassword = "00100"
    }
}
