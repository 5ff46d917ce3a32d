/*
 * Turns raw GPS fixes and periodic clock ticks into taximeter counters and hands them to a
 * TripTariffCalculator, held in accounting, which prices the trip. A subclass passes each fix to
 * processFixAndInterpolate. That method may add evenly spaced synthetic points along the straight
 * line from the previous fix. It feeds each one through processFix, which updates speed, motion,
 * distances and stand times, and then feeds the real fix the same way. Separately, updateTime
 * advances elapsed, pending and free-wait time on each tick and drops the signal state after 15 s
 * without a fix. Both paths share the previous-fix fields, where lastFixTime of 0 means no fix
 * yet, and both end in persistTrip, which pushes the counters into accounting only while the trip
 * is active.
 */
package tariff

import java.math.BigDecimal
import java.util.Date
import java.util.Vector
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

import rhen.taxiandroid.protocol.GPSPointRecord
import rhen.taxiandroid.protocol.RoutePartGpsData
import rhen.taxiandroid.protocol.Tarificator
import rhen.taxiandroid.protocol.TripGpsPoint
import rhen.taxiandroid.protocol.TripInfo
import rhen.taxiandroid.protocol.tariff.TaxometrTariff

/**
 * Subclasses supply the clock, the stationary flag, the signal check, logging and the hooks;
 * tariff lookups and cost figures are taken from accounting.
 */
abstract class TripTracker {

    /**
     * Only TripStatus.active lets updateTime and persistTrip do any work, and only then does
     * movementState report something other than None.
     */
    @Volatile
    var status: TripStatus = TripStatus.none

    /**
     * Set to GoodSignal only in processFix, after hasGoodSignal passes and the post-resume fix is
     * skipped; set back to BadSignal by a failed signal check or by a 15 s gap in updateTime.
     */
    @Volatile
    var signal: SignalQuality = SignalQuality.BadSignal
        private set

    /**
     * Decided on every accepted fix in processFix by comparing speed with minSpeed; read by
     * movementState.
     */
    @Volatile
    private var motion: MotionState = MotionState.Standing

    enum class TripStatus { active, pause, none }
    enum class MotionState { Moving, Standing }

    enum class SignalQuality { BadSignal, GoodSignal }

    enum class MovementState { Moving, Standing, None }

    /**
     * Open and accepts null, while applyTariff requires a tariff; both go straight to
     * accounting.changeTariff.
     */
    open fun setTariff(tariff: TaxometrTariff?) {
        accounting.changeTariff(tariff)
    }

    fun applyTariff(t: TaxometrTariff) {
        accounting.changeTariff(t)
    }

    open val tariff: TaxometrTariff?
        get() = accounting.getTariff()

    val tarificator: Tarificator
        get() = accounting.getActiveTarificatorOrDefault()

    /**
     * pointCount is only zeroed in this class, in updateTime on signal loss, so reaching 3 depends
     * on code outside this class.
     */
    protected fun isFixAcceptable(satCount: Int, pointCount: Int): Boolean =
        satCount <= 50 && pointCount >= 3

    val movementState: MovementState
        get() {
            if (status != TripStatus.active) return MovementState.None
            return if (motion == MotionState.Moving) MovementState.Moving else MovementState.Standing
        }

    /**
     * Integer division truncates: a gap of 1999 ms gives 1. This throws if lastRoutePoint is null,
     * so meterMessage checks for null first.
     */
    val secondsSinceLastRoutePoint: Long
        get() = ((now.time - lastRoutePoint!!.deviceTime) / 1000)

    /**
     * The order of cases matters: the null check guards the seconds getter. Example: a route point
     * 301 s old exceeds timeLimit of 300, so the result is MsgTimeLimits.
     */
    val meterMessage: MeterMessage
        get() = when {
            lastRoutePoint == null -> MeterMessage.MsgNotGpsData
            secondsSinceLastRoutePoint > timeLimit -> MeterMessage.MsgTimeLimits
            else -> MeterMessage.Default
        }

    /**
     * Resets the trip counters.
     */
    fun reset() {
        pendingTime = 0L
        deltaTime = 0L
        standSum = 0L
        freeStandTime = 0L
        elapsedTime = 0L
        billedStandTime = 0L
        totalDistance = 0.0
        movingDistance = 0.0
        movingTime = 0L
        freeWaitTime = 0L

        // With free waiting (a zero waiting cost) and a trip count other than one,
        // setRunning(false) clears the pause and stopTime and fires onPauseChanged.
        if (tarificator.costWaiting.compareTo(BigDecimal.ZERO) == 0 && accounting.getTrips().size != 1) {
            setRunning(false)
        }

        // Clearing the last fix makes the next processFix take its first-fix branch, so no
        // distance is measured from a position recorded before the reset.
        resetLastFix()
    }

    /**
     * Stays -1 until persistTrip first runs while active and unpaused, which sets it to 0 on every
     * trip; startNextRoute increments it after that.
     */
    var routeNum: Int = -1

    /**
     * Both values are in km. totalDistance takes every accepted delta while the trip is active,
     * and movingDistance only deltas at moving speed or during growing free stand time.
     */
    var movingDistance: Double = 0.0
    var totalDistance: Double = 0.0

    var movingTime: Long = 0L
    var freeWaitTime: Long = 0L

    /**
     * Handed to onPointAdded when pausing with a good signal; nothing in this class assigns it.
     */
    protected var pendingPoint: GPSPointRecord? = null
    var lastPoint: GPSPointRecord? = null
        private set
    var lastLocation: GPSPointRecord? = null
        private set
    var lastRoutePoint: GPSPointRecord? = null
        private set

    var stopTime: Date? = null
    lateinit var timeStart: Date
    var timeFinish: Date? = null

    var paused: Boolean = false
        /**
         * Only the change from paused to unpaused clears the last fix and sets justResumed, so the
         * first fix after resuming only re-anchors the position and adds no distance.
         */
        protected set(value) {
            val wasPaused = field
            field = value
            if (wasPaused && !value) {
                resetLastFix()
                justResumed = true
            }
        }

    var finished: Boolean = false

    var tripNumber: Int = 0
    var manualStop = false

    var accounting = TripTariffCalculator(this)
        private set

    /**
     * In seconds: five minutes without a new route point switches meterMessage to MsgTimeLimits.
     */
    private val timeLimit: Int = 5 * 60

    var pointCount: Int = 0

    // Step between interpolated positions
    private val MIN_PSEUDO_DIST = 0.1f

    /**
     * For gaps between fixes longer than 30 s, the reported speed is replaced by the average speed
     * over the gap.
     */
    private val SPEED_TIMEOUT = 30000L

    var satCount = 0
        private set

    /**
     * Guards the speed, motion and distance updates in processFix; updateTime synchronizes on this
     * instead, so the two paths do not share a monitor.
     */
    protected val lock = Any()
    protected var lastLatitude = 0.0
        private set
    protected var lastLongitude = 0.0
        private set
    /**
     * Zero means no previous fix, and isFirstFix and distanceFromLastFix depend on that meaning.
     */
    private var lastFixTime = 0L

    // Timekeeping (ms)
    protected lateinit var oldTS: Date
    /**
     * Set on every processFix call, even while paused; processFixAndInterpolate records a route
     * point only once it is non-null.
     */
    protected var currentTime: Date? = null
        private set
    /**
     * Milliseconds without a usable fix; it is folded into standSum at the next first fix and
     * meanwhile counts in totalStandTime.
     */
    protected var pendingTime: Long = 0L
    var standSum = 0L
    protected var deltaTime = 0L
    var elapsedTime = 0L
    /**
     * Grows by each increase of freeStandTime made next to it, and totalStandTime subtracts it so
     * that free stand time is not billed.
     */
    var billedStandTime = 0L
    var freeStandTime: Long = 0L
        set(value) {
            // The hook fires on every change to a nonzero value, before the clamp. The clamp turns
            // the seconds cap into ms: a cap of 300 stores 310000 as 300000.
            if (value != field) {
                field = value
                if (value != 0L) {
                    onStandTimeStarted()
                }
            }
            if (field > tarificator.maxFreeStandTime * 1000) {
                field = tarificator.maxFreeStandTime * 1000L
            }
        }

    var debug = true
        private set

    var started = false

    // Speed (km/h)
    protected var speed: Float = 0f
        private set

    fun setLastPoint(
        time: Long,
        deviceTime: Long,
        lat: Double,
        lon: Double,
        speed: Float
    ) {
        // GPSPointRecord takes longitude before latitude, unlike this method's parameters.
        val point = GPSPointRecord(time, lon, lat, speed, deviceTime)

        lastPoint = point
        lastLocation = point

        log("set lastpoint")
    }

    fun setLastRoutePoint(
        time: Long,
        deviceTime: Long,
        lat: Double,
        lon: Double,
        speed: Float
    ) {
        val point = GPSPointRecord(time, lon, lat, speed, deviceTime)

        lastRoutePoint = point

        log("set lastRoutePoint")
    }

    protected fun setLastFix(lat: Double, lon: Double, time: Long) {
        lastLatitude = lat
        lastLongitude = lon
        lastFixTime = time
    }

    /**
     * Both in km/h. A speed of at least minSpeed and at most maxSpeed counts as moving; a speed
     * above maxSpeed is counted as standing.
     */
    protected var minSpeed = 18.0
    private var maxSpeed = 200.0
    fun updateMinSpeed(value: Double) {
        minSpeed = value
    }

    fun updatePaused(value: Boolean) {
        paused = value
    }

    open fun setRunning(value: Boolean) {
        // A value of true pauses the trip and records stopTime, from which updateTime measures
        // free waiting; false clears stopTime.
        paused = value

        if (value) {
            stopTime = now
            if (hasGoodSignal()) {
                onPointAdded(pendingPoint)
            }
        } else {
            stopTime = null
        }

        onPauseChanged(value)
    }

    protected fun resetLastFix() {
        lastLatitude = 0.0
        lastLongitude = 0.0
        lastFixTime = 0L
    }

    abstract fun hasGoodSignal(): Boolean

    fun startNextRoute() {
        // The route number changes before the current route point is appended with the clock time,
        // and then accounting recalculates the active tarificator.
        routeNum++
        addTrackPoint()
        accounting.recalculateActiveTarificator(true)

        if (debug) {
            logRoute("currentRouteNum = $routeNum")
        }
    }

    // ---------------- Distance / Cost ----------------

    val movingCost: Double
        get() = movingDistance * tarificator.ratio.toDouble()

    /**
     * Kilometres times the tarificator ratio, for example 2.5 km at a ratio of 30 gives 75.
     */
    val distanceCost: Double
        get() = totalDistance * tarificator.ratio.toDouble()

    /**
     * In ms, for example standSum 600000 plus pendingTime 60000 minus billedStandTime 120000 gives
     * 540000.
     */
    val totalStandTime: Long
        get() = standSum + pendingTime - billedStandTime

    // Route point tracking

    protected fun addTrackPoint() {
        // Does nothing until a route point has been recorded.
        lastRoutePoint?.let { point ->
            accounting.getGpsPoints().pointList.add(
                TripGpsPoint(
                    point.latitude,
                    point.longitude,
                    now.time
                )
            )
        }
    }

    private var justResumed = false

    protected fun isFirstFix(): Boolean = lastFixTime == 0L
    fun clearLastPoint() { lastPoint = null }

    fun processFixAndInterpolate(speedMs: Float, lat: Double, lon: Double, deviceTime: Long, satCount: Int, pointTime: Long): MutableList<PseudoPoint?> {
        val pseudoList: MutableList<PseudoPoint?> = ArrayList()
        // The real fix is always the first entry, even when no interpolation happens.
        pseudoList.add(PseudoPoint(0, lat, lon))

        // Interpolation needs a moving-type tracker, an acceptable fix and an earlier fix to
        // interpolate from.
        if (!isStationary && isFixAcceptable(satCount, pointCount) && !isFirstFix()) {
            val lat1 = lastLatitude
            val lon1 = lastLongitude
            val time1 = lastFixTime
            val distKm = distanceKm(lat1, lon1, lat, lon)
            EuclideanDistance(lat1, lon1, lat, lon)
            val deltaPosTime = pointTime - time1
            if (debug) log("DELTA distance for pseudo=" + distKm + ", time=" + deltaPosTime)
            if (distKm >= MIN_PSEUDO_DIST) {
                // The count excludes the end points, for example 0.35 km gives 3.5 - 1 = 2.5, so 2
                // points, at 1/3 and 2/3 of the way.
                val count = (distKm / MIN_PSEUDO_DIST.toDouble() - 1.0).toInt()
                if (count > 0) {
                    var avgSpeed = 0f // km/h
                    // A zero time gap leaves avgSpeed at 0, so the speed test below still passes.
                    if (deltaPosTime != 0L) {
                        try {
                            val hours = deltaPosTime.toFloat() / 3600000
                            avgSpeed = (distKm / hours.toDouble()).toFloat()
                            if (debug) log("avgSpeed for pseudo=" + avgSpeed)
                        } catch (e: Exception) { avgSpeed = 0.0f }
                    }
                    // Interpolation is skipped when the implied speed is 200 km/h or more.
                    if (avgSpeed < maxSpeed) {
                        // Integer division spreads the gap evenly, for example 9000 ms over 3
                        // steps gives 3000 ms apart.
                        val dt = deltaPosTime / (count + 1)
                        for (ii in 1..count) {
                            val dLat = (lat - lat1) * (ii.toDouble() / (count + 1).toDouble())
                            val dLon = (lon - lon1) * (ii.toDouble() / (count + 1).toDouble())
                            val plat = lat1 + dLat
                            val plon = lon1 + dLon
                            val pseudoTime = time1 + dt * ii
                            log("PSEUDO POINT=$plat, $plon, $pseudoTime")
                            // Each pseudo point goes through processFix at the average speed
                            // converted back to m/s, so it follows all of processFix's rules,
                            // including the 3 s minimum gap.
                            processFix(1000 * avgSpeed / 3600, plat, plon, pseudoTime, satCount, pseudoTime)
                            val sp = 1000 * avgSpeed / 3600
                            setLastPoint(pseudoTime, pseudoTime, plat, plon, sp)
                            pseudoList.add(PseudoPoint(0, plat, plon))
                        }
                    }
                }
            }
        }

        // The real fix is processed last, so it ends as the stored last fix.
        processFix(speedMs, lat, lon, deviceTime, satCount, pointTime)

        // The route point is stamped with the clock time, and an empty GPS point list is seeded
        // with it so that route pricing has a starting point.
        if (isFixAcceptable(satCount, pointCount) && currentTime != null) {
            setLastRoutePoint(now.time, deviceTime, lat, lon, speed)
            val pointList = accounting.getGpsPoints().pointList
            if (pointList.isEmpty()) {
                pointList.add(TripGpsPoint(lastRoutePoint!!.latitude, lastRoutePoint!!.longitude, lastRoutePoint!!.deviceTime))
            }
        }
        return pseudoList
    }

    // ---------------- Misc / Timing ----------------

    abstract val now: Date

    abstract val isStationary: Boolean

    fun finishNow() = finishAt(now)
    fun startNow() = startAt(now)

    val baseCost: BigDecimal get() = accounting.calculateCost(getSplitCost())
    val finalCost: BigDecimal get() { val b = baseCost; return if (getSplitCost()) applyDiscount(b) else b }

    fun getTripDuration(): Long = accounting.getTotalTimeTrip()

    protected fun checkSignal() { if (!hasGoodSignal()) signal = SignalQuality.BadSignal }


    protected fun updateTime() {
        // Everything runs under this object's monitor, including the subclass hooks and
        // persistTrip.
        synchronized(this) {
            refreshState()
            if (status == TripStatus.active) {
                saveState()
                val dDateNew = now
                // oldTS must be initialised before the first tick, or this throws.
                val msPosDate = dDateNew.time - oldTS.time
                log(dDateNew.toLocaleString() + "; set newTS=" + dDateNew.time + "; oldTS=" + oldTS.time + ";locDateOld=" + lastFixTime)
                oldTS = dDateNew
                elapsedTime += msPosDate

                if (paused) {
                    stopTime?.let { stop ->
                        if (dDateNew.time - stop.time > tarificator.timeFreeWaiting * 1000) {
                            freeWaitTime += msPosDate
                        }
                    }
                } else {
                    if (!isFirstFix()) {
                        deltaTime = dDateNew.time - lastFixTime
                        // After 15 s without a fix the signal is dropped and the counts are
                        // zeroed; a moving-type tracker also turns the whole gap into pending
                        // time.
                        if (deltaTime >= 15000) {
                            if (signal == SignalQuality.GoodSignal) {
                                pointCount = 0
                                satCount = 0
                                signal = SignalQuality.BadSignal
                            }
                            if (!isStationary) pendingTime = deltaTime
                        }
                    } else {
                        // Before the first fix, all elapsed time accrues as pending time. While
                        // standing, free stand time also grows by the time since the last update.
                        if (!isStationary) {
                            deltaTime += msPosDate
                            pendingTime = deltaTime
                            if (motion == MotionState.Standing) {
                                val oldFreeStand = freeStandTime
                                if (freeStandTime < tarificator.maxFreeStandTime * 1000) freeStandTime += msPosDate
                                billedStandTime += freeStandTime - oldFreeStand
                            }
                        }
                    }
                }

                // The hooks run only for an active trip, while finishUpdate and persistTrip run on
                // every tick.
                afterTimeUpdate()
                onStateUpdated(false)
            }
            finishUpdate()
            persistTrip()
        }
    }

    /**
     * Handles a new movement observation: updates state, timekeeping, odometer
     */
    protected fun processFix(
        speedMs: Float,
        latitude: Double,
        longitude: Double,
        gpsTimeUtc: Long,
        satelliteCount: Int,
        pointTime: Long
    ) {
        // Recorded before the pause check, so currentTime advances even while paused.
        currentTime = Date(pointTime)

        if (paused) return

        speed = 3600 * speedMs / 1000
        satCount = satelliteCount
        if (debug) logFix(speedMs, latitude, longitude, gpsTimeUtc, satelliteCount)

        if (!hasGoodSignal()) {
            signal = SignalQuality.BadSignal
            log("BAD SIGNAL")
            return
        }

        val deltaPosTime: Long

        val pointTime = currentTime!!.time

        // Skip the first position update since the last unpause()
        if (justResumed) {
            setLastFix(latitude, longitude, pointTime)
            justResumed = false
            return
        }

        signal = SignalQuality.GoodSignal
        deltaTime = 0L

        if (isFirstFix()) {
            if (status == TripStatus.active) {
                if (!isStationary) {
                    // When nothing has moved yet, all elapsed time becomes stand time; otherwise
                    // only the pending gap is added.
                    if (movingDistance == 0.0) standSum = elapsedTime else standSum += pendingTime
                }
                if (debug) log("set standSum=$standSum")
                if (!isStationary) {
                    val oldFreeStand = freeStandTime
                    // Before any movement, free stand time takes the elapsed time while under the
                    // cap, and billedStandTime follows the change.
                    if (movingDistance == 0.0 && freeStandTime < tarificator.maxFreeStandTime * 1000) freeStandTime = elapsedTime
                    billedStandTime += freeStandTime - oldFreeStand
                }
            }
            pendingTime = 0L
            deltaPosTime = 0L
        } else {
            pendingTime = 0L
            // Fixes less than 3 s after the previous one return here without moving the reference
            // position.
            deltaPosTime = pointTime - lastFixTime
            if (debug) {
                log("locTime=$pointTime; locDateOld=$lastFixTime; deltaPosTime=$deltaPosTime; locLatitudeOld=$lastLatitude; locLongitudeOld=$lastLongitude")
            }
            // Fixes closer than 3 seconds to the previous one are ignored
            if (deltaPosTime < 3_000L) return
        }

        // Distance to be added to the odometer
        val deltaPosDist = try { distanceFromLastFix(latitude, longitude, pointTime) } catch (e: Exception) { 0.0 }
        if (debug) log("DeltaDist=$deltaPosDist; deltaPosTime=$deltaPosTime")

        // ------------------------ Movement & stands accounting ------------------------
        setLastFix(latitude, longitude, pointTime)

        // For a stationary tracker, gaps over 10 s still add to totalDistance but not to the
        // moving or stand counters.
        val ignoreStandTtime = isStationary && deltaPosTime > 10_000L

        // Average speed between the two fixes
        var avgSpeed = 0f // km/h
        if (deltaPosTime != 0L) {
            try {
                val hours = deltaPosTime.toFloat() / 3600000
                avgSpeed = (deltaPosDist / hours.toDouble()).toFloat()
                if (debug) log("avgSpeed=$avgSpeed")
            } catch (e: Exception) { avgSpeed = 0.0f }
        }

        synchronized(lock) {
            if (deltaPosTime > SPEED_TIMEOUT) speed = avgSpeed
            // Moving resets free stand time through its setter, where the zero value fires no
            // hook.
            if (speed >= minSpeed) { motion = MotionState.Moving; freeStandTime = 0L } else motion = MotionState.Standing
        }
        // The allowed jump grows with the gap: 5 s allows 0.5 km, and 0.6 km would be logged and
        // left out of every counter.
        val max_dist = MIN_PSEUDO_DIST * deltaPosTime.toFloat() / 1000
        if (debug) log("max_dist=$max_dist")
        if (deltaPosDist <= max_dist) {
            // Distances and times count only while the trip is active.
            if (movementState != MovementState.None) {
                synchronized(lock) {
                    totalDistance += deltaPosDist
                    // Movement detected
                    if (speed >= minSpeed && speed <= maxSpeed) {
                        if (debug) log("speed=$speed, MIN_SPEED=$minSpeed, MAX_SPEED=$maxSpeed")
                        if (!ignoreStandTtime) {
                            movingDistance += deltaPosDist
                            movingTime += deltaPosTime
                        }
                    } else {
                        // Counting the stand time
                        val oldFreeStand = freeStandTime
                        if (!ignoreStandTtime) standSum += deltaPosTime
                        if (speed < minSpeed) {
                            if (freeStandTime < tarificator.maxFreeStandTime * 1000) {
                                if (!ignoreStandTtime) freeStandTime += deltaPosTime
                                // Distance covered while free stand time is still growing counts
                                // as moving distance.
                                if (freeStandTime - oldFreeStand > 0 && !ignoreStandTtime) {
                                    movingDistance += deltaPosDist
                                }
                            }
                        }
                        billedStandTime += freeStandTime - oldFreeStand
                        if (debug) log("standSum=$standSum")
                    }
                    onStateUpdated(false)
                }
            }
        } else {
            log("Резкое изменение позиции (км):" + deltaPosDist)
            logError("Резкое изменение позиции (км): " + deltaPosDist)
        }
        persistTrip()
    }

    private fun distanceFromLastFix(latitude: Double, longitude: Double, time: Long): Double {
        val lat = lastLatitude
        val lon = lastLongitude
        // Returns 0 when there is no previous fix.
        return if (lastFixTime == 0L) 0.0 else distanceKm(lat, lon, latitude, longitude)
    }

    open fun startRoute() { startNextRoute() }
    protected abstract fun refreshState()

    // ---------------- Tariff factory ----------------

    fun createTripInfo(
        tariff: TaxometrTariff,
        timeStart: Date,
        timeFinish: Date,
        uuid: String
    ): TripInfo {
        val startSum = tariff.startSum
        val totalSum = accounting.calculateCost(true)
        // The fixed part is capped by the total: a start of 100 and a total of 250 give 100 and
        // 150, and a total of 80 gives 80 and 0.
        val fixedSum = startSum.min(totalSum)

        val extraSum = (totalSum.subtract(fixedSum)).max(BigDecimal.ZERO)

        // Route parts are built only when the grid has both polygons and a tariffing matrix;
        // otherwise the route cost sums to zero.
        val routeParts: List<RoutePartGpsData> = if (tariff.gpsTariffGrid.polygonList.isEmpty() ||
            tariff.gpsTariffGrid.tariffingMatrix.isEmpty()
        ) {
            ArrayList<RoutePartGpsData>()
        } else {
            RouteTariffCalculator.buildRouteParts(
                tariff.gpsTariffGrid,
                accounting.getGpsPoints()
            )
        }

        val routeCost = routeParts.fold(BigDecimal.ZERO) { acc, r -> acc.add(r.cost) }

        return TripInfo(
            totalSum,
            accounting.totalDistSum,
            accounting.getTotalAllDistKoef(),
            accounting.getTotalIdlePeriod(),
            accounting.getTotalTimeTrip(),
            timeStart,
            timeFinish,
            tripNumber,
            accounting.getTotalFreeStand(),
            Vector(accounting.getTrips()),
            fixedSum,
            extraSum,
            tariff.name,
            tariff.idx,
            accounting.getTotalWaitPeriod(),
            accounting.getTotalTimeMove(),
            routeCost,
            uuid,
            routeParts
        )
    }

    // ---------------- Hooks to implement ----------------

    protected abstract fun onStandTimeStarted()
    protected abstract fun applyDiscount(amount: BigDecimal): BigDecimal
    protected abstract fun onPointAdded(record: GPSPointRecord?)
    protected abstract fun afterTimeUpdate()
    protected abstract fun finishUpdate()

    protected fun persistTrip() {
        if (status != TripStatus.active) return

        try {
            // A failure in accounting is printed and swallowed, so the route number step below
            // still runs.
            accounting.updateActiveTrip(
                movingDistance,
                movingCost,
                totalDistance,
                distanceCost,
                totalStandTime,
                elapsedTime,
                billedStandTime,
                routeNum,
                movingTime,
                freeWaitTime
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The first persist while active and unpaused moves routeNum from -1 to 0 and stamps it on
        // every trip so far.
        if (routeNum == -1 && !paused) {
            routeNum += 1
            accounting.getTrips().forEach { it.routenum = routeNum }
        }
    }

    protected abstract fun onStateUpdated(force: Boolean)

    abstract fun finishAt(at: Date)
    protected abstract fun getSplitCost(): Boolean
    protected abstract fun onPauseChanged(isPaused: Boolean)
    abstract fun startAt(at: Date)
    protected abstract fun logError(s: String)
    abstract fun log(s: String)
    abstract fun logRoute(s: String)
    protected abstract fun logFix(speedMs: Float, latitude: Double, longitude: Double, gpsTimeUtc: Long, satelliteCount: Int)
    protected abstract fun saveState()

    // ---------------- Utilities ----------------

    protected fun EuclideanDistance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        // The result is in raw degree units, not km, and NaN is returned as 0.
        if (lat1 == lat2 && lon1 == lon2) return 0.0
        val dLat = lat2 - lat1
        val dLon = lon2 - lon1
        val out = sqrt(dLat * dLat + dLon * dLon)
        return if (!java.lang.Double.isNaN(out)) out else 0.0
    }

    companion object {
        /**
         * A nautical mile is 1852 m.
         */
        fun nauticalMilesToMeters(nm: Double): Double = nm * 1852

        // Great-circle distance, in kilometres
        fun distanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            // Spherical law of cosines: degrees are turned into radians, and the arc is turned
            // back into degrees times 60 nautical miles. For example, 1 degree of latitude gives
            // 60 nm, or 111.12 km. A NaN from acos, when rounding pushes its argument past 1,
            // becomes 0.
            if (lat1 == lat2 && lon1 == lon2) return 0.0
            val a1 = lat1 * 0.017453292519943295
            val a2 = lat2 * 0.017453292519943295
            val b1 = lon1 * 0.017453292519943295
            val b2 = lon2 * 0.017453292519943295
            var dist = acos(sin(a1) * sin(a2) + cos(a1) * cos(a2) * cos(b2 - b1))
            dist = dist / 0.017453292519943295 * 60.0 // nauticalMiles
            val miles = if (java.lang.Double.isNaN(dist)) 0.0 else dist
            val meters = try {
                nauticalMilesToMeters(miles)
            } catch (e: Exception) {
                return 0.0
            }
            return meters / 1000
        }
    }
}
