/*
 * Runs the launch screen: it checks for and installs app updates, collects a callsign and password
 * on first run, and lets login go ahead only after runtime permissions, the overlay permission and
 * device checks pass. Update work goes through DialogTaskController. checkUpdateState starts or
 * reattaches a task according to prefs.updateInfo.state. onTaskDone moves from the check task to
 * the install task and then opens the downloaded APK; a failed or cancelled task sets state 3, the
 * only state in which checkDeviceAndLogin continues. Results of the permission, license and
 * preferences screens return through onActivityResult under request codes 1 to 4, and the
 * is_quick_exit flag closes this screen once restartSession has run.
 */
package rhen.taxiandroid.ngui

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException
import java.io.InputStreamReader
import java.security.SecureRandom

import org.slf4j.Logger
import org.slf4j.LoggerFactory

import app.resources.BoolIds
import app.resources.LayoutRes
import app.resources.StringRes
import app.resources.ViewIds

import app.settings.AppSettings
import app.settings.AppSettings.LoginCredentials
import app.settings.PermissionHelper

import app.task.BaseTask
import app.task.CheckUpdateTask
import app.task.DialogTaskController
import app.task.InstallUpdateTask
import app.task.TaskCallback

import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.ngui.register.frmRegisterInfo

class frmWelcome : Activity(), TaskCallback {

    /**
     * Created in onCreate before the isTaskRoot check, so onDestroy can dismiss it even when the
     * activity finishes at once. onTaskDone replaces it with a new horizontal dialog when the
     * download starts.
     */
    private lateinit var progressDialog: ProgressDialog
    /**
     * Assigned only after the isTaskRoot check in onCreate.
     */
    private lateinit var taskManager: DialogTaskController
    private lateinit var prefs: AppSettings
    /**
     * While true, text edits do not hide tv_error. readIntentExtras sets it and clears it one
     * second later.
     */
    private var errorShown = false
    /**
     * Holds the most recent root, mock-GPS or GPS dialog so onDestroy can dismiss it.
     */
    private var blockingDialog: AlertDialog? = null
    /**
     * Built once and reused, so later calls to showOverlayPermissionDialog show the dialog with
     * the continueLogin lambda from the first call.
     */
    private var permissionDialog: AlertDialog? = null

    private val logger: Logger = LoggerFactory.getLogger(frmWelcome::class.java)
    /**
     * Read once when the activity object is created and shared by every permission check below.
     */
    private val requiredPermissions = PermissionHelper.getAllPermissions()

    /**
     * Request code 2 makes onActivityResult call onBtnLogin again when the permission screen
     * returns RESULT_OK.
     */
    private fun checkPermissionsThenLogin() {
        if (!PermissionHelper.checkOrRequest(this, requiredPermissions)) {
            startRuntimePermissionActivity(2)
        } else {
            checkDeviceAndLogin()
        }
    }

    /**
     * Applies values passed by the screen that started this one: an error message, a non-zero
     * callsign and a password. The password is applied only when prefs is not waiting for the
     * user.
     */
    private fun readIntentExtras() {
        val extras = intent.extras
        if (extras != null) {
            extras.getString("ext_error_message", null)
                ?.let { msg ->
                    errorShown = true
                    findViewById<TextView>(ViewIds.tv_error).run { text = msg; visibility = View.VISIBLE }
                }

            extras.getInt("ext_pozivnoy", 0)
                .takeIf { it != 0 }
                ?.let { findViewById<EditText>(ViewIds.et_pozivnoy).setText(it.toString()) }

            extras.getString("ext_password", null)
                ?.takeIf { !prefs.isWaitingForUser() }
                ?.let {
                    findViewById<EditText>(ViewIds.et_password).setText(it)
                    // Checking the radio button runs the rg_login_mode listener, which reveals the
                    // password layout and focuses the field.
                    findViewById<RadioButton>(ViewIds.rb_password).isChecked = true
                }
        }

        // Runs even without extras. For about one second after start, edits leave tv_error
        // visible; after that the next edit hides it.
        findViewById<EditText>(ViewIds.et_password).postDelayed({ errorShown = false }, 1000)
    }

    /**
     * Показывает диалог с предложением открыть разрешение
     * "Отображение поверх окон"
     */
    private fun showOverlayPermissionDialog(continueLogin: () -> Unit) {

        // The dialog is built only once, so the first caller's continueLogin stays bound to the
        // positive button.
        if (permissionDialog == null) {
            permissionDialog = AlertDialog.Builder(this)
                .setTitle(resources.getString(StringRes.overlay_permission_title))
                .setMessage(resources.getString(StringRes.overlay_permission_message))
                .setPositiveButton(resources.getString(StringRes.overlay_permission_continue)) { _, _ -> continueLogin() }
                .setNegativeButton(resources.getString(StringRes.overlay_permission_settings)) { _, _ ->
                    startActivityForResult(
                        Intent(
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + packageName)
                        ),
                        1001
                    )
                }
                .create()
        }

        permissionDialog?.show()
    }

    private fun showKeyboard() {
        getSystemService(INPUT_METHOD_SERVICE).let {
            (it as InputMethodManager).showSoftInput(findViewById(ViewIds.et_password), 0)
        }
    }

    private fun startRuntimePermissionActivity(requestCode: Int) {
        startActivityForResult(
            Intent(this, frmRuntimePermissionInfo::class.java),
            requestCode
        )
    }

    /**
     * Shows the login form when needsFirstRunSetup holds, and otherwise the saved callsign label.
     * It runs from onCreate, onResume and after the preferences screen returns.
     */
    private fun updateLoginView() {
        findViewById<View>(ViewIds.tv_pozivnoy_error).visibility = View.INVISIBLE
        findViewById<View>(ViewIds.tv_password_error).visibility = View.INVISIBLE

        if (needsFirstRunSetup()) {
            findViewById<View>(ViewIds.layout_login).visibility = View.VISIBLE
            // Pre-fills a non-zero stored callsign; 0 counts as none.
            prefs.getCallsign().takeIf { it != 0 }?.let {
                findViewById<EditText>(ViewIds.et_pozivnoy).setText(it.toString())
            }

            // The register button appears only when the register_info string is non-empty.
            if (!TextUtils.isEmpty(resources.getString(StringRes.register_info)))
                findViewById<View>(ViewIds.btn_register).visibility = View.VISIBLE
            findViewById<View>(ViewIds.layout_pozivnoy).visibility = View.INVISIBLE
        } else {
            findViewById<View>(ViewIds.layout_login).visibility = View.INVISIBLE
            findViewById<View>(ViewIds.btn_register).visibility = View.INVISIBLE
            findViewById<View>(ViewIds.layout_pozivnoy).visibility = View.VISIBLE
            findViewById<View>(ViewIds.tv_error).visibility = View.INVISIBLE

            updatePozivnoyLabel()
        }
    }

    /**
     * Does not request anything itself. On API 23 and above it stops when any required permission
     * is missing; otherwise, and on older systems always, it goes on to checkUpdateState.
     */
    private fun requestPermissionsIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            !requiredPermissions.all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        )
            return

        checkUpdateState()
    }

    private fun updatePozivnoyLabel() {
        // Example: callsign 0 and no saved credentials shows the not-set text, while callsign 0
        // with credentials whose id is 512 shows "Позывной: 512".
        if (prefs.getCallsign() == 0 && prefs.getLoginCredentials() == null) {
            findViewById<TextView>(ViewIds.tv_pozivnoy).text = "Позывной не указан"
            return
        }

        // A non-zero stored callsign takes precedence over the saved credentials' callsign.
        val pozivnoy = prefs.getCallsign().takeIf { it != 0 }
            ?: prefs.getLoginCredentials()?.id()
            ?: 0

        findViewById<TextView>(ViewIds.tv_pozivnoy).text = "Позывной: $pozivnoy"
    }

    /**
     * Called by the task controller when a check or install task ends. Cancellation, a false
     * result or any exception from get() or from the Boolean cast ends in state 3, which lets
     * checkDeviceAndLogin go ahead.
     */
    override fun onTaskDone(task: BaseTask) {
        if (task.isCancelled) {
            prefs.updateInfo.state = 3
        } else {
            val result = try {
                task.get() as Boolean
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }

            if (result) {
                // Compares exact classes, so any task other than CheckUpdateTask is treated as the
                // install task.
                if (task.javaClass == CheckUpdateTask::class.java) {
                    val pg = ProgressDialog(this)

                    pg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
                    pg.setMessage("Загрузка обновления...")
                    pg.progress = 0
                    // Integer division gives KiB: a totalSize of 5,242,880 bytes gives a max of
                    // 5120.
                    pg.max = prefs.updateInfo.totalSize / 1024
                    progressDialog = pg

                    // Posting queues the start on the UI thread, so the install task begins after
                    // this callback returns.
                    findViewById<TextView>(ViewIds.tv_version).post {
                        taskManager.startTask(InstallUpdateTask(prefs), progressDialog)
                    }
                } else {
                    val pkg = packageName
                    val apkFileName: String
                    // The APK name is fixed for the TaxiAndroid build, "<package>.staging.apk"
                    // when this callsign is listed in the staging file, and "<package>.apk"
                    // otherwise. It is looked up under getFilesPath().
                    apkFileName = if (AppSettings.isAppPackage(this))
                        "TaxiAndroid.apk"
                    else if (isStagingBuild()) "$pkg.staging.apk"
                    else "$pkg.apk"

                    // getFilesPath() is concatenated directly, so its value must end with a
                    // separator.
                    val apkFilePath = prefs.getFilesPath() + apkFileName

                    val f = File(apkFilePath)

                    if (f.exists()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                            val url = FileProvider.getUriForFile(this, packageName, f)
                            val intent = Intent(Intent.ACTION_VIEW)
                                .setDataAndType(url, "application/vnd.android.package-archive")
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            startActivity(intent)
                        } else {
                            val intent = Intent(Intent.ACTION_VIEW)
                                .setDataAndType(
                                    Uri.fromFile(f),
                                    "application/vnd.android.package-archive"
                                )
                            startActivity(intent)
                        }
                    } else
                        Toast.makeText(
                            this, "Архив приложения не найден",
                            Toast.LENGTH_LONG
                        ).show()
                }
            } else {
                prefs.updateInfo.state = 3
            }
        }
    }

    /**
     * Request code 1 is the license screen, 2 the permission screen reached from login, 3 the
     * permission screen reached from register, and 4 the preferences screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1 && resultCode == RESULT_OK) {
            restartSession()
        }
        if ((requestCode == 2 || requestCode == 3)
            && resultCode == RESULT_OK
        ) {
            if (requestCode == 2)
                onBtnLogin(null)
            else
                findViewById<Button>(ViewIds.btn_register).performClick()
        }
        if (requestCode == 4) {
            if (resultCode == RESULT_OK) {
                data?.getExtras()
                    ?.takeIf { it.containsKey("param_posyvnoi") }
                    ?.run {
                        // Missing keys were ruled out by the containsKey check above. A missing
                        // param_password is replaced by a random 10-character password.
                        val posyvnoy = getInt("param_posyvnoi")
                        val password = if (containsKey("param_password")) {
                            getString("param_password")!!
                        } else {
                            generateRandomString()
                        }
                        prefs.setCallsign(posyvnoy)
                        prefs.savePassword(password)
                        // Clearing saved credentials makes needsFirstRunSetup depend only on the
                        // callsign and password just stored. Example: callsign 1234 with a
                        // generated password hides the form and shows "Позывной: 1234".
                        prefs.setLoginCredentials(null)
                        updateLoginView()
                    }
            }
        }
    }

    /**
     * Also called with null from onActivityResult and from validateAndSubmitLogin. The second call
     * relies on getLoginCredentials returning the credentials just saved, so needsFirstRunSetup is
     * false and the call does not validate again.
     */
    fun onBtnLogin(view: View?) {
        if (needsFirstRunSetup()) {
            validateAndSubmitLogin()
            return
        }

        when {
            // Before API 23 permissions are granted at install, so the runtime check is skipped.
            Build.VERSION.SDK_INT < Build.VERSION_CODES.M -> checkDeviceAndLogin()
            else -> checkPermissionsThenLogin()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val app = applicationContext as TaxiApplication
        prefs = app.prefs
        // Settings are loaded before any screen state or update state is read.
        prefs.loadSettings()

        progressDialog = ProgressDialog(this)

        // When this screen is not the task root, the activity closes instead of creating a second
        // welcome screen in the task.
        if (!isTaskRoot) {
            finish()
            return
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(LayoutRes.frm_welcome)
        // Uses the dialog created above for the check task. onTaskDone later swaps in a new dialog
        // for the download.
        taskManager = DialogTaskController(this, progressDialog)
        findViewById<TextView>(ViewIds.tv_version).text = "Версия ${prefs.getAppVersion()}"
        findViewById<LinearLayout>(ViewIds.layout_password).visibility = View.INVISIBLE

        findViewById<RadioGroup>(ViewIds.rg_login_mode).setOnCheckedChangeListener { group, id ->
            val button = group.findViewById<RadioButton>(id)
            // Compares against the password radio button; any other selection hides and clears the
            // password, so a hidden password is never submitted.
            if (button == findViewById<RadioButton>(ViewIds.rb_password) && button.isChecked) {
                findViewById<LinearLayout>(ViewIds.layout_password).visibility = View.VISIBLE
                findViewById<EditText>(ViewIds.et_password).requestFocus()
                showKeyboard()
            } else {
                findViewById<LinearLayout>(ViewIds.layout_password).visibility = View.INVISIBLE
                findViewById<EditText>(ViewIds.et_password).setText("")
                findViewById<EditText>(ViewIds.et_pozivnoy).requestFocus()
            }
        }

        // Runs before the text watchers are attached, so filling fields from extras does not hide
        // the error message.
        readIntentExtras()
        updateLoginView()

        // A fresh start clears the quick-exit flag; recreation after a configuration change leaves
        // it untouched.
        if (savedInstanceState == null) {
            prefs.putFlag(resources.getString(StringRes.is_quick_exit), false)
        }
        // Starts or reattaches the update task only after the form state is set up.
        requestPermissionsIfNeeded()

        findViewById<EditText>(ViewIds.et_password).addTextChangedListener(textWatcher)
        findViewById<EditText>(ViewIds.et_pozivnoy).addTextChangedListener(textWatcher)
        findViewById<Button>(ViewIds.btn_register).setOnClickListener {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                startActivity(Intent(this@frmWelcome, frmRegisterInfo::class.java))
            else if (!PermissionHelper.checkOrRequest(
                    this@frmWelcome,
                    requiredPermissions
                )
            ) {
                // Request code 3 makes onActivityResult click register again once the permission
                // screen returns RESULT_OK.
                startRuntimePermissionActivity(3)
            } else
                startActivity(Intent(this@frmWelcome, frmRegisterInfo::class.java))
        }
    }

    override fun onDestroy() {
        // Kept across a configuration change, so the new screen reattaches the retained task.
        if (!isChangingConfigurations) prefs.updateInfo.state = -1
        // The dialogs are dismissed here so none stays attached to a destroyed window.
        progressDialog.dismiss()
        blockingDialog?.dismiss()
        permissionDialog?.dismiss()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // restartSession sets this flag, so coming back to this screen after a session has started
        // closes it. The flag is cleared first so the next launch stays open.
        if (prefs.getFlag(resources.getString(StringRes.is_quick_exit))) {
            prefs.putFlag(resources.getString(StringRes.is_quick_exit), false)
            finish()
        }
        updateLoginView()
    }

    /**
     * Hands the running update task to the next instance, which picks it up through
     * lastNonConfigurationInstance in checkUpdateState.
     */
    override fun onRetainNonConfigurationInstance(): Any? = taskManager.detachTask()

    override fun onStart() {
        // Registers this activity with the application's tracker before the platform's onStart
        // runs.
        TaxiApplication.instance.tracker.setActivity(this)
        super.onStart()
    }

    fun onbtnClickAbout(v: View) {
        val intent = Intent(baseContext, frmAbout::class.java)
        startActivity(intent)
    }

    /**
     * Stops the Session service, then closes the screen with the quick-exit flag cleared.
     */
    fun onbtnClickExit(v: View) {
        val intent = Intent(baseContext, Session::class.java)
        stopService(intent)
        prefs.putFlag(resources.getString(StringRes.is_quick_exit), false)
        finish()
    }

    fun onbtnClickPrefs(v: View) {
        val intent = Intent(baseContext, frmPrefs::class.java)
        // Request code 4: onActivityResult reads a callsign and password from the result.
        startActivityForResult(intent, 4)
    }

    /**
     * Continues only once the update process has reached state 3. The checks run in this order:
     * overlay permission, root, mock GPS, GPS enabled, license. The first one that fails shows a
     * dialog and stops.
     */
    private fun checkDeviceAndLogin() {
        if (prefs.updateInfo.state == 3) {
            runIfOverlayAllowed {
                logger.info("Нажата кнопка 'ПОДКЛЮЧИТЬСЯ'")

                // Each device check can be turned off through a boolean resource.
                val isRootBlockEnabled = resources.getBoolean(BoolIds.block_rooted_devices)
                if (isRootBlockEnabled && DeviceIntegrity.isRooted()) {
                    logger.info("Rooted device")
                    blockingDialog = AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("Запуск запрещен")
                        .setMessage("Запуск программы запрещен на рутованных устройствах.")
                        .setPositiveButton(android.R.string.ok, null)
                        .show()
                    return@runIfOverlayAllowed
                }

                val isFakeGpsBlockEnabled = resources.getBoolean(BoolIds.block_fake_gps)
                if (isFakeGpsBlockEnabled && DeviceIntegrity.isMockLocationEnabled(this)) {
                    logger.info("FakeGPS enabled")
                    blockingDialog = AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("Запуск запрещен")
                        .setMessage("На вашем устройстве включена эмуляция GPS. Для продолжения работы выключите ее в настройках устройства.")
                        .setPositiveButton(android.R.string.ok, null)
                        .show()
                    return@runIfOverlayAllowed
                }

                val isGpsBlockEnabled = resources.getBoolean(BoolIds.require_gps)
                if (isGpsBlockEnabled && !DeviceIntegrity.isGpsEnabled(this)) {
                    blockingDialog = AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("Включите GPS")
                        .setMessage("На вашем устройстве выключен GPS. Для продолжения работы включите его в настройках устройства.")
                        .setPositiveButton(android.R.string.ok, null)
                        .show()
                    return@runIfOverlayAllowed
                }

                // When the license must be shown, session start waits for request code 1 to return
                // RESULT_OK.
                if (prefs.shouldShowLicense()) {
                    val intent = Intent()
                    intent.setClass(this@frmWelcome, frmLicenseInfo::class.java)
                    startActivityForResult(intent, 1)
                } else {
                    restartSession()
                }
            }
        } else {
            // In any other update state, saved credentials are dropped and the update check runs
            // again through checkUpdateState.
            prefs.setLoginCredentials(null)
            checkUpdateState()
        }
    }

    /**
     * Validates the first-run form in order: callsign, then password presence, then length. It
     * shows only the first error and stops.
     */
    private fun validateAndSubmitLogin() {
        // The trim drops spaces and control characters, so a callsign of only spaces counts as
        // empty.
        if (TextUtils.isEmpty(findViewById<EditText>(ViewIds.et_pozivnoy).text.toString().trim { it <= ' ' })) {
            findViewById<TextView>(ViewIds.tv_pozivnoy_error).apply {
                visibility = View.VISIBLE
                text = "Необходимо указать позывной"
            }
            return
        }
        if (TextUtils.isEmpty(findViewById<EditText>(ViewIds.et_password).text.toString().trim { it <= ' ' })
            && findViewById<RadioButton>(ViewIds.rb_password).isChecked
        ) {
            findViewById<TextView>(ViewIds.tv_password_error).apply {
                visibility = View.VISIBLE
                text = "Необходимо указать пароль"
            }
            return
        }
        // Length is measured on the untrimmed text, so spaces count toward the six characters.
        if (findViewById<EditText>(ViewIds.et_password).getText().toString().length < 6
            && findViewById<RadioButton>(ViewIds.rb_password).isChecked
        ) {
            findViewById<TextView>(ViewIds.tv_password_error).apply {
                visibility = View.VISIBLE
                text = "Пароль должен состоять минимум из 6 символов"
            }
            return
        }

        // toInt throws NumberFormatException on text that is not a decimal Int, such as "12a" or
        // "99999999999".
        val posyvnoy = findViewById<EditText>(ViewIds.et_pozivnoy).getText().toString().toInt()
        val password: String
        val isPasswordChecked = findViewById<RadioButton>(ViewIds.rb_password).isChecked

        // Without a password the login uses a random password and marks prefs as waiting for the
        // user. readIntentExtras then ignores passed passwords.
        if (!isPasswordChecked) {
            password = generateRandomString()
            prefs.setLoginCredentials(LoginCredentials(posyvnoy, password))
            prefs.setWaitingForUser(true)
        } else {
            password = findViewById<EditText>(ViewIds.et_password).text.toString()
            prefs.setLoginCredentials(LoginCredentials(posyvnoy, password))
            prefs.setWaitingForUser(false)
        }
        onBtnLogin(findViewById(ViewIds.tv_pozivnoy))
    }

    /**
     * Three separate checks on the shared state: -1 starts a new check task; 1 and 2 reattach a
     * task retained across recreation, with the dialog set up for checking or for downloading.
     */
    private fun checkUpdateState() {
        if (prefs.updateInfo.state == -1) {
            progressDialog.setMessage("Проверка обновления")
            taskManager.startTask(CheckUpdateTask(prefs), progressDialog)
        }
        if (prefs.updateInfo.state == 1) {
            progressDialog.setMessage("Проверка обновления")

            // Восстановим ссылку на задачу проверки обновления
            lastNonConfigurationInstance?.let {
                taskManager.restoreTask(it)
            }
        }

        if (prefs.updateInfo.state == 2) {
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            progressDialog.setMessage("Загрузка обновления...")
            progressDialog.progress = 0
            // Same KiB scaling as in onTaskDone.
            progressDialog.max = prefs.updateInfo.totalSize / 1024

            // Восстановим ссылку на задачу загрузки обновления
            lastNonConfigurationInstance?.let {
                taskManager.restoreTask(it)
            }
        }
    }

    /**
     * Builds 10 characters, each a lowercase letter or a digit with equal chance. nextFloat is
     * below 1, so times 26 gives 0 to 25, that is 'a' to 'z'; a result might be "k3x09qa7mb".
     */
    private fun generateRandomString(): String {
        val random = SecureRandom()
        val buffer = StringBuilder(10)

        for (i in 0 until 10) {
            if (random.nextBoolean())
                buffer.append('a' + (random.nextFloat() * 26).toInt())
            else
                buffer.append(random.nextInt(10))
        }
        return buffer.toString()
    }

    /**
     * Stopping before starting means the Session service starts again even if it was already
     * running. The quick-exit flag makes onResume close this screen when the user returns.
     */
    private fun restartSession() {
        prefs.setSessionActive(false)
        prefs.putFlag(resources.getString(StringRes.is_quick_exit), true)
        stopService(Intent(baseContext, Session::class.java))
        startService(Intent(baseContext, Session::class.java))
    }

    /**
     * True only when no credentials are saved and either the callsign is 0 or no password is
     * stored.
     */
    private fun needsFirstRunSetup() =
        (prefs.getCallsign() == 0 || TextUtils.isEmpty(prefs.password))
                && prefs.getLoginCredentials() == null

    /**
     * Returns true only when the stored callsign is non-zero and appears in the staging file. Any
     * read or parse error is logged and gives false.
     */
    private fun isStagingBuild(): Boolean {
        try {
            val apkFilePath = prefs.getFilesPath() + stagingFileName
            val f = File(apkFilePath)

            if (f.exists()) {
                // Lines are joined without a separator, so "100" and "200" on two lines read as
                // "100200".
                val sb = readFileContents(f)
                val poc = prefs.getCallsign()

                // Позывные через запятую, допускаются диапазоны вида 2200-4000
                if (poc != 0 && sb.isNotEmpty()) {
                    // Example: content "100,2200-4000" with callsign 3000 matches the range, and
                    // ranges include both ends. A token with spaces, such as " 100", makes toInt
                    // throw and gives false.
                    for (posyv in sb.split(",")) {
                        if (!posyv.contains("-") && poc == posyv.toInt())
                            return true
                        if (posyv.contains("-")) {
                            val range = posyv.split("-")
                            if (poc >= range[0].toInt() && poc <= range[1].toInt())
                                return true
                        }
                    }
                }
            }
        } catch (e: Exception) {
            logger.info("Ошибка чтения данных о тестировщиках $e")
        }

        return false
    }

    @Throws(IOException::class)
    private fun readFileContents(file: File): StringBuilder {
        val sb = StringBuilder()
        val br = BufferedReader(FileReader(file))
        var line: String? = br.readLine()
        while (line != null) {
            sb.append(line)
            line = br.readLine()
        }
        br.close()

        return sb
    }

    /**
     * The overlay check applies only from API 23; if the permission is missing, login continues
     * only through the dialog's positive button.
     */
    private fun runIfOverlayAllowed(continueLogin: () -> Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            !Settings.canDrawOverlays(this)
        ) {
            showOverlayPermissionDialog(continueLogin)
        } else {
            continueLogin()
        }
    }

    /**
     * Shared by the callsign and password fields: any edit hides both field errors, and it hides
     * tv_error unless errorShown is set.
     */
    private val textWatcher = object : TextWatcher {

        override fun afterTextChanged(s: Editable) {}

        override fun beforeTextChanged(s: CharSequence, start: Int,
                                       count: Int, after: Int
        ) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int,
                                   count: Int
        ) {
            if (!errorShown)
                findViewById<TextView>(ViewIds.tv_error).visibility = View.INVISIBLE
            findViewById<TextView>(ViewIds.tv_password_error).visibility = View.INVISIBLE
            findViewById<TextView>(ViewIds.tv_pozivnoy_error).visibility = View.INVISIBLE
        }
    }

    companion object {
        /**
         * Looked up under prefs.getFilesPath() by isStagingBuild.
         */
        private const val stagingFileName: String = "staging.zxc"
    }

    /**
     * Device checks used by checkDeviceAndLogin; each reads the current system state when it is
     * called.
     */
    private object DeviceIntegrity {

        private fun hasTestKeys(): Boolean {
            val buildTags = Build.TAGS
            return buildTags != null && buildTags.contains("test-keys")
        }

        private fun hasSuBinary(): Boolean {
            val paths = arrayOf(
                "/system/app/Superuser.apk",
                "/sbin/su", "/system/bin/su",
                "/system/xbin/su", "/data/local/xbin/su",
                "/data/local/bin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su",
                "/su/bin/su"
            )
            // Counts as rooted if any of these fixed paths exists.
            return paths.any { File(it).exists() }
        }

        private fun canExecuteSu(): Boolean {
            var process: Process? = null
            return try {
                // Any output line from `which su` counts as found; a missing binary or any failure
                // counts as not found, and the process is destroyed in either case.
                process = Runtime.getRuntime().exec(arrayOf("/system/xbin/which", "su"))
                BufferedReader(InputStreamReader(process.inputStream)).readLine() != null
            } catch (t: Throwable) {
                false
            } finally {
                process?.destroy()
            }
        }

        /**
         * Short-circuits, so later checks run only when earlier ones are false.
         */
        fun isRooted(): Boolean = hasTestKeys() || hasSuBinary() || canExecuteSu()

        /**
         * Reads the mock-location setting only below API 18; a missing setting gives null, which
         * is not "0" and so counts as enabled. From API 18 on it always returns false.
         */
        fun isMockLocationEnabled(ctx: Context): Boolean =
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
                Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ALLOW_MOCK_LOCATION) != "0"
            else
                false

        fun isGpsEnabled(ctx: Context): Boolean {
            // Reports only whether the GPS provider is enabled, not whether a fix is available.
            val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
        }
    }
}
