/*
 * Engine stores the last Configuration passed to configure and exposes it read-only;
 * Dispatcher.reset does nothing.
 */
package app.config

/**
 * Settings handed to Engine.configure. ConfigManager has no caller, so it carries no values yet.
 */
class Configuration

/**
 * Keeps the configuration it was last given.
 */
class Engine {
    /**
     * Null until configure is first called; only configure can change it.
     */
    var configuration: Configuration? = null
        private set

    fun configure(configuration: Configuration) {
        this.configuration = configuration
    }
}

/**
 * ConfigManager's dispatcher; it holds no state yet, so reset has nothing to clear.
 */
class Dispatcher {
    fun reset() {
    }
}
