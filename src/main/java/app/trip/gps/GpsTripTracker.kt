/*
 * Tracks a taxi trip from Android GPS fixes on top of TripTracker, which keeps the fare state, and
 * reports progress to the Session passed in as the context. The constructor registers for location
 * updates and satellite status, and starts a one-second timer that calls updateTime. Each fix is
 * logged as JSON and passed to processFixAndInterpolate under the accounting lock. startAt resets
 * the counters and makes the trip active, pauseTrip pauses it, and finishAt logs the result,
 * queues the TripInfo and notifies the session. stopTracking must be called to release the
 * location subscriptions and timers.
 */
package app.trip.gps

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.location.GnssStatus
import android.location.GpsStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.Settings
import android.widget.Toast
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import java.math.BigDecimal
import java.sql.Time
import java.util.ArrayList
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import kotlin.concurrent.thread
import org.slf4j.LoggerFactory
import tariff.CreditDiscountCalculator
import tariff.RouteTariffCalculator
import tariff.TripTracker
import app.resources.BoolIds
import app.settings.AppSettings
import app.settings.ServerClock
import app.settings.TaxometrDatabase
import app.settings.TripSendQueue
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.gps.data.triplog.CalcTripMInfo
import rhen.taxiandroid.gps.data.triplog.dto.GpsCoord
import rhen.taxiandroid.gps.data.triplog.dto.TripResult
import rhen.taxiandroid.gps.data.triplog.events.OnAddGpsPoint
import rhen.taxiandroid.gps.data.triplog.events.OnFinish
import rhen.taxiandroid.gps.data.triplog.events.OnGpsCoord
import rhen.taxiandroid.gps.data.triplog.events.OnPause
import rhen.taxiandroid.gps.data.triplog.events.OnResult
import rhen.taxiandroid.gps.data.triplog.events.OnResume
import rhen.taxiandroid.gps.data.triplog.events.OnSetTariff
import rhen.taxiandroid.gps.data.triplog.events.OnStart
import rhen.taxiandroid.gps.data.triplog.events.OnWaitModeChange
import rhen.taxiandroid.ngui.TaxiApplication
import rhen.taxiandroid.protocol.GPSPointRecord
import rhen.taxiandroid.protocol.PacketAppLogEventRequest
import rhen.taxiandroid.protocol.TripInfo
import rhen.taxiandroid.protocol.TripMInfo
import rhen.taxiandroid.protocol.tariff.TaxometrTariff

/**
 * The context must be a Session, because the constructor casts it to read prefs and the cast
 * throws otherwise. The class implements both LocationListener and the legacy GpsStatus.Listener,
 * and the API level decides which satellite source gets registered.
 */
class GpsTripTracker(context: Context) : TripTracker(), LocationListener, GpsStatus.Listener {
    /**
     * Set to false by startAt before it is passed to session.startTaxometer.
     */
    var tripAccepted = false
    /**
     * Written only by updateEkipInPlace.
     */
    var ekipInPlace = false
        private set
    var logoName: String? = null
    /**
     * Both buttons of the dialog from buildWaitDialog clear this flag through session.gpsMeter.
     */
    var orderDialogPending = false
    private val log = LoggerFactory.getLogger(GpsTripTracker::class.java)
    /**
     * Receives the TripInfo built at finish, and stopTracking stops its timer.
     */
    val tripInfoSender: TripSendQueue
    val preferences: AppSettings
    private val updateIntervalMs = 1000
    /**
     * Holds server-clock milliseconds, starting at construction and updated in onStateUpdated.
     */
    private var lastCostTimeMs: Long = 0
    /**
     * Bound to the main looper, so the Toast is built on the UI thread even when the message comes
     * from a timer or location thread.
     */
    private lateinit var messageHandler: Handler
    private lateinit var locationManager: LocationManager
    private var context: Context
    private val taxometrDatabase: TaxometrDatabase
    /**
     * Runs updateTime once a second from construction until stopTracking cancels it.
     */
    private var periodicTimer: Timer? = null
    /**
     * Volatile because stopTracking may run on a different thread from the timers. It makes the
     * timer cancellation in stopTracking happen only once.
     */
    @Volatile
    private var destroyed = false
    /**
     * Replaced by startAt whenever the removal delay is zero or more, and cancelled by finishAt
     * and stopTracking.
     */
    private var waitTimer: Timer? = null
    /**
     * Cleared by the constructor, pauseTrip and startAt, and set by finishAt.
     */
    var paused2 = false
    /**
     * Read from a boolean resource. When true, fixes from a mock provider are kept instead of
     * dropped.
     */
    private val allowMockLocation: Boolean
    /**
     * Wall-clock time of the last periodic save, which afterTimeUpdate compares against 5000 ms.
     */
    private var lastPacketMs = System.currentTimeMillis()
    /**
     * Wall-clock time of the last GPS point sent, or of construction, which finishUpdate measures
     * idle time from.
     */
    private var idleStartMs = System.currentTimeMillis()
    /**
     * Snapshot of the server clock that now returns, so every read within one step sees the same
     * instant until refreshState replaces it.
     */
    private var cachedNow: Date? = null
    /**
     * True from finishAt until the next startAt, so onStateUpdated logs the full result event
     * instead of the COST line.
     */
    private var tripFinished = false

    private val mapper = ObjectMapper()

    /**
     * Lazy, so the object exists only on API R and above. There the same instance is both
     * registered and unregistered.
     */
    private val gnssCallback by lazy {
        object : GnssStatus.Callback() {
            override fun onFirstFix(ttffMillis: Int) {
                super.onFirstFix(ttffMillis)
                log.info("FirstFix GPS")
            }

            override fun onSatelliteStatusChanged(status: GnssStatus) {
                super.onSatelliteStatusChanged(status)

                // Counts only satellites used in the fix, as the legacy listener below does.
                pointCount = (0 until status.satelliteCount).count { status.usedInFix(it) }
                // Called after pointCount changes, so the signal check sees the new count of
                // satellites used in the fix.
                checkSignal()
            }

            override fun onStarted() {
                super.onStarted()
                log.info("Started GPS")
            }

            override fun onStopped() {
                super.onStopped()
                log.info("Sopped GPS")
            }
        }
    }

    /**
     * cachedNow is set before oldTS = now reads it. The listeners are registered before
     * this.context is assigned.
     */
    init {
        lastCostTimeMs = ServerClock.now().time
        messageHandler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                Toast.makeText(getContext(), msg.obj as String, Toast.LENGTH_LONG).show()
            }
        }
        preferences = (context as Session).prefs
        cachedNow = ServerClock.now()
        locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // A zero minimum time and distance asks for every fix. This overload delivers callbacks on
        // the calling thread's Looper, so the constructor needs a thread that has one.
        locationManager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER,
            0, 0f, this
        )
        // On API 30 and above, the GnssStatus callback runs on the main looper. Older versions use
        // the deprecated GpsStatus listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            locationManager.registerGnssStatusCallback(gnssCallback, Handler(Looper.getMainLooper()))
        } else {
            locationManager.addGpsStatusListener(this)
        }
        this.context = context
        tripInfoSender = TripSendQueue(context)
        taxometrDatabase = TaxometrDatabase(context)
        paused2 = false
        oldTS = now
        waitTimer = Timer()
        val timer = Timer()
        periodicTimer = timer
        // No initial delay and a 1000 ms period. updateTime runs on the Timer's own thread, not
        // the main thread.
        timer.schedule(object : TimerTask() {
            override fun run() {
                updateTime()
            }
        }, 0, 1000)
        mapper.registerModule(KotlinModule())
        this.allowMockLocation =
            context.resources.getBoolean(BoolIds.allowMockLocation)
    }

    /**
     * Wall-clock milliseconds since resetGpsRequestTime. For example, 6000 here makes
     * afterTimeUpdate save.
     */
    val msSinceLastPacket: Long get() = System.currentTimeMillis() - lastPacketMs
    /**
     * Wall-clock milliseconds since resetIdleTime, which finishUpdate compares to the send
     * interval.
     */
    val idleMs: Long get() = System.currentTimeMillis() - idleStartMs


    /**
     * Builds the final OnResult. It copies each accounting TripMInfo into a CalcTripMInfo in list
     * order, prices the recorded GPS points on the tariff's grid, and stamps the event with the
     * cached server time. The cast throws if an element is not a TripMInfo, and onStateUpdated
     * catches and logs that.
     */
    private fun createResultEvent(): OnResult {
        val tripMInfoList = ArrayList<CalcTripMInfo>()
        for (j in 0 until accounting.getTripMList().size) {
            val t = accounting.getTripMList().elementAt(j) as TripMInfo
            tripMInfoList.add(
                CalcTripMInfo(
                    t.orderId,
                    t.cost,
                    t.dist,
                    t.distKoef,
                    t.allDist,
                    t.allDistKoef,
                    t.idlePeriodMS,
                    t.timeTrip,
                    t.tarificator.idx,
                    t.startTime,
                    t.endTime,
                    t.freeStand,
                    t.idTariffCond,
                    t.groupcost,
                    t.routenum,
                    t.timemove,
                    t.waitPeriodMS
                )
            )
        }
        val routeTariff = accounting.getTariff()
        // Without a tariff the GPS price is zero rather than a calculation.
        val gpsPrice: BigDecimal =
            if (routeTariff != null) RouteTariffCalculator.calculateTotalCost(
                routeTariff.gpsTariffGrid,
                accounting.getGpsPoints()
            ) else BigDecimal.ZERO

        val tripResult = TripResult(
            accounting.totalDist,
            accounting.getTotalAllDist(),
            accounting.getTotalIdlePeriod(),
            pendingTime,
            billedStandTime,
            baseCost, movingTime,
            tripMInfoList,
            gpsPrice,
            accounting.getTotalWaitPeriod()
        )
        return OnResult(now.time, tripResult)
    }

    /**
     * The coordinate is null when there is no lastPoint yet. A null tariff makes the !! throw,
     * which is caught and logged, so startAt carries on without the start event.
     */
    private fun logStartEvent() {
        try {
            val lp = lastPoint
            val gpsCoord = lp?.let {
                GpsCoord(
                    it.latitude,
                    it.longitude,
                    it.speed,
                    it.gpsTime,
                    satCount.toFloat(),
                    pointCount
                )
            }
            log.info(
                "TRIPTRIPTRIP " + mapper.writeValueAsString(
                    OnStart(
                        this.now.time,
                        gpsCoord,
                        this.tariff!!,
                        BigDecimal.ZERO,
                        paused
                    )
                )
            )
        } catch (e: Exception) {
            log.error(e.toString())
        }
    }

    /**
     * Casts the context again on each access.
     */
    val session: Session
        get() {
            return context as Session
        }

    /**
     * Remaining wait: order finish time plus order.waiting minutes, minus server now. For example,
     * waiting 5 and now two minutes after finishOrderTime gives 180000 ms. The value turns
     * negative once the wait is over.
     */
    val waitTime: Time
        get() {
            val order = session.clientState.order
            val res = Time(0)
            res.time = order.finishOrderTime.time + order.waiting * 60 * 1000 - ServerClock.now().time
            return res
        }

    /**
     * Acts only when the client sub-state is 8 and no trip is running. It reloads the saved
     * taxometer values, logs them and forces the trip active.
     */
    fun restoreTrip() {
        if (session.clientState.subState == 8 && status == TripStatus.none) {
            log.info("getTaxometrSum.")
            taxometrDatabase.restoreTaxometer(this)
            try {
                log.info(
                    "LOGPREF_LOADTRIP " + now +
                    " TimeStart: " + timeStart + ";TimeFinish: " + timeFinish + ";OrderId: " + tripNumber +
                            ";ActiveTariff: " + tarificator + ";MoveSum: " + movingDistance + ";StandSum: " + standSum +
                            ";AllDistSum: " + totalDistance + ";AllTimeTrip: " + elapsedTime + ";TimeMove: " + movingTime +
                            ";WaitPeriod: " + freeWaitTime
                )
            } catch (e: Exception) {
                log.error(e.toString())
            }
            // If reading timeStart throws after the restore, the start is taken as now.
            if (runCatching { timeStart }.isFailure) timeStart = now
            // Resets oldTS to the current instant, as the constructor and startAt do.
            oldTS = now
            status = TripStatus.active
        }
    }

    /**
     * True only when a tariff exists and its notCalcWithOutGps flag is set.
     */
    override val isStationary: Boolean get() {
        val curTariff = this.tariff
        return curTariff?.notCalcWithOutGps ?: false
    }

    /**
     * Refreshes lazily when the snapshot is null. The constructor fills it, so after construction
     * this returns the last refreshed value.
     */
    override val now: Date get() {
        if (cachedNow == null) refreshState()
        return cachedNow!!
    }

    /**
     * Clears the standing-still detection used by onLocationChanged, so a new running phase starts
     * it fresh.
     */
    override fun setRunning(finished: Boolean) {
        super.setRunning(finished)
        stillTooLong = false
        waitNotified = false
        stillSinceMs = 0
        lastGpsPoint = null
    }

    /**
     * Logs OnPause and sends app event type 1.
     */
    fun pauseTrip() {
        paused2 = false
        status = TripStatus.pause
        try {
            log.info("TRIPTRIPTRIP " + mapper.writeValueAsString(OnPause(this.now.time)))
        } catch (e: JsonProcessingException) {
            log.error(e.toString())
        }
        session.logAppEvent(
            PacketAppLogEventRequest(
                this.tripNumber, this.now.time, 1,
                "Нажата кнопка «Пауза»"
            )
        )
    }

    /**
     * Split cost applies only while the client sub-state is 9.
     */
    override fun getSplitCost(): Boolean = session.clientState.subState == 9

    override fun refreshState() {
        cachedNow = ServerClock.now()
    }

    override val tariff: TaxometrTariff? get() {
        return super.tariff
    }

    /**
     * The base tariff is applied first. A null tariff throws at the !!, and the empty catch hides
     * it, so no OnSetTariff is logged.
     */
    override fun setTariff(tariff: TaxometrTariff?) {
        super.setTariff(tariff)
        try {
            val logEvent = OnSetTariff(this.now.time, tariff!!)
            log.info("TRIPTRIPTRIP " + mapper.writeValueAsString(logEvent))
        } catch (e: Exception) {
        }
    }

    /**
     * The handler shows the text as a long Toast on the main thread.
     */
    fun sendClientLeftWarning() {
        val msg = Message()
        msg.arg1 = 2
        msg.obj = "Клиент не выходит, Вы можете снять заказ по вине клиента"
        messageHandler.sendMessage(msg)
    }

    /**
     * Needs at most 50 satellites and at least 3 used in the fix. For example, 8 and 4 pass, while
     * 8 and 2 fail.
     */
    override fun hasGoodSignal(): Boolean {
        return try {
            satCount <= 50 && pointCount >= 3
        } catch (e: Exception) {
            log.error("IsPositionValid: ", e)
            false
        }
    }

    fun resetGpsRequestTime() {
        this.lastPacketMs = System.currentTimeMillis()
    }

    fun resetIdleTime() {
        this.idleStartMs = System.currentTimeMillis()
    }


    /**
     * The database clear and flag resets happen on every call, even when the trip is already
     * active and the method returns early. A trip with no status gets full counter reset under the
     * lock. A paused trip logs a resume. Both paths end active with the removal timer rescheduled.
     */
    override fun startAt(dateStart: Date) {
        tripFinished = false
        refreshState()
        oldTS = now
        taxometrDatabase.clearAll()
        tripAccepted = false
        paused2 = false
        if (status == TripStatus.active) return   // already started
        if (status == TripStatus.none) {
            // The counters are reset under the tracker lock, so a concurrent update cannot see
            // them half cleared.
            synchronized(lock) {
                TaxiApplication.instance.soundPlayer.playWelcome(tariff?.taxometrSounds?.welcome)
                session.startTaxometer(tripAccepted)
                freeWaitTime = 0L
                setRunning(finished)
                // stopTime records the start instant only when the trip begins in paused mode.
                if (paused) stopTime = now else stopTime = null
                logStartEvent()
                // The point list is emptied before addTrackPoint, so the new track begins with the
                // start point.
                accounting.getGpsPoints().pointList.clear()
                addTrackPoint()
                standSum = 0L
                freeStandTime = 0L
                billedStandTime = 0L
                elapsedTime = 0L
                pendingTime = 0L
                deltaTime = 0L
                routeNum = -1
                movingTime = 0L
                timeStart = dateStart
                movingDistance = 0.0
                totalDistance = 0.0
                resetLastFix()
                accounting.reset()
                // Copies the current tarificator's minimum speed as a double for the movement
                // checks.
                minSpeed = tarificator.minSpeed.toDouble()
            }
        }
        // Resuming from pause logs OnResume and sends app event type 2.
        if (status == TripStatus.pause) {
            try {
                log.info("TRIPTRIPTRIP " + mapper.writeValueAsString(OnResume(this.now.time)))
            } catch (e: JsonProcessingException) {
                log.error(e.toString())
            }
            session.logAppEvent(
                PacketAppLogEventRequest(
                    this.tripNumber, this.now.time, 2,
                    "Нажата кнопка «Продолжить»"
                )
            )
        }
        status = TripStatus.active
        // Runs one time update right away instead of waiting for the next timer tick.
        updateTime()

        // Fires once after taxometerRemoveAfterNSec seconds. For example, 30 sends terminal state 10 after 30 s.
        // The 10-hour period never repeats, because the task cancels its timer on the first run.
        if (preferences.getTaxometerRemoveAfterNSec() >= 0) {
            // The previous timer is cancelled first, so only one removal task is pending.
            waitTimer?.cancel()
            waitTimer = null
            waitTimer = Timer()
            waitTimer!!.schedule(object : TimerTask() {
                override fun run() {
                    session.sendTerminalState(10)
                    waitTimer!!.cancel()
                }
            }, (preferences.getTaxometerRemoveAfterNSec() * 1000).toLong(), (36000000).toLong())
        }
        session.sessionService.notifyTripStarted()
        // A trip number of -1 also sends notifyNoOrder.
        if (tripNumber == -1)
            session.sessionService.notifyNoOrder()
    }

    /**
     * When isFirstFix() is true and movingDistance is under the threshold, the whole elapsed time
     * becomes stand time. For example, elapsedTime 120000, freeStandTime 30000, speed under
     * minSpeed and maxFreeStandTime 180 give freeStandTime 120000 and add 90000 to
     * billedStandTime.
     */
    override fun finishAt(dateFinish: Date) {
        taxometrDatabase.clearAll()
        paused2 = true
        if (isFirstFix() && movingDistance < 0.10000000149011612) {
            pendingTime = 0L
            deltaTime = 0L
            standSum = elapsedTime

            val oldFreeTime = freeStandTime
            if (speed < minSpeed && freeStandTime < tarificator.maxFreeStandTime * 1000) freeStandTime =
                elapsedTime

            billedStandTime += freeStandTime - oldFreeTime
        }
        addTrackPoint()
        // timeFinish must be set before sendTripInfoToServer, which dereferences it.
        timeFinish = dateFinish
        accounting.fixEndTime(dateFinish)
        status = TripStatus.none
        try {
            log.info("TRIPTRIPTRIP " + mapper.writeValueAsString(OnFinish(this.now.time)))
        } catch (e: JsonProcessingException) {
            log.error(e.toString())
        }
        // tripFinished is set before the forced onStateUpdated, so that call logs the full
        // OnResult.
        tripFinished = true
        this.onStateUpdated(true)
        session.stopTrip()
        sendTripInfoToServer()
        waitTimer!!.cancel()
        // Reports the cost from calculateCost(true) as a double.
        session.sessionService.notifyTripFinished(accounting.calculateCost(true).toDouble())
    }

    /**
     * Logs OnWaitModeChange, and serialization errors are ignored.
     */
    override fun onPauseChanged(paused: Boolean) {
        val evt = OnWaitModeChange(this.now.time, paused)
        try {
            log.info("TRIPTRIPTRIP " + mapper.writeValueAsString(evt))
        } catch (e: Exception) {
        }
    }

    /**
     * lastCostTimeMs moves forward when more than 1000 ms have passed or when forceLog is set. The
     * log line is written on every call either way.
     */
    override fun onStateUpdated(forceLog: Boolean) {
        if (now.time - lastCostTimeMs > updateIntervalMs || forceLog) {
            lastCostTimeMs = now.time
        }
        try {
            if (tripFinished) {
                val res = createResultEvent()
                log.info("TRIPTRIPTRIP " + mapper.writeValueAsString(res))
            } else {
                log.info(
                    now.time.toString() + "  COST ;" + accounting.totalDist + ";" + accounting.getTotalAllDist() + ";" + accounting.getTotalIdlePeriod() + ";" +
                            accounting.getTotalIdlePeriod() + ";" + pendingTime + ";" + billedStandTime + ";" + baseCost + ";" +
                            movingTime + ";" + accounting.getTotalWaitPeriod()
                )
            }
        } catch (e: Exception) {
            log.error(e.toString())
        }
    }

    /**
     * Errors from the base class go to the log at info level.
     */
    override fun logError(message: String) {
        log.info(message)
    }

    fun stopTracking() {
        // Location updates and the satellite status callback or listener are removed on every
        // call. The timers are cancelled only the first time.
        locationManager.removeUpdates(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            locationManager.unregisterGnssStatusCallback(gnssCallback)
        } else {
            locationManager.removeGpsStatusListener(this)
        }
        if (!destroyed) {
            destroyed = true
            periodicTimer?.cancel()
            periodicTimer = null
            waitTimer?.cancel()
            // Stops the periodic sending of the trip queue.
            tripInfoSender.stopTimer()
        }
    }

    /**
     * Legacy path before API 30. Only the satellite event changes pointCount, by counting
     * satellites used in the fix, or 0 when no status is returned. checkSignal runs for every
     * event type.
     */
    override fun onGpsStatusChanged(event: Int) {
        when (event) {
            GpsStatus.GPS_EVENT_STARTED -> log.info("Started GPS")
            GpsStatus.GPS_EVENT_STOPPED -> log.info("Sopped GPS")
            GpsStatus.GPS_EVENT_FIRST_FIX -> log.info("FirstFix GPS")
            GpsStatus.GPS_EVENT_SATELLITE_STATUS -> pointCount =
                locationManager.getGpsStatus(null)?.satellites?.count { it.usedInFix() } ?: 0
        }
        checkSignal()
    }

    /**
     * Mock fixes are dropped unless the resource allows them. An accepted fix is logged as
     * OnGpsCoord and fed to processFixAndInterpolate. The tracker then stores the last point,
     * updates the theme and, while paused, checks whether the car has been moving too long.
     */
    override fun onLocationChanged(location: Location) {
        //проверка на наличие включеного Mock местоположения на устройстве
        val isMock: Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Before JELLY_BEAN_MR2, a mock fix is assumed whenever the system setting is anything
            // other than "0", including missing.
            location.isFromMockProvider
        } else Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ALLOW_MOCK_LOCATION
        ) != "0"
        if (isMock) {
            // Forcing 3 used satellites lets an allowed mock fix meet the pointCount part of
            // hasGoodSignal.
            if (allowMockLocation) pointCount = 3
            else return
        }
        // The accounting lock keeps a fix from interleaving with other accounting work. The clock
        // is refreshed once, so every step of this fix shares one server instant.
        synchronized(accounting.getLock()) {
            this.refreshState()
            val now = now

            try {
                val gpsCoord = GpsCoord(
                    location.latitude, location.longitude, location.speed, location.time.toLong(),
                    location.accuracy, pointCount
                )
                log.info(
                    "TRIPTRIPTRIP " + mapper.writeValueAsString(
                        OnGpsCoord(
                            this.now.time,
                            gpsCoord
                        )
                    )
                )
            } catch (e: Exception) {
                log.error(e.toString())
            }
            // Accuracy is truncated to whole metres, and the server-clock time goes in alongside
            // the device fix time.
            this.processFixAndInterpolate(
                location.speed,
                location.latitude,
                location.longitude,
                location.time,
                location.accuracy.toInt(),
                now.time
            )
            // Expects processFixAndInterpolate to have set currentTime.
            val currentTime = this.currentTime!!
            // Stores the tracker's computed speed rather than the raw location.speed.
            this.setLastPoint(
                currentTime.time,
                location.time,
                location.latitude,
                location.longitude,
                speed
            )
            preferences.calcCurrTheme(lastPoint)
            if (this.hasGoodSignal()) {
                // Only fixes with a good signal become pendingPoint, which finishUpdate later
                // sends.
                this.pendingPoint = lastPoint

                // Runs only while paused and before the wait notice is given. A step of more than
                // 0.2 km from lastGpsPoint starts the clock from the fix time, and a smaller step
                // resets it.
                if (paused && !waitNotified) {
                    val lg = lastGpsPoint
                    if (lg == null) {
                        lastGpsPoint = pendingPoint
                    } else {
                        val moved = TripTracker.distanceKm(
                            lg.latitude, lg.longitude,
                            location.latitude, location.longitude
                        )

                        if (moved > 0.2) {
                            if (stillSinceMs == 0L) stillSinceMs = location.time
                        } else {
                            stillSinceMs = 0L
                        }

                        // Example: the first step over 0.2 km at fix time 100000 sets
                        // stillSinceMs. With currentTime at 116000, stillMs is 16000, which is
                        // over 15000, so stillTooLong becomes true.
                        if (stillSinceMs != 0L) {
                            val stillMs = currentTime.time - stillSinceMs
                            if (stillMs > 15_000L) {
                                stillTooLong = true
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onProviderDisabled(provider: String) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {}


    /**
     * Suppressed while no trip is running.
     */
    override fun log(message: String) {
        if (status == TripStatus.none) return
        log.info("INFO " + message)
    }

    /**
     * Route messages are always logged, whatever the status.
     */
    override fun logRoute(message: String) {
        log.info("INFO " + message)
    }

    override fun logFix(speed: Float, lat: Double, lon: Double, time: Long, accuracy: Int) {
        if (status === TripStatus.active) {
        }
    }

    override fun saveState() {}

    override fun onStandTimeStarted() {}

    fun updateEkipInPlace() {
        // A limDistEnableTax of 0 always counts as in place. Otherwise a fix is needed, and the
        // distance to the order must be within limDistEnableTax.
        ekipInPlace =
            preferences.getLimDistEnableTax() == 0 ||
                    (!this.isFirstFix() && getDistToOrder() <= preferences.getLimDistEnableTax())
    }

    /**
     * Builds a dialog that cannot be dismissed without a button, and the caller must show it.
     * "Отмена" only closes it. "Перейти" loads the current order's tariff, number and logo into
     * session.gpsMeter, resets the meter and switches the screen to state -2.
     */
    fun buildWaitDialog(activity: Activity): AlertDialog {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage("Бесплатное время ожидания вышло. Перейти в таксометр для запуска в режиме платного ожидания?")
            .setCancelable(false)
            .setPositiveButton("Отмена") { dialog, id ->
                dialog.dismiss()
                session.gpsMeter.orderDialogPending = false
            }
            .setNegativeButton("Перейти") { dialog, id ->
                val order = session.clientState.order
                session.gpsMeter.setTariff(order.tariff)
                session.gpsMeter.tripNumber = order.idx
                session.gpsMeter.logoName = order.nameLogo
                session.gpsMeter.reset()
                session.closeAllAndShowState(-2, 0)
                dialog.dismiss()
                session.gpsMeter.orderDialogPending = false
            }
        // Create the AlertDialog object and return it
        return builder.create()
    }

    /**
     * Applies the order's credit limits and percentage through CreditDiscountCalculator. The
     * rounding base is the tariff's baseRound, or ONE when the accounting has no tariff.
     */
    override fun applyDiscount(cost: BigDecimal): BigDecimal {
        val currentOrder = session.clientState.order
        var baseRound: BigDecimal = BigDecimal.ONE
        if (accounting.getTariff() != null) {
            baseRound = accounting.getTariff()!!.baseRound
        }
        return CreditDiscountCalculator().applyCredit(
            cost, currentOrder.maxcredit, currentOrder.maxcredit_percent,
            baseRound
        )
    }

    /**
     * Updated by onPointAdded, cleared by setRunning, and used as the reference point for the
     * paused movement check.
     */
    var lastGpsPoint: GPSPointRecord? = null
    /**
     * Zero means no moving step has been seen since the last reset.
     */
    private var stillSinceMs: Long = 0L
    /**
     * Set by onLocationChanged after more than 15 s of detected movement during pause, and cleared
     * by setRunning.
     */
    var stillTooLong = false
    /**
     * While true, onLocationChanged skips the paused movement check. setRunning clears it.
     */
    var waitNotified = false

    override fun onPointAdded(point: GPSPointRecord?) {
        lastGpsPoint = point
    }


    /**
     * When more than 5000 wall-clock ms have passed, the tracker is saved on a new background
     * thread and the timer restarts, so saves come about every five seconds.
     */
    override fun afterTimeUpdate() {
        if (msSinceLastPacket > 5000) {
            thread {
                taxometrDatabase.saveTaxometer(this)
            }
            resetGpsRequestTime()
        }
    }

    /**
     * Builds the TripInfo from the accounting tariff, the start and finish times and the saved
     * trip token, then queues it. lastClosedOrder is updated only after queueing. A null tariff
     * logs and returns early, and any exception, such as a missing timeFinish, is only logged.
     */
    fun sendTripInfoToServer() {
        try {
            val trMInfo: TripInfo = createTripInfo(
                accounting.getTariff() ?: run {
                    logError("sendTripInfoToServer: tariff is null")
                    return
                },
                timeStart,
                timeFinish!!,
                preferences.loadTripToken(),
            )
            tripInfoSender.addTrip(trMInfo)
            preferences.lastClosedOrder = trMInfo.orderId
        } catch (e: Exception) {
            log.error(e.toString())
        }
    }

    /**
     * After the base class adds a route point, a present point is logged as OnAddGpsPoint and sent
     * as app event type 3 with the seconds since the previous point. A missing point shows an
     * error Toast.
     */
    override fun startRoute() {
        super.startRoute()
        val routePoint = this.lastRoutePoint
        if (routePoint != null) {
            try {
                val logPoint = OnAddGpsPoint(this.now.time, routePoint)
                log.info("TRIPTRIPTRIP " + mapper.writeValueAsString(logPoint))
            } catch (e: Exception) {
            }
            val seconds = this.secondsSinceLastRoutePoint
            session.logAppEvent(
                PacketAppLogEventRequest(
                    this.tripNumber, this.now.time, 3,
                    "Нажата кнопка «Заезд», $seconds"
                )
            )

        } else {
            messageHandler.sendMessage(
                Message().apply { obj = "Ошибка добавления точки заезда" }
            )
        }
    }

    fun getContext(): Context {
        return context
    }

    /**
     * Sends the pending point once idle time exceeds the interval. For example, with an interval
     * of 10000 and 12000 ms idle, the point is sent.
     */
    override fun finishUpdate() {
        try {
            // A sendGpsIntervalMs of 0 disables sending. Otherwise it is the idle threshold in
            // milliseconds.
            if (idleMs > preferences.getSendGpsIntervalMs() && preferences.getSendGpsIntervalMs() != 0)
                if (pendingPoint != null) {
                    try {
                        session.sendGpsPoint(pendingPoint!!)
                    } finally {
                        // Cleared in finally, so a point whose send throws is dropped rather than
                        // retried. The idle clock restarts either way.
                        pendingPoint = null
                        resetIdleTime()
                    }
                }
        } catch (e: Exception) {
            log.info("GPSMeter error in send GPS " + e.toString())
        }
    }

    /**
     * Used by updateEkipInPlace to compare against getLimDistEnableTax.
     */
    fun getDistToOrder(): Double {
        val order = session.clientState.order
        var res = 0.0
        // An order at 0,0 or a missing fix gives 0. Otherwise the result is 1000 times what
        // distanceKm returns.
        if (!isFirstFix() &&
            order.latitude != 0.0 && order.longitude != 0.0
        ) res =
            1000.0 * TripTracker.distanceKm(
                lastLatitude,
                lastLongitude, order.latitude, order.longitude
            )
        // Logs on every call, with the remaining wait time and the ekipInPlace value from before
        // the caller assigns a new one.
        log.info(
            " gertDistToOrder: res=" + res + ", prefs.getLimDistEnableTax()=" +
                    preferences.getLimDistEnableTax() + ", time=" + waitTime + ", isEkipInPlace=" + ekipInPlace
        )
        return res
    }

}
