/*
 * Holds the taxi client's settings and runtime flags in one object, built from a Context. It
 * combines two preference stores, a private file and the default shared preferences, with values
 * the server sends after login. Construction creates the files directory, builds UpdateInfo,
 * installs the crash handler and runs loadSettings, in that order. Most other members are plain
 * in-memory getters and setters; only the noted setters write through to preferences. The theme
 * logic picks day or night from sunrise and sunset at a GPS point, then asks the Session to
 * refresh.
 */
package app.settings

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.preference.PreferenceManager
import android.provider.Settings
import android.widget.Toast
import app.R
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import java.io.File
import java.security.SecureRandom
import java.util.Date
import java.util.TimeZone
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.ngui.frmBlockByState
import rhen.taxiandroid.ngui.frmGPSMeter
import rhen.taxiandroid.ngui.frmStoyanList
import rhen.taxiandroid.protocol.District
import rhen.taxiandroid.protocol.GPSPointRecord
import rhen.taxiandroid.protocol.PacketPrefsCommon
import rhen.taxiandroid.protocol.tariff.TaxometrTariff
import rhen.taxiandroid.register.RegisterDataHolder
import rhen.taxiandroid.register.result.RegisterData

/**
 * Every construction has side effects: it creates the files directory, replaces the default
 * uncaught-exception handler and reads both preference stores, so each new instance repeats all
 * three.
 */
class AppSettings(private val context: Context)
{
    private var currentScreenName  = ""
    /**
     * Private preference file named by PREFS_NAME; it is separate from PreferenceManager's default
     * preferences, which loadSettings and setCallsign also use.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * A single editor is shared by every setter below, so a commit or apply from one setter also
     * flushes any edits another setter left pending.
     */
    private val prefsEditor: SharedPreferences.Editor = prefs.edit()

    /**
     * Key in the private preferences under which saveFcmToken stores the token and getFcmToken
     * reads it back.
     */
    private val lastTokenKey  = "fcmSenderId_last_sended_token"

    private var serverHost         = ""
    private var serverPort         = 2008
    private var backupServerHost   = ""
    private var backupServerPort   = 2008
    private var updatePort         = 80
    private var callsign           = 123

    lateinit var password: String
    private var sessionKey         = ""
    private var passwordSaved      = false
    private var rowCount           = 4
    private var columnCount        = 4
    private lateinit var currThemeMode: String
    private lateinit var currTheme: String
    /**
     * Whole hours from the default zone's raw offset in milliseconds, truncated by integer
     * division: 10,800,000 gives 3, and 19,800,000 gives 5.
     */
    private var timeZoneOffset = TimeZone.getDefault().rawOffset / (1000 * 60 * 60)

    /**
     * The same list instance lives for the object's lifetime; setTariffs refills it rather than
     * replacing it.
     */
    private val tariffs            = ArrayList<Any>()
    private var soundFreeOrder     = true
    private var showFreeOrderStrict = false
    private var taxometerRemoveAfterNSec = 0
    private var listMode           = -1
    private var blockFlag          = false
    private var incompatiblePrgs   = ""
    private var limDistEnableTax   = 0
    private var sendGpsIntervalMs  = 0
    private var shortTimeout       : Long = 5000
    private val mediumTimeout      : Long = 15000
    private val longTimeout        : Long = 1 * 60 * 1000
    private val gpsTimeout         : Long = 20 * 1000
    private val idleTimeout        : Long = 25 * 1000
    private var pendingItems       = ArrayList<Any>()
    private var stringArray        = arrayOf<String>()
    private val filesDir           = filesDirPath()
    private var tariffFlag         = false
    private var incompatiblePrgList = ""
    private var gpsMode            = 0
    private val urlSeparator = "//"
    private var serverUrl = ""
    private var registerFlag       = false
    private var notificationsEnabled = true
    private var pendingFlag        = false
    private var accessFlag         = false
    private var tripTokenCache = ""
    private var districts: List<District> = ArrayList<District>()
    private var loginCredentials: LoginCredentials? = null
    private var orientation        = 0
    private var mapAppPackageName: String? = null
    private var breakingNewsFlag   = false
    private var meetOrderForAuto   = false
    private var loggedOut          = false
    private var cached             = false
    private var nightMode          = false
    private var licenseShown       = false
    private var gpsEnabled         = false
    private var suspended          = false
    private var secondaryFlag      = false
    private var displayed          = false
    private var payTypeCode        = 0
    private val logger: Logger = LoggerFactory.getLogger(AppSettings::class.java)
    /**
     * Settings.Secure.getString can return null, so a missing value falls back to an empty string.
     */
    private val androidId: String = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    private var cachedTripToken: String? = null
    /**
     * Placeholder district with id -1; selectDefaultDistrict compares against this exact instance
     * by reference, not by value.
     */
    private val unknownDistrict  : District = District(-1, "Неизвестно", false)
    /**
     * Starts as the placeholder; it is replaced only once a district list with a default entry
     * arrives, or through setDefaultDistrict.
     */
    private var defaultDistrict   = unknownDistrict
    private var waitingForUser     = false
    private var statusCounter      = 0
    private var registerData       : RegisterData? = null
    private var attemptCounter     = 0
    private var serverTimeoutSeconds = 0
    private var timeoutCounter     = 0
    private var registered         = false
    private var primaryServer     = true
    private var npdDebtInfo        : PacketPrefsCommon.NpdDebtInfo? = null
    private var session            : Session? = null
    private val sunCalc = SunTimeCalculator()
    private val appVersion         = "5.0.56"
    private var buildNumber        = 0

    /**
     * Property initializers and init blocks run in textual order. The directory must exist before
     * UpdateInfo is built.
     */
    init {
        File(filesDir).mkdirs()
    }

    /**
     * Declared after the mkdirs block, so the directory already exists when UpdateInfo receives
     * the path.
     */
    val updateInfo        = UpdateInfo(filesDir)

    /**
     * loadSettings runs while the remaining properties are still uninitialized; those declared
     * below this block, such as sessionActive, serverPrefs, predvarOrderForAuto and
     * lastClosedOrder, get their initializers afterwards and would overwrite anything loadSettings
     * assigned to them.
     */
    init {
        installCrashHandler()
        loadSettings()
    }

    /**
     * The trailing slash lets callers append a file name directly to the path.
     */
    private fun filesDirPath(): String {
        return context.getFilesDir().toString() + "/"
    }

    /**
     * Makes the CrashHandler instance the process-wide default handler for uncaught exceptions on
     * any thread.
     */
    private fun installCrashHandler() {
        val crashHandler = CrashHandler
        crashHandler.create()
        Thread.setDefaultUncaughtExceptionHandler(
                crashHandler.getInstance())
    }

    /**
     * Every callsign change goes through here, so NotificationHelper is always passed the new
     * value.
     */
    private fun applyCallsign(value: Int) {
        callsign = value
        NotificationHelper.instance.update(context, value)
    }

    fun isNotificationsEnabled()  = notificationsEnabled
    fun setNotificationsEnabled(value: Boolean) { notificationsEnabled = value }

    fun setPaused(paused: Boolean)       { tariffFlag       = paused }
    fun isPaused(): Boolean              = tariffFlag

    fun setPending(value: Boolean)       { pendingFlag  = value }
    fun isPending(): Boolean             = pendingFlag

    fun setAccess(value: Boolean)        { accessFlag = value }
    fun hasAccess(): Boolean             = accessFlag

    fun setPortEnabled(value: Boolean)   { registerFlag = value }
    fun isPortEnabled(): Boolean         = registerFlag

    fun setWaitingForUser(value: Boolean) { waitingForUser = value }
    fun isWaitingForUser(): Boolean      = waitingForUser

    fun setRegistered(value: Boolean)    { registered = value }
    fun isRegistered(): Boolean          = registered

    fun setBreakingNewsFlag(value: Boolean) { breakingNewsFlag = value }
    fun isBreakingNewsFlag(): Boolean    = breakingNewsFlag

    fun setCurrentScreenName(screenName: String) {currentScreenName = screenName}

    fun setBlocked(value: Boolean)       { blockFlag = value }
    fun isBlocked(): Boolean             = blockFlag

    fun setShowFreeOrderStrict(value: Boolean) { showFreeOrderStrict = value }
    fun isShowFreeOrderStrict(): Boolean = showFreeOrderStrict

    /**
     * Cleared by frmWelcome before it restarts the Session; not the server's showFreeOrder_strict
     * flag that setShowFreeOrderStrict holds.
     */
    private var sessionActive = false
    fun setSessionActive(value: Boolean) { sessionActive = value }

    fun setCached(value: Boolean)        { cached = value }
    fun isCached(): Boolean              = cached

    fun setNightMode(value: Boolean)     { nightMode = value }
    fun isNightMode(): Boolean           = nightMode

    fun setLicenseShown(value: Boolean)  { licenseShown = value }
    fun isLicenseShown(): Boolean        = licenseShown

    fun setSuspended(value: Boolean)     { suspended = value }
    fun isSuspended(): Boolean           = suspended

    fun setSecondaryFlag(value: Boolean) { secondaryFlag = value }
    fun hasSecondaryFlag(): Boolean      = secondaryFlag

    fun setDisplayed(value: Boolean)     { displayed = value }
    fun isDisplayed(): Boolean           = displayed

    fun setMeetOrderForAuto(value: Boolean) { meetOrderForAuto = value }
    fun isMeetOrderForAuto(): Boolean    = meetOrderForAuto

    fun setLoggedOut(value: Boolean)     { loggedOut      = value }
    fun isLoggedOut()                = loggedOut

    /**
     * Writes through asynchronously with apply, so loadSettings calling this also stores back the
     * value it has just read.
     */
    fun setGpsEnabled(value: Boolean)  {
        gpsEnabled = value
        prefsEditor.putBoolean(context.getResources().getString(R.string.registerGpsEnabled), value)
        prefsEditor.apply()
    }
    fun isGpsEnabled(): Boolean          = gpsEnabled

    fun setLimDistEnableTax(value: Int) { limDistEnableTax = value }
    fun getLimDistEnableTax(): Int  = limDistEnableTax

    fun setSendGpsIntervalMs(value: Int) { sendGpsIntervalMs = value }
    fun getSendGpsIntervalMs(): Int = sendGpsIntervalMs

    fun setGpsMode(value: Int)     { gpsMode = value }
    fun getGpsMode(): Int          = gpsMode

    fun setServerUrl(url: String)        { serverUrl = url }

    // Inserts callsign and session key as user info right after the "//" of serverUrl
    fun getAuthUrl(): String {
        val hostStart = serverUrl.indexOf(urlSeparator) + urlSeparator.length
        return serverUrl.substring(0, hostStart) + getCallsign() + ":" + sessionKey + "@" +
                serverUrl.substring(hostStart, serverUrl.length)
    }

    fun setStatusCounter(value: Int) { statusCounter            = value }
    fun getStatusCounter(): Int              = statusCounter

    fun setTimeoutCounter(value: Int)   { timeoutCounter  = value }
    fun getTimeoutCounter(): Int             = timeoutCounter

    fun setAttemptCounter(value: Int) { attemptCounter = value }
    fun getAttemptCounter(): Int             = attemptCounter

    fun setServerTimeoutSeconds(retryValue: Int) { serverTimeoutSeconds = retryValue }
    fun getServerTimeoutSeconds(): Int                       = serverTimeoutSeconds

    fun setLoginCredentials(state: LoginCredentials?) { loginCredentials = state }
    fun getLoginCredentials(): LoginCredentials? = loginCredentials

    /**
     * Also called from loadSettings, which writes the loaded value back under the same key.
     */
    fun setPayTypeCode(value: Int) {
        payTypeCode = value
        prefsEditor.putInt(context.getResources().getString(R.string.registerPayType), payTypeCode)
        prefsEditor.apply()
    }

    fun getPayTypeCode()           = payTypeCode


    /**
     * Zero callsign and empty password are written to preferences only while passwordSaved is
     * false; otherwise they change memory only.
     */
    fun resetCredentials() {
        setCallsign(0)
        savePassword("")
    }
    /**
     * apply writes asynchronously; getFcmToken reads the same key and returns null until a token
     * has been saved.
     */
    fun saveFcmToken(value: String) { prefsEditor.putString(lastTokenKey, value).apply() }

    /**
     * Reads user-editable server, port, callsign and grid values from the default preferences. It
     * reads password, theme, map app, sound, GPS, pay type and registration data from the private
     * file. A value that fails to parse as an Int keeps the field's initializer value and shows a
     * toast; it is not repaired in storage.
     */
    fun loadSettings() {
        val res: Resources = context.getResources()
        val defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context)

        // Only when the package name matches are the user's preference values consulted; any other
        // package gets the resource defaults with no try/catch around the parsing.
        if (isAppPackage(context)) {
            serverHost = defaultPrefs.getString(res.getString(R.string.serverUrl)		    ,res.getString(R.string.server1))!!
            backupServerHost = defaultPrefs.getString(res.getString(R.string.backupServerUrl) ,res.getString(R.string.server2))!!
            // Each port is parsed separately, so one bad entry leaves the other ports loaded.
            try {
                serverPort = defaultPrefs.getString(res.getString(R.string.port), res.getString(R.string.portDefValue))!!.toInt() }
            catch (e: Exception) {
                Toast.makeText(context, "Неправильно введён порт 1", Toast.LENGTH_LONG).show() }

            try {
                backupServerPort = defaultPrefs.getString(res.getString(R.string.backupPort), res.getString(R.string.backupPortDefValue))!!.toInt() }

            catch (e: Exception) {
                Toast.makeText(context, "Неправильно введён порт 2", Toast.LENGTH_LONG).show() }

            try {
                updatePort = defaultPrefs.getString(res.getString(R.string.updatePort), res.getString(R.string.updatePortDefValue))!!.toInt() }

            catch (e: Exception) {
                Toast.makeText(context, "Неправильно введён порт обновления", Toast.LENGTH_LONG).show() }

        }
        else {
            serverHost			= res.getString(R.string.server1)
            backupServerHost	= res.getString(R.string.server2)
            serverPort 			= res.getString(R.string.portDefValue).toInt()
            backupServerPort 	= res.getString(R.string.backupPortDefValue).toInt()
            updatePort 			= res.getString(R.string.updatePortDefValue).toInt()
        }

        // The callsign goes through applyCallsign so NotificationHelper also sees the loaded
        // value; setCallsign writes the value back under this same key.
        try {
            applyCallsign(defaultPrefs.getString(res.getString(R.string.pollInterval), res.getString(R.string.pollIntervalDefValue))!!.toInt()) }

        catch (e: Exception) {
            Toast.makeText(context, "Неправильно введён позывной", Toast.LENGTH_LONG).show() }

        try {
            columnCount = defaultPrefs.getString(res.getString(R.string.gridColumns), res.getString(R.string.gridColumnsDefValue))!!.toInt() }

        catch (e: Exception) {
            Toast.makeText(context, "Неправильное кол-во столбцов", Toast.LENGTH_LONG).show() }

        try {
            rowCount = defaultPrefs.getString(res.getString(R.string.gridRows), res.getString(R.string.gridRowsDefValue))!!.toInt() }

        catch (e: Exception) {
            Toast.makeText(context, "Неправильное кол-во строк", Toast.LENGTH_LONG).show() }

        try{
            // Any failure, including a stored non-number, resets orientation to 0 without a toast.
            orientation = defaultPrefs.getString(res.getString(R.string.payTypeCode), Integer.toString(0))!!.toInt() }
        catch (e: Throwable) {
            orientation = 0
        }


        // A stored deviceId of 0, including the default when the key is absent, is replaced by a
        // SecureRandom int. That value serves only as the fallback password below.
        var deviceId = prefs.getInt("deviceId", 0).toString()

        if ("0" == deviceId) {
            val rnd = SecureRandom()
            deviceId = Integer.toString(rnd.nextInt())
        }

        // A string entry is read directly; an int entry throws ClassCastException and is read as
        // an int instead, then saved back as a string through savePassword.
        try {
            password = prefs.getString("password", deviceId)!!
        } catch (e: ClassCastException) {
            // older versions stored the password as an int
            password = prefs.getInt("password", Integer.parseInt(deviceId)).toString()
            savePassword(password) } //перезаписываем

        // Both default to "day"; setThemeMode and persistTheme write these keys back.
        currThemeMode = prefs.getString("currThemeMode", "day")!!
        currTheme     = prefs.getString("currTheme", "day")!!

        // Stays null when no map app has been chosen; getMapAppPackageNameOrEmpty turns that into
        // an empty string.
        mapAppPackageName = prefs.getString("choosedMapAppsPackageName", null)
        soundFreeOrder = prefs.getBoolean("soundFreeOrder", true)

        // passwordSaved comes from the license-accepted key of the default preferences. While it
        // is true, savePassword and setCallsign keep values in memory only.
        passwordSaved = defaultPrefs.getBoolean(res.getString(R.string.registerLicenseAccepted), false)
        // Both keys are read from the private file, which is where setGpsEnabled and
        // setPayTypeCode store them.
        setGpsEnabled(prefs.getBoolean(res.getString(R.string.registerGpsEnabled), false))
        setPayTypeCode(prefs.getInt(context.getResources().getString(R.string.registerPayType), 0))

        loginCredentials = null

        // Any exception while reading or deserializing the stored JSON leaves registerData null
        // rather than failing construction.
        try {
            val mapper = ObjectMapper()
            mapper.registerModule(KotlinModule())
            registerData = mapper.readValue(prefs.getString(context.getString(R.string.registerData), null),
                                                RegisterData::class.java) }

        catch (e: Exception) {
            registerData = null }

    }

    fun getFcmToken(): String? = prefs.getString(lastTokenKey, null)

    fun    getServerBaseUrl() : String {
        return "http://" + serverHost + ":" + updatePort + "/taxiandroid/" }

    // Switches between the primary and the backup server on every call
    fun getActiveServerHost(): String {
        // Starting from primaryServer = true, the first call flips it to false and returns
        // serverHost. The next call returns backupServerHost if one is set; if backupServerHost is
        // empty, the flag is reset first, so serverHost is returned every time.
        if ((!primaryServer) && (backupServerHost == "")) primaryServer = true
        primaryServer = !primaryServer
        return if (!primaryServer) serverHost else backupServerHost
    }

    /**
     * Reads the flag set by the last getActiveServerHost call, so call it after the host to get
     * the matching port: serverPort goes with serverHost and backupServerPort with
     * backupServerHost.
     */
    fun getActiveServerPort(): Int       = if (!primaryServer) serverPort else backupServerPort
    fun getCallsign()       : Int       = callsign
    /**
     * Updates memory and NotificationHelper at once; the synchronous commit to the default
     * preferences happens only while passwordSaved is false.
     */
    fun setCallsign(value: Int)        {	applyCallsign(value)

        if (!passwordSaved) {
            val defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context)
            val defaultPrefsEditor = defaultPrefs.edit()
            defaultPrefsEditor.putString(context.getResources().getString(R.string.pollInterval), Integer.toString(value))
            defaultPrefsEditor.commit()  }

    }

    fun    getColumnCount()        : Int    = columnCount
    fun    getRowCount()           : Int    = rowCount


    fun    getOrientation()        : Int    = orientation
    fun    setOrientation(value: Int) { orientation  = value }

    /**
     * Memory always holds the new value; the private file is written synchronously with commit
     * only while passwordSaved is false.
     */
    fun    savePassword(value: String)   {
        password = value
        if (!passwordSaved)
        {
            prefsEditor.putString("password", value)
            prefsEditor.commit()
        }
    }

    fun    isDayTheme()            : Boolean   = currTheme == "day"
    /**
     * Returns 0 for the day theme and NIGHT_THEME_COLOR for any other currTheme value.
     */
    fun getThemeColor()     : Int      = if (currTheme == "day")
    0
    else
    NIGHT_THEME_COLOR

    fun getCurrThemeMode(): String {
        return currThemeMode
    }

    /**
     * Mode "day" and "night" force that theme; any other string is treated as automatic. With a
     * null point, automatic mode leaves the theme unchanged until calcCurrTheme gets a GPS point.
     */
    fun setThemeMode(mode: String) {
        currThemeMode = mode
        prefsEditor.putString("currThemeMode", getCurrThemeMode())
        prefsEditor.commit()
        // Needs a Session set through setSession beforehand; the !! below throws when none is set.
        calcCurrTheme(null)
        val session = this.session!!
        logger.info("CatchError 1 OldState = " + session.getClientState().getState()
                                    + ",OldSubState = " + session.getClientState().getSubState())
        session.refreshState()
    }

    /**
     * Stores the theme synchronously, logs the Session's current state and sub-state, then calls
     * refreshState; like setThemeMode, it needs a Session already set.
     */
    private fun persistTheme(value: String) {
        currTheme = value
        prefsEditor.putString("currTheme", currTheme)
        prefsEditor.commit()
        val session = this.session!!
        logger.info("CatchError 2 OldState = " + session.getClientState().getState() +
                                ",OldSubState = " + session.getClientState().getSubState())
        session.refreshState()
    }

    // Chooses day or night theme; in automatic mode it depends on sunrise and sunset at the GPS point
    fun calcCurrTheme(point: GPSPointRecord?) {
        logger.info("calcCurrTheme currThemeMode=" + getCurrThemeMode())
        // The theme only changes when newTheme differs from prevTheme, so repeated calls with the
        // same result do nothing.
        val prevTheme = currTheme
        var newTheme = currTheme

        // A fixed mode ignores the point entirely; automatic mode with a null point keeps newTheme
        // equal to currTheme.
        if (getCurrThemeMode() == "day")
            newTheme = getCurrThemeMode()
        else if (getCurrThemeMode() == "night")
            newTheme = getCurrThemeMode()
        else if (point != null) {


            // The GPS time is used both as the date for the sun calculation and as the moment
            // compared against the resulting times.
            val gpsTimeMillis = point.gpsTime
            val d = Date(gpsTimeMillis)
            logger.info("calcCurrTheme point = " + point + " d.GMT=" + d.toGMTString() + " point.getGPSTime()=" + gpsTimeMillis)
            // Sunrise and sunset are computed in GMT, so they and the GPS time share one
            // epoch-millisecond scale.
            val tz = TimeZone.getTimeZone("GMT")
            val sunRise = sunCalc.getSunrise(point.latitude, point.longitude, d, tz)
            val sunSet = sunCalc.getSunset(point.latitude, point.longitude, d, tz)
            logger.info("calcCurrTheme GMT sunRise:" + (if (sunRise != null) sunRise.toGMTString() else null) + " sunset:" + if (sunSet != null) sunSet.toGMTString() else null)

            // When sunrise or sunset cannot be computed, the method returns without changing the
            // theme.
            if (sunRise == null) return

            var sunRiseMs = sunRise.getTime()
            if (sunSet == null) return

            val sunSetMs = sunSet.getTime()
            // At some longitudes the GMT sunrise for a date comes after that date's sunset. Moving
            // sunrise back one day gives a window where sunrise precedes sunset.
            if (sunRiseMs > sunSetMs)
                sunRiseMs -= (24 * 60 * 60 * 1000)

            // Shifted windows for the day before and after catch GPS times on the other side of
            // GMT midnight. With sunrise 04:00 and sunset 18:00 GMT, a 12:00 GPS time is day and
            // 20:00 is night.
            val sunRisePrevMs = sunRiseMs - (24 * 60 * 60 * 1000)
            val sunSetPrevMs = sunSetMs - (24 * 60 * 60 * 1000)

            val sunRiseNextMs = sunRiseMs + (24 * 60 * 60 * 1000)
            val sunSetNextMs = sunSetMs + (24 * 60 * 60 * 1000)

            logger.info("calcCurrTheme millis sunRiseMs:" + sunRiseMs + " sunSetMs:" + sunSetMs + " sunRisePrevMs:" + sunRisePrevMs + " sunSetPrevMs:" + sunSetPrevMs + " sunRiseNextMs:" + sunRiseNextMs + " sunSetNextMs:" + sunSetNextMs)

            // Bounds are exclusive, so a time exactly at sunrise or sunset counts as night.
            if ((gpsTimeMillis > sunRisePrevMs) && (gpsTimeMillis < sunSetPrevMs))
                newTheme = "day"
            else if ((gpsTimeMillis > sunRiseMs) && (gpsTimeMillis < sunSetMs))
                newTheme = "day"
            else if ((gpsTimeMillis > sunRiseNextMs) && (gpsTimeMillis < sunSetNextMs))
                newTheme = "day"
            else
                newTheme = "night"

            logger.info("calcCurrTheme $newTheme")
        }

        // A change from setThemeMode, where point is null, is always applied. A change from a GPS
        // point is applied only while the current screen is frmStoyanList, frmBlockByState or
        // frmGPSMeter. On any other screen the theme stays as it was and is re-evaluated on the
        // next point.
        if (prevTheme != newTheme) {
            // currentScreenName is whatever setCurrentScreenName last stored, compared against the
            // screen classes' fully qualified names.
            if (point == null)
                persistTheme(newTheme)
            else
            if ((currentScreenName == frmStoyanList::class.java.getName())
            || (currentScreenName == frmBlockByState::class.java.getName())
            || (currentScreenName == frmGPSMeter::class.java.getName()))
                persistTheme(newTheme)
        }
    } //calcCurrTheme

    /**
     * A null package name, meaning none chosen, comes back as an empty string.
     */
    fun     getMapAppPackageNameOrEmpty() : String  = mapAppPackageName ?: ""

    fun setMapAppPackageName(packageName: String?) {
        mapAppPackageName = packageName
        prefsEditor.putString("choosedMapAppsPackageName", mapAppPackageName)
        prefsEditor.commit()
    }


    fun     getSoundFreeOrder()       : Boolean   { return soundFreeOrder}
    fun     setSoundFreeOrder(soundFreeOrder: Boolean)  {    this.soundFreeOrder = soundFreeOrder
                                                             prefsEditor.putBoolean("soundFreeOrder", this.soundFreeOrder)
                                                             prefsEditor.commit() }

    /**
     * parseIncompatiblePrgs reads this list; setIncompatible and getIncompatiblePrgs use a
     * separate field.
     */
    fun setIncompatiblePrgList(incompatiblePrgs: String)  { incompatiblePrgList  = incompatiblePrgs }
    fun setIncompatible(value: String)     { incompatiblePrgs      = value }
    fun getIncompatiblePrgs()       : String = incompatiblePrgs
    /**
     * Generic boolean flags in the private file; an unknown name reads as false, and putFlag
     * writes asynchronously.
     */
    fun getFlag(name: String)   : Boolean
                                         = prefs.getBoolean(name, false)
    fun putFlag(name: String, value: Boolean) { prefsEditor.putBoolean(name, value).apply() }

    /**
     * Returns the live list, not a copy, so callers' changes are kept here.
     */
    fun getPendingItems(): ArrayList<Any> = pendingItems
    fun getTripToken()  : String = tripTokenCache
    fun setTripToken(value: String)     { tripTokenCache = value }
    fun getCachedTripToken(): String? = cachedTripToken
    fun setCachedTripToken(value: String?) { cachedTripToken = value }
    /**
     * Persisted token under a resource key, independent of the in-memory tripTokenCache and
     * cachedTripToken; it reads as empty when none has been saved.
     */
    fun loadTripToken(): String {
        return prefs.getString(context.getResources().getString(R.string.registerTripToken), "")!! }

    fun saveTripToken(tripToken: String) {
        prefsEditor.putString(context.getResources().getString(R.string.registerTripToken), tripToken).apply()
    }

    fun    getAppVersion()   : String   = appVersion
    fun    setBuildNumber(value: Int)   { buildNumber = value }

    /**
     * Until setBuildNumber is called the suffix is ".0".
     */
    fun    getAppVersionFull() : String
                                         = appVersion + "." + buildNumber

    fun    getMediumTimeout()  : Long    = mediumTimeout
    fun    getLongTimeout()    : Long    = longTimeout
    fun    getShortTimeout()   : Long    = shortTimeout
    fun    getGpsTimeout()     : Long    = gpsTimeout
    fun    getIdleTimeout()    : Long    = idleTimeout

    fun    getFilesPath()      : String  = filesDir
    fun    getAndroidId()      : String  = androidId

    fun    getListMode()     : Int    = listMode
    fun    setListMode(value: Int)      { listMode = value }

    fun getDistricts() = districts
    /**
     * Selection of the default district happens on every list change but takes effect only while
     * the default is still the placeholder.
     */
    fun setDistricts(availableDistrictsList: List<District>) {
        districts = availableDistrictsList
        selectDefaultDistrict()
    }

    /**
     * The first district flagged isDefault wins. If none is flagged, the placeholder stays. Once a
     * real default is chosen, later lists do not replace it.
     */
    private fun selectDefaultDistrict() {
        // Reference inequality: a District that is equal in value to the placeholder but is a
        // different instance still counts as already chosen.
        if (defaultDistrict !== unknownDistrict) return

        for (district in districts) {
            if (district.isDefault) {
                defaultDistrict = district
                return
            }
        }
    }

    /**
     * Linear search through the current list; an id that is not in the list, or an empty list,
     * yields the fixed fallback text.
     */
    fun getDistrictName(id: Int): String {
        // Destructures each District into its first two components, the id and the name.
        for ((districtId, name) in districts) {
            if (districtId == id) return name
        }
        return "Не определен"
    }

    fun    getDefaultDistrict() : District
                                         = defaultDistrict
    fun    setDefaultDistrict(district: District) { defaultDistrict = district }
    fun    getRegisterData() : RegisterData?   = registerData
    /**
     * Inside with(data), this is the data argument itself, so registerData takes the new value,
     * including null.
     */
    fun    saveRegisterData(data: RegisterData?) = with(data)
    {
        val mapper = ObjectMapper()
        mapper.registerModule(KotlinModule())
        // Memory is updated before serialization, so a failed write keeps the new value in memory
        // and leaves the old JSON in the file.
        registerData = this
        try {
            val json = mapper.writeValueAsString(data)
            prefsEditor.putString(context.resources.getString(R.string.registerData), json)
            prefsEditor.commit()
        } catch (e: Exception) {
        }
    }

    fun getUnitStrings() : Array<String> = stringArray
    fun setUnitStrings(value: Array<String>) { stringArray  = value }

    fun getSession(): Session?     =  session
    fun setSession(value: Session?)    { session = value }

    fun setNpdDebtInfo(value: PacketPrefsCommon.NpdDebtInfo?)                 { npdDebtInfo           = value }
    fun getNpdDebtInfo(): PacketPrefsCommon.NpdDebtInfo?                     = npdDebtInfo
    /**
     * Any non-null registerData is dropped from RegisterDataHolder, from memory and from storage
     * as soon as a session key is set.
     */
    fun setSessionKey(sessionKey: String) {
        this.sessionKey = sessionKey

        if (registerData != null) {
            RegisterDataHolder.clean()
            saveRegisterData(null) }
    }
    fun    getSessionKey()      : String = sessionKey

    /**
     * This key is in the private file, separate from the default-preferences key that loadSettings
     * uses for passwordSaved.
     */
    fun setLicenseAccepted(value: Boolean)          {
        prefsEditor.putBoolean("acceptedLicenseAgreement", value).commit()
    }

    /**
     * Reads the acceptance flag from the private file each call, so setLicenseAccepted takes
     * effect immediately.
     */
    fun shouldShowLicense()              : Boolean {
        val acceptLicense = prefs.getBoolean("acceptedLicenseAgreement", false)
        val licHref = context.getString(R.string.license_agreement_url)

        // Shown only when the license has not been accepted and the URL resource is non-empty.
        return (!acceptLicense) && (licHref != "") }

    fun getTimeZoneOffset(): Int
                                         = this.timeZoneOffset
    fun setTimeZoneOffset(value: Int) { timeZoneOffset = value }


    /**
     * Returns the live list that setTariffs refills, so a held reference sees later updates.
     */
    fun getTariffList()        : ArrayList<Any> { return tariffs }

    /**
     * Clears and refills in place; an empty argument leaves an empty list, for which
     * getDefaultTariff returns null. The list is declared as Any, but getTariffs and
     * getDefaultTariff cast every entry to TaxometrTariff.
     */
    fun setTariffs (tariffs: List<Any>){
        this.tariffs.clear()
        this.tariffs.addAll(tariffs)
    }

    fun setTaxometerRemoveAfterNSec(value: Int) { taxometerRemoveAfterNSec = value }
    fun getTaxometerRemoveAfterNSec(): Int = taxometerRemoveAfterNSec


    /**
     * The server's common settings (PacketPrefsCommon), handed over by the Session after login.
     * Until then the server values below read as off / empty.
     */
    private var serverPrefs: PacketPrefsCommon? = null
    private var predvarOrderForAuto = false

    /**
     * Copies the two order flags into their own fields, which their setters can later override.
     * The other server getters read serverPrefs directly on each call.
     */
    fun setServerPrefs(value: PacketPrefsCommon) {
        serverPrefs = value
        meetOrderForAuto = value.isMeetOrderForAuto
        predvarOrderForAuto = value.isPredvarOrderForAuto
    }

    fun getServerUrl(): String = serverUrl
    /**
     * Every server getter below returns its fixed fallback (false, 0, -1, empty) until
     * setServerPrefs has been called.
     */
    fun isPayByCardEnabled(): Boolean = serverPrefs?.isPayByCardEnabled ?: false
    fun isMeetOrderForAutoAvailable(): Boolean = serverPrefs?.isMeetOrder ?: false
    fun isPredvarOrderForAuto(): Boolean = predvarOrderForAuto
    fun setPredvarOrderForAuto(value: Boolean) { predvarOrderForAuto = value }
    fun isShowFeatures(): Boolean = serverPrefs?.isShowFeatures ?: false
    fun getMessageTemplates(): Array<String> = serverPrefs?.messageTempls ?: arrayOf()
    fun isCustomMessageAllowed(): Boolean = serverPrefs?.isShowInputCustomMessage ?: false
    fun isShowDynKoef(): Boolean = serverPrefs?.isShowDynKoef ?: false
    fun isShowDynKoefDetail(): Boolean = serverPrefs?.isShowDynKoefDetail ?: false
    fun getFinishDistrictMode(): Int = serverPrefs?.maxFinishRayonCnt ?: 0
    fun getNewsId(): Int = serverPrefs?.breakingnewsid ?: -1
    fun isShowDistance(): Boolean = serverPrefs?.freeOrderListShowDistance ?: false
    fun isShowCost(): Boolean = serverPrefs?.showCostInOrderList ?: false
    fun getCurrencyCode(): String = serverPrefs?.currency ?: ""
    fun isCallToClientAllowed(): Boolean = serverPrefs?.callClientDirect ?: false
    val isRatingEnabled: Boolean get() = serverPrefs?.askRating ?: false
    val isRestartBlocked: Boolean get() = serverPrefs?.isNotRestartTaxometer ?: false
    val waitTimeMode: Int get() = serverPrefs?.startTaxWaitType ?: 0
    /**
     * Read from the generic flag store, so it is false until putFlag("stoyanHighlight", true) is
     * called.
     */
    fun isStoyanHighlight(): Boolean = getFlag("stoyanHighlight")

    /**
     * The order id of the last trip sent (GpsTripTracker), compared by frmGPSMeter.
     */
    var lastClosedOrder = 0

    // Tariffs as (idx, name) pairs for the tariff picker frmButtonList.
    fun getTariffs(): List<Pair<Int, String>> = tariffs.map { (it as TaxometrTariff).idx to it.name }

    /**
     * The tariff the taximeter starts with: the only one when there is just one; with several, none,
     * and frmGPSMeter lets the driver pick.
     */
    fun getDefaultTariff(): TaxometrTariff? = if (tariffs.size == 1) tariffs[0] as TaxometrTariff else null

    /**
     * Constants and the package check are shared by all instances and need no object.
     */
    companion object {
        private const val PREFS_NAME = "myCustomSharedPrefs"
        /**
         * The colour getThemeColor returns for any non-day theme.
         */
        private const val NIGHT_THEME_COLOR = Int.MIN_VALUE

        /**
         * Decides whether loadSettings reads user preferences or only resource defaults.
         */
        fun isAppPackage(ctx: Context): Boolean{
            return "rhen.taxiandroid.ngui" == ctx.getPackageName()
        }

    }

    /**
     * Immutable pair of callsign and password, held in loginCredentials; loadSettings always
     * resets that field to null.
     */
    class LoginCredentials(private val callsign: Int, private val password: String) {
        fun id() = callsign
        fun password() = password
    }

    /**
     * One parsed entry of the incompatible-programs list; descr holds the fallback text when the
     * entry has no description.
     */
    class IncompatiblePrg(val pkgName: String, val pkgDescr: String) {
        fun name()  = pkgName
        fun descr() = pkgDescr
    }

    // Entries are separated by ';', name and description inside an entry by '|'
    fun parseIncompatiblePrgs(): Collection<IncompatiblePrg> {
        // An empty list string gives an empty result without splitting.
        val result = mutableListOf<IncompatiblePrg>()
        if (incompatiblePrgList.length > 0) {
            // Trailing empty pieces are dropped. "a.b|Desc;c.d;|x" yields the entries "a.b|Desc",
            // "c.d" and "|x".
            val itemsArr = incompatiblePrgList.split(Regex("\\;")).dropLastWhile { it.isEmpty() }.toTypedArray()
            for (entry in itemsArr) {
                // "|x" splits into an empty name and "x", and is skipped below; an empty entry
                // between two ';' splits to nothing and is skipped here.
                val fieldsArr = entry.split(Regex("\\|")).dropLastWhile { it.isEmpty() }.toTypedArray()
                if (fieldsArr.isEmpty()) continue

                // The trim removes spaces and control characters, meaning every char up to ' ',
                // from both ends.
                val pkgName = fieldsArr[0].trim { it <= ' ' }
                if (pkgName.isEmpty()) continue

                // "c.d" has no second field, so it gets the fallback description; any fields after
                // the second are ignored.
                val pkgDescr = if (fieldsArr.size >= 2) fieldsArr[1].trim { it <= ' ' } else "(не указано)"

                result.add(IncompatiblePrg(pkgName, pkgDescr))
            }//for items
        }//length > 0
        return result
    }

    /**
     * Writes false synchronously instead of removing the key; for isBreakingNewsViewed this reads
     * the same as a never-seen id.
     */
    fun    unregisterBreakingNews(value: Int)  {  prefsEditor.putBoolean("viewedbreakingnewsid_" + value, false).commit()  }

    fun    registerBreakingNews(value: Int) {  prefsEditor.putBoolean("viewedbreakingnewsid_" + value, true).commit()  }

    /**
     * Each news id has its own key, "viewedbreakingnewsid_" followed by the id; an id never
     * registered reads as false.
     */
    fun    isBreakingNewsViewed(value: Int): Boolean   { return prefs.getBoolean("viewedbreakingnewsid_" + value, false)  }
}
