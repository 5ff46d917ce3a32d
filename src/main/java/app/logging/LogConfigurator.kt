/*
 * Configures log4j root logging from two values kept in a SharedPreferences file: the log level
 * and the base URL for log uploads. Construction reads both values and applies the level. It then
 * adds two appenders to the root logger: a RemoteLogAppender, given the stored URL plus the upload
 * path, and a LogcatAppender. applyLevel and setSendApiUrl change the live logger or appender and
 * save the new value for the next start.
 */
package app.logging

import android.util.Log
import app.appender.LogcatAppender
import org.apache.log4j.Level
import org.apache.log4j.Logger
import org.apache.log4j.PatternLayout
import rhen.taxiandroid.ngui.TaxiApplication

class LogConfigurator {
    private val prefsName = "limeLogSharedPrefs"
    private val levelKey = "logLevel"
    private val urlKey = "logSendApiUrl"
    private val uploadPath = "/autocabinet/uploadlog"
    private val pattern = "%d - [%c:%M:%L] - %p : %m%n"
    private val tag = "LimeLogConfigurator"
    private val rootLogger = Logger.getRootLogger()
    /**
     * The remote appender made in configureAppender; callers can read it, but only this class sets
     * it.
     */
    var appender: RemoteLogAppender? = null
        private set

    init {
        val level = loadLevel()
        applyLevel(level)
        configureAppender(loadSendUrl())
    }

    companion object {
        private var instance: LogConfigurator? = null

        /**
         * Creates the instance lazily on the first call. Each construction adds appenders to the
         * root logger, so every new instance would add them again.
         */
        fun getInstance(): LogConfigurator {
            if (instance == null) {
                instance = LogConfigurator()
            }
            return instance!!
        }
    }

    private fun configureAppender(url: String?) {
        appender = RemoteLogAppender()
        appender!!.setUrl(url)
        val layout = PatternLayout(pattern)
        appender!!.setLayout(layout)
        rootLogger.addAppender(appender)
        rootLogger.addAppender(LogcatAppender())
    }

    private fun loadLevel(): Int {
        // Level 0 (OFF) is returned when nothing is stored or reading fails.
        var logLevel = 0
        try {
            val prefs = TaxiApplication.instance.getSharedPreferences(prefsName, 0)
            logLevel = prefs.getInt(levelKey, 0)
        } catch (e: Exception) {
            Log.e(tag, "error get from shared prefs", e)
        }
        return logLevel
    }

    private fun saveLevel(logLevel: Int) {
        var level = logLevel

        // Values outside 0..2 are stored as 1. For example, applyLevel(5) sets OFF now but saves
        // 1, so loadLevel gives INFO on the next start.
        if (level < 0 || level >= 3) {
            level = 1 //Level.INFO
        }
        val prefs = TaxiApplication.instance.getSharedPreferences(prefsName, 0)
        val editor = prefs.edit()
        editor.putInt(levelKey, level)
        editor.commit()
    }

    private fun saveUrl(sendApiUrl: String) {
        val prefs = TaxiApplication.instance.getSharedPreferences(prefsName, 0)
        val editor = prefs.edit()
        editor.putString(urlKey, sendApiUrl)
        editor.commit()
    }

    fun loadSendUrl(): String? {
        var sendApiUrl: String? = null
        try {
            val prefs = TaxiApplication.instance.getSharedPreferences(prefsName, 0)
            sendApiUrl = prefs.getString(urlKey, null)
            if (sendApiUrl != null) {
                // Only the base URL is stored, and the upload path is added on every read: a
                // stored base B gives B/autocabinet/uploadlog.
                sendApiUrl += uploadPath
            }
        } catch (e: Exception) {
            Log.e(tag, "error get from shared prefs", e)
        }
        return sendApiUrl
    }

    fun applyLevel(logLevel: Int) {
        val level = when (logLevel) {
            0 -> Level.OFF
            1 -> Level.INFO
            2 -> Level.DEBUG
            else -> Level.OFF
        }
        rootLogger.level = level
        saveLevel(logLevel)
    }

    fun setSendApiUrl(sendApiUrl: String) {
        if (appender != null) {
            // Without an appender the URL is still saved, and it takes effect on the next
            // construction.
            appender!!.setUrl(sendApiUrl + uploadPath)
        }
        saveUrl(sendApiUrl)
    }
}
