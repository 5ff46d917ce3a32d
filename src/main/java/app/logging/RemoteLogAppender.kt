/*
 * A log4j appender that stores formatted log lines in a LogDatabase and uploads them over HTTP
 * from time to time. append only formats each event and puts it on a bounded in-memory queue. A
 * writer thread drains the queue into the database. A sender thread wakes every three minutes,
 * trims the table and, while a URL is set, posts batches. close sends a marker through the queue
 * and waits for the writer to stop; after that, append drops events.
 */
package app.logging

import android.util.Log
import org.apache.log4j.AppenderSkeleton
import org.apache.log4j.Layout
import org.apache.log4j.spi.LoggingEvent
import rhen.taxiandroid.ngui.TaxiApplication
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread

class RemoteLogAppender : AppenderSkeleton() {

    private var url: String? = null
    private val intervalMillis: Long = 180000 // 3 min
    private val tag = "LogAppender"
    private val db: LogDatabase
    /**
     * Capacity 100: when the writer falls behind, append blocks in put until space frees up.
     */
    private val queue = LinkedBlockingQueue<QueueMessage>(100)
    private val batchSize = 5000
    /**
     * Volatile because the writer thread sets Stopped while append and close read it on other
     * threads.
     */
    @Volatile private var state = LogState.Run

    init {
        Log.d(tag, "startInit")
        db = LogDatabase(TaxiApplication.instance)
        thread { sendPendingLogs() }
        thread { writeQueued() }
        Log.d(tag, "finishInit")
    }

    private fun sendBatch(messages: List<LogEntry>): Boolean {
        val time = System.currentTimeMillis()
        var connection: HttpURLConnection? = null
        try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.doOutput = true
            connection.useCaches = false
            val data = ByteArrayOutputStream()
            // Messages are joined with no separator. Each one already ends with a line separator,
            // from %n in the configured pattern or from the stack-trace lines.
            for (upload in messages) {
                val uploadData = upload.message.toByteArray(Charsets.UTF_8)
                data.write(uploadData)
            }
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "text/plain")
            connection.setRequestProperty("Content-Length", data.size().toString())
            val app = TaxiApplication.instance
            connection.setRequestProperty("L-Id", app.prefs.getAndroidId())
            connection.setRequestProperty("L-Pozyvnoi", app.prefs.getCallsign().toString())
            // The time of the first, oldest entry, since batches arrive in ascending time order.
            connection.setRequestProperty("L-FMDate", messages.first().time.toString())
            val outputStream = connection.outputStream
            outputStream.write(data.toByteArray())
            outputStream.flush()
            outputStream.close()
            val code = connection.responseCode
            // Only 200 and 201 count as delivered. Any other code, or an exception, returns false,
            // so the rows stay in the table for the next round.
            if (code != 200 && code != 201) {
                Log.e(tag, "senddata old code = ${(System.currentTimeMillis() - time)}")
                Log.e(tag, "error code $code")
                return false
            }
            Log.e(tag, "senddata = ${(System.currentTimeMillis() - time)}")
            return true
        } catch (e: Exception) {
            Log.e(tag, "senddata error = ${(System.currentTimeMillis() - time)}")
            Log.e(tag, "sendData", e)
        } finally {
            connection?.disconnect()
        }
        return false
    }

    private fun sendPendingLogs() {
        try {
            while (true) {
                Thread.sleep(intervalMillis)
                db.deleteOld()
                if (url != null) {
                    while (true) {
                        val batchToSend = db.selectBatch(batchSize)
                        // Keeps sending until the table is empty or a send fails; after a failure
                        // the rows wait until the next wake-up.
                        if (batchToSend.isNotEmpty() && sendBatch(batchToSend)) {
                            db.deleteBefore(batchToSend.last().time)
                        } else break
                    }
                }
            }
        } catch (e: Exception) {
            // The catch is outside both loops, so any exception that reaches it, such as an
            // interrupt during sleep, ends this thread for good.
            Log.e(tag, "sendToServer", e)
        }
    }

    private fun writeQueued() {
        while (true) {
            try {
                val item = queue.take()
                when (item) {
                    is MessageItem -> db.insert(item.message, item.timeStamp)
                    is CloseMessage -> {
                        state = LogState.Stopped
                        // Returning ends the writer thread; nothing queued after the marker is
                        // written.
                        return
                    }
                }
            } catch (e: Exception) {
                Log.e(tag, "writeDbRun", e)
            }
        }
    }

    fun setUrl(url: String?) {
        this.url = url
    }

    override fun append(event: LoggingEvent) {
        try {
            if (state == LogState.Run) {
                val sw = StringBuffer()
                sw.append(layout.format(event))
                if (layout.ignoresThrowable()) {
                    val s = event.throwableStrRep
                    if (s != null) {
                        for (line in s) {
                            sw.append(line)
                            sw.append(Layout.LINE_SEP)
                        }
                    }
                }
                val message = sw.toString()
                // The time stored is when the line is queued, not the event's own timestamp.
                val time = System.currentTimeMillis()
                queue.put(MessageItem(message, time))
            }
            // Runs on every call, even after Stopped, so each append takes at least a millisecond.
            Thread.sleep(1)
        } catch (ex: Exception) {
            Log.e(tag, "append", ex)
        }
    }

    override fun requiresLayout() = true

    override fun close() {
        queue.add(CloseMessage())
        // Polls every 50 ms until the writer thread has taken the marker.
        while (state != LogState.Stopped) {
            try {
                Thread.sleep(50)
            } catch (e: Exception) {
                Log.e(tag, "close", e)
            }
        }
    }

    private enum class LogState {
        Run, Stopped
    }
}
