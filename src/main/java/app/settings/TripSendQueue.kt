package app.settings

import android.content.Context
import org.slf4j.LoggerFactory
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.protocol.TripInfo
import java.util.Timer
import java.util.TimerTask

/**
 * Keeps finished trips until the session accepts them. Each one is stored in TripDatabase as well,
 * and the queue is reloaded from it before each pass, so unsent trips of an earlier run are kept.
 */
class TripSendQueue(context: Context){
    private val log = LoggerFactory.getLogger(TripSendQueue::class.java)

    private var pendingTrips: MutableList<TripInfo> = ArrayList()  // Список заездов, ожидающих отправки

    private var sendPeriodMs = 10000 // !!! 10 seconds
    private lateinit var timerSend: Timer
    /**
     * The context must implement Session, or construction fails with ClassCastException.
     */
    private val session = context as Session
    private val tripDatabase = TripDatabase(context)
    private val tempDatabase = TempTripDatabase(context)

    private val lock = Any()

    /**
     * A cancelled Timer cannot be rescheduled, so a new one is created. Its first run is
     * immediate.
     */
    private fun restartTimer() {
        timerSend.cancel()
        startTimer()
    }

    private fun startTimer() {
        timerSend = Timer()
        timerSend.schedule(object : TimerTask() {
            override fun run() {
                // An exception escaping run() would end the Timer thread and stop all later sends,
                // so it is logged here instead.
                try {
                    sendTrips()
                } catch (e: Exception) {
                    log.error("timerSendTrips() error ", e)
                }
            }
        }, 0, sendPeriodMs.toLong())
    }

    private fun sendTrips() {
        // Nothing is sent unless session.state is 3. This check is made outside the lock.
        if (session.state != 3) return
        synchronized(lock) {
            log.debug("timerSendTrips() (tripList.size()=" + pendingTrips.size + ")")
            // Пытаемся отправить все заезды с момента последней отправки (т.к. timer у нас один раз в 10с, то может быть налопатить заездов)
            pendingTrips = ArrayList(tripDatabase.selectTrips())
            // Фиксируем неотправленные сейчас заезды с целью оставить их в очереди на следующей итерации таймера
            val tripListNew: MutableList<TripInfo> = ArrayList()
            for (trip in pendingTrips) {
                log.debug("trySendTrip from List: $trip")
                if (!session.sendTripInfo(trip)) {
                    tripListNew.add(trip)
                }
            }
            // After each pass the table holds only the trips that failed. All rows are deleted and
            // the failures reinserted, and the temp database is emptied too.
            tripDatabase.deleteAllTrips()
            tempDatabase.clearTrips()
            for (trip in tripListNew) {
                tripDatabase.insertTrip(trip)
            }
            pendingTrips = tripListNew
        }
    }

    /**
     * The trip is written to the database before it joins the list. The timer restart makes a send
     * attempt at once, which waits for this lock.
     */
    fun addTrip(trip: TripInfo) {
        synchronized(lock) {
            tripDatabase.insertTrip(trip)
            pendingTrips.add(trip)
            restartTimer()
        }
    }

    fun stopTimer() {
        timerSend.cancel()
    }

    /**
     * Looks the token up by uuid in the database, not in the in-memory list.
     */
    fun containsTrip(tripToken: String): Boolean {
        synchronized(lock) {
            return tripDatabase.selectTrips().stream().anyMatch { tripInfo: TripInfo -> tripToken == tripInfo.uuid }
        }
    }

    init {
        startTimer()
    }
}
