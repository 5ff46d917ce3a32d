/*
 * Shares one process-wide instance whose Engine is built lazily on first use; configure forwards
 * to that engine, reset to the eagerly built Dispatcher.
 */
package app.config

internal class ConfigManager {

    private val lazyEngine = lazy { Engine() }

    val engine: Engine
        get() = lazyEngine.value

    val dispatcher: Dispatcher = Dispatcher()

    fun configure(configuration: Configuration) {
        engine.configure(configuration)
    }

    fun reset() {
        dispatcher.reset()
    }

    companion object {

        @JvmStatic
        @Volatile
        var instance: ConfigManager = ConfigManager()
            private set
    }
}
