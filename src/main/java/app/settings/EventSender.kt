/*
 * Queues app log events and sends them through the Session from a Timer thread, only while the
 * session state is 3. addEvent appends to pending under pendingLock and restarts the timer, which
 * runs at once and then every intervalMs. Each run moves pending into sending and keeps the
 * packets whose send returned false for the next run.
 */
package app.settings

import android.content.Context
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.protocol.PacketAppLogEventRequest
import java.util.Timer
import java.util.TimerTask

class EventSender(context: Context) {
    private val pendingLock = Any()
    private val flushLock = Any()
    private val log = org.slf4j.LoggerFactory.getLogger(EventSender::class.java)
    /**
     * The Context passed in must itself implement Session, or this cast throws ClassCastException.
     */
    private val session: Session = context as Session
    private var sending = ArrayList<PacketAppLogEventRequest>()
    private var pending = ArrayList<PacketAppLogEventRequest>()

    private var flushTimer: Timer? = null
    private var intervalMs = 10000

    init {
        restartTimer()
    }

    private fun restartTimer() {
        flushTimer?.cancel()
        flushTimer = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() {
                    synchronized(flushLock) { sendPending() }
                }
            }, 0L, intervalMs.toLong())
        }
    }

    private fun sendPending() {
        // отправляем только в состоянии сессии 3
        if (session.state != 3) return

        synchronized(pendingLock) {
            sending.addAll(pending)
            pending.clear()
        }

        log.debug("sendEvents start count:" + sending.count())

        val remaining = ArrayList<PacketAppLogEventRequest>()
        for (request in sending) {
            val sent = session.sendAppPacket(request)
            if (!sent) {
                remaining.add(request)
            }
            // если не отправлено — оставим в sending первыми элементами
        }

        log.debug("sendLogEvents finish count:" + sending.count())
        sending = remaining
    }

    fun addEvent(ev: PacketAppLogEventRequest) {
        // нормализуем orderid == -1 -> просто пересобираем объект
        val normalized = if (ev.orderId != null) {
            // An orderId of -1 becomes a copy with a null orderId; any other id, and null, passes
            // through unchanged.
            if (ev.orderId!! == -1) {
                // не трогаем остальные поля, создаем новый
                PacketAppLogEventRequest(null, ev.time, ev.type, ev.message)
            } else ev
        } else ev

        synchronized(pendingLock) {
            pending.add(normalized)
            // Restarting cancels the old Timer and schedules a run with zero delay, so each added
            // event triggers an immediate flush attempt.
            restartTimer() // перезапускаем таймер
        }
    }
}
