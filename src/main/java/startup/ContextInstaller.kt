/*
 * Holds the context handed to install(). context reads null until that call, and @Volatile makes
 * the write visible to other threads.
 */
package startup

import android.content.Context

/**
 * Called from TaxiApplication.attachBaseContext, before onCreate: keeps the application context
 * so that code running before onCreate can reach it.
 */
object ContextInstaller {

    @Volatile
    var context: Context? = null
        private set

    @JvmStatic
    fun install(context: Context) {
        this.context = context
    }
}
