/*
 * Sends log4j events to Android's log, choosing the log call by the event's level and using the
 * logger name as the tag.
 */
package app.appender

import android.util.Log
import org.apache.log4j.AppenderSkeleton
import org.apache.log4j.Level
import org.apache.log4j.spi.LoggingEvent

/**
 * The second appender LogConfigurator adds to the root logger: every event that passes the root
 * level also goes to the Android log, tagged with its logger's name.
 */
class LogcatAppender : AppenderSkeleton() {

    /**
     * Maps the log4j level onto the nearest Android call: FATAL also goes to Log.e, and anything
     * below INFO, such as DEBUG or TRACE, goes to Log.d. The throwable is null when the event
     * carries none, and a null rendered message is logged as an empty string.
     */
    override fun append(event: LoggingEvent) {
        val tag = event.loggerName
        val message = event.renderedMessage ?: ""
        val t = event.throwableInformation?.throwable
        when {
            event.getLevel().isGreaterOrEqual(Level.ERROR) -> Log.e(tag, message, t)
            event.getLevel().isGreaterOrEqual(Level.WARN) -> Log.w(tag, message, t)
            event.getLevel().isGreaterOrEqual(Level.INFO) -> Log.i(tag, message, t)
            else -> Log.d(tag, message, t)
        }
    }

    /**
     * No layout is used: the rendered message is passed through unformatted.
     */
    override fun requiresLayout() = false

    /**
     * Setting closed makes AppenderSkeleton.doAppend refuse further events; there is nothing else
     * to release.
     */
    override fun close() {
        closed = true
    }
}
