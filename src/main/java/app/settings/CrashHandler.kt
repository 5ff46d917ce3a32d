package app.settings

import app.logging.LogConfigurator

class CrashHandler : Thread.UncaughtExceptionHandler {
    private val log = org.slf4j.LoggerFactory.getLogger(CrashHandler::class.java)

    companion object {
        private var instance: CrashHandler? = null

        fun getInstance(): CrashHandler? = instance

        fun create() {
            if (instance == null) instance = CrashHandler()
        }
    }

    /**
     * Captured when create() runs; null when no default handler is set at that moment (a plain
     * JVM), and then nothing is handed on.
     */
    private val defaultHandler: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()

    override fun uncaughtException(t: Thread, e: Throwable) {
        log.error("UncaughtException ", e)

        // закрываем аппендер логов
        val appender = LogConfigurator.getInstance().appender!!
        // The log appender is closed before handing over, since the default handler normally ends
        // the process.
        appender.close()

        // calling the default exception handler
        defaultHandler?.uncaughtException(t, e)
    }
}
