package app.settings

import app.logging.LogConfigurator

class CrashHandler : Thread.UncaughtExceptionHandler {
    private val log = k4.c_2.i(CrashHandler::class.java)

    companion object {
        private var instance: CrashHandler? = null

        fun getInstance(): CrashHandler? = instance

        fun create() {
            instance = CrashHandler()
        }
    }

    /**
     * Captured when create() runs; if no default handler is set at that moment, construction
     * throws because this property is non-null.
     */
    private val defaultHandler: Thread.UncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()

    override fun uncaughtException(t: Thread, e: Throwable) {
        log.e("UncaughtException ", e)

        // закрываем аппендер логов
        val appender = LogConfigurator.instance.appender!!
        // The log appender is closed before handing over, since the default handler normally ends
        // the process.
        appender.close()

        // calling the default exception handler
        defaultHandler.uncaughtException(t, e)
    }
}
