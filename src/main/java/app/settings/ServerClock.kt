/*
 * Estimates the server's current time from the last synced server timestamp plus the monotonic
 * time elapsed since, so changes to the device clock do not shift it.
 */
package app.settings

import android.os.SystemClock
import java.util.Date

object ServerClock {
    private var offset: Long = 0

    // оценка текущего серверного времени
    fun now(): Date {
        // Before any sync, syncServerTime is the local time at init, so the estimate follows local
        // time. Example: after a sync at server time 1000 ms, 250 ms of elapsedRealtime later
        // now() returns 1250.
        val elapsedSinceSync = SystemClock.elapsedRealtime() - syncElapsed
        val estimatedNow = syncServerTime + elapsedSinceSync
        return Date(estimatedNow)
    }

    fun syncFromServer(dateTimeServer: Date) {
        // сохраняем смещение между серверным и локальным временем
        val localNow = Date().time
        offset = dateTimeServer.time - localNow
        setSyncedTime(dateTimeServer.time)
    }

    private val createdAt = Date().time

    private var syncElapsed = SystemClock.elapsedRealtime()
    private var syncServerTime = Date().time

    fun setSyncedTime(serverTime: Long) {
        syncServerTime = serverTime
        syncElapsed = SystemClock.elapsedRealtime()
    }
}
