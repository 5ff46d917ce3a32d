package logging

import org.apache.log4j.Logger

/**
 * The app's logger: a thin facade over a log4j logger, so that LogConfigurator's root level and
 * appenders apply to every message.
 */
class Logger2(private val logger: Logger) {

    fun debug(message: String) = logger.debug(message)

    fun info(message: String) = logger.info(message)

    fun warn(message: String, t: Throwable? = null) = logger.warn(message, t)

    fun error(message: String, t: Throwable? = null) = logger.error(message, t)
}
