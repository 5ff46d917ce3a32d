/*
 * Drives TripTracker's real fare accounting through Meter, a subclass with a settable clock, a
 * good signal and platform hooks that do nothing. Each test builds tarificators, conditions and a
 * tariff with the companion helpers and starts the trip with go. It then feeds the trip in one of
 * three ways: whole segments straight into accounting.updateActiveTrip, clock ticks through
 * updateTime, or GPS fixes through processFixAndInterpolate. The result of calculateCost is
 * compared with sums worked by hand in the comments. RouteTariffCalculator and
 * CreditDiscountCalculator are also called directly on a zone grid and a credit.
 */
package tariff

import org.junit.Assert.assertEquals
import org.junit.Test
import rhen.taxiandroid.protocol.GPSPointRecord
import rhen.taxiandroid.protocol.GpsTariffGrid
import rhen.taxiandroid.protocol.MapRayon
import rhen.taxiandroid.protocol.MapRayonPoint
import rhen.taxiandroid.protocol.Polygon
import rhen.taxiandroid.protocol.TariffCond
import rhen.taxiandroid.protocol.TariffingMatrixLine
import rhen.taxiandroid.protocol.Tarificator
import rhen.taxiandroid.protocol.TimeLimits
import rhen.taxiandroid.protocol.TimeLimitsInt
import rhen.taxiandroid.protocol.TripGpsPoint
import rhen.taxiandroid.protocol.TripGpsPointList
import rhen.taxiandroid.protocol.tariff.TaxometrTariff
import java.math.BigDecimal
import java.util.Date

/** The fare rules the meter rests on: segment price, minimum, rounding, waiting, stands, conditions, zones, credit. */
class FareRulesTest {

    /** A meter with its own clock and a good signal; the accounting is the real one. */
    private class Meter : TripTracker() {
        /**
         * Starts at the same instant that fix() counts seconds from and that the time windows are
         * built around.
         */
        var clock = Date(1_700_000_000_000L)
        override val now: Date get() = clock
        /**
         * A meter that is never stationary and always has a good signal, so no fix is dropped for
         * weak reception.
         */
        override val isStationary get() = false
        override fun hasGoodSignal() = true
        override fun refreshState() {}
        override fun onStandTimeStarted() {}
        override fun applyDiscount(amount: BigDecimal) = amount
        override fun onPointAdded(record: GPSPointRecord?) {}
        override fun afterTimeUpdate() {}
        override fun finishUpdate() {}
        override fun onStateUpdated(force: Boolean) {}
        override fun finishAt(at: Date) {}
        override fun getSplitCost() = false
        override fun onPauseChanged(isPaused: Boolean) {}
        override fun startAt(at: Date) {}
        override fun logError(s: String) {}
        override fun log(s: String) {}
        override fun logRoute(s: String) {}
        override fun logFix(speedMs: Float, latitude: Double, longitude: Double, gpsTimeUtc: Long, satelliteCount: Int) {}
        override fun saveState() {}

        /**
         * Resets the route number, installs the tariff, sets oldTS to the meter clock and marks
         * the trip active. The tests call it before feeding any segment, tick or fix.
         */
        fun go(t: TaxometrTariff) {
            routeNum = 0
            setTariff(t)
            oldTS = clock
            status = TripStatus.active
        }

        /**
         * The clock moves first, so updateTime reads the later time through now.
         */
        fun tick(ms: Long) {
            clock = Date(clock.time + ms)
            updateTime()
        }

        /** A fix [sec] seconds after the start, [north] km north of the start point */
        fun fix(sec: Int, north: Double, speedMs: Float) {
            val t = 1_700_000_000_000L + sec * 1000L
            // One degree of latitude is taken as 111.12 km, so 0.1 km north adds about 0.0009
            // degrees. The GPS time and the system time are passed the same value.
            processFixAndInterpolate(speedMs, LAT + north / 111.12, LON, t, 5, t)
        }
    }

    companion object {
        const val LAT = 55.75
        const val LON = 37.6
        /**
         * Passes through the string form, so d(0.1) becomes exactly 0.1 rather than the binary
         * double, and d(20) keeps a scale of 0.
         */
        fun d(v: Any) = BigDecimal(v.toString())

        fun tar(idx: Int, costkm: Any = 0, costidle: Any = 0, posad: Any = 0, min: Any = 0, minSpeed: Any = 5, freeStand: Int = 0,
                changeRoute: Any = 0, moveMin: Any = 0, freeWait: Int = 0, waiting: Any = 0) =
            Tarificator(idx, "T$idx", d(costkm), d(costidle), d(posad), d(min), BigDecimal.ONE, d(minSpeed), freeStand, "",
                BigDecimal.ONE, d(changeRoute), d(moveMin), freeWait, d(waiting))

        fun cond(t: Tarificator, fromkm: Double = 0.0, fromtime: Double = 0.0, rayon: MapRayon? = null, limits: TimeLimits? = null,
                 group: Int = 0, routeNum: Int = 0) = TariffCond(t.idx, t, 0, fromkm, fromtime, rayon, limits, group, routeNum)

        /**
         * Defaults to an empty zone grid, round steps of 1 and no start sum.
         */
        fun tariff(vararg conds: TariffCond, start: Any = 0, baseRound: Any = 1, finishRound: Any = 1, grid: GpsTariffGrid = GpsTariffGrid(listOf(), listOf())) =
            TaxometrTariff(1, "Город", conds.toList(), grid, d(baseRound), d(finishRound), d(start), false)

        /** a square of +-0.01 degree around (lon, lat) */
        fun square(lon: Double, lat: Double) = listOf(MapRayonPoint(lon - 0.01, lat - 0.01), MapRayonPoint(lon + 0.01, lat - 0.01),
            MapRayonPoint(lon + 0.01, lat + 0.01), MapRayonPoint(lon - 0.01, lat + 0.01))
    }

    /**
     * The same distance goes into all four distance arguments, and minutes become milliseconds,
     * for example idleMin = 15 gives 900 000.
     */
    private fun Meter.segment(distKm: Double, idleMin: Int = 0, tripMin: Int = 20, moveMin: Int = 0, waitMin: Int = 0) =
        accounting.updateActiveTrip(distKm, distKm, distKm, distKm, idleMin * 60_000L, tripMin * 60_000L, 0, 0, moveMin * 60_000L, waitMin * 60_000L)

    /**
     * Fails through !! when the accounting has no active tarificator.
     */
    private fun Meter.active() = accounting.getActiveTarificator()!!.idx

    @Test
    fun segmentPriceAddsEveryRateTheBoardingFeeAndTheStartSum() {
        val m = Meter()
        m.go(tariff(cond(tar(1, costkm = 20, costidle = 120, posad = 100, moveMin = 2, waiting = 60)), start = 50))
        // 20*3.5 km + 120/h*15 min + 2/min*5 min + 60/h*10 min = 70+30+10+10, boarding 100, start 50
        m.segment(3.5, idleMin = 15, moveMin = 5, waitMin = 10)
        // The finish step of 1 leaves the whole-number total of 270 unchanged.
        assertEquals(d(270), m.accounting.calculateCost(true))
    }

    @Test
    fun minimumCostRaisesACheapTripAlsoWhenAllSegmentsAreShort() {
        val m = Meter()
        m.go(tariff(cond(tar(1, costkm = 20, min = 300)), start = 50))
        m.segment(2.0)
        // The minimum 300 replaces the 40 from the kilometres, and the start sum is added on top
        // of it: 300 + 50 = 350.
        assertEquals("a 20-minute trip of 40 is raised to the minimum", d(350), m.accounting.calculateCost(true))
        m.segment(2.0, tripMin = 0)
        assertEquals("a trip under 10 s still takes the first minimum", d(350), m.accounting.calculateCost(true))
    }

    @Test
    fun estimateRoundsHalfUpToTheFinishStepAndThePreciseCostToTheBaseStep() {
        val m = Meter()
        m.go(tariff(cond(tar(1, costkm = 10)), baseRound = 1, finishRound = 5))
        m.segment(12.347) // 123.47
        // 123.47 rounds half up to the step of 5, giving 125, and the precise cost at the base
        // step of 1 gives 123.
        assertEquals(d(125), m.accounting.calculateCost(true))
        assertEquals(d(123), m.accounting.calculateCost(false))
        val m2 = Meter()
        m2.go(tariff(cond(tar(1, costkm = 10)), baseRound = 3, finishRound = 10))
        m2.segment(1.49) // 14.90: estimate 10; the base step gives 15, whose finish step 20 is above the estimate: floored to 12
        assertEquals(d(10), m2.accounting.calculateCost(true))
        assertEquals(d(12), m2.accounting.calculateCost(false))
    }

    @Test
    fun waitingIsFreeForTimeFreeWaitingThenPaidByTheHour() {
        val m = Meter()
        m.go(tariff(cond(tar(1, freeWait = 120, waiting = 60))))
        // Waiting is counted only between setRunning(true) and setRunning(false). The ten
        // one-minute ticks give 10 minutes, of which the first 120 seconds are free.
        m.setRunning(true)
        repeat(10) { m.tick(60_000) }
        // minutes 3..10 are paid: 8 min at 60/h
        assertEquals(8 * 60_000L, m.freeWaitTime)
        assertEquals(d(8), m.accounting.calculateCost(true))
        m.setRunning(false)
        m.tick(60_000)
        assertEquals("no waiting while running", 8 * 60_000L, m.freeWaitTime)
    }

    @Test
    fun drivenKmAreBilledAndStandingBeyondTheFreeStandTimeIsBilledAsIdle() {
        val m = Meter()
        m.go(tariff(cond(tar(1, costkm = 100, costidle = 600, freeStand = 60))))
        m.pointCount = 3
        // 0.1 km in the 10 s between the first two fixes matches the 10 m/s speed.
        m.fix(0, 0.0, 10f)
        m.fix(10, 0.1, 10f)
        // Zero-speed fixes from 20 s to 130 s cover 120 s of standing. freeStand of 60 s leaves 60
        // s billed as idle.
        for (i in 2..13) m.fix(i * 10, 0.1, 0f) // two minutes standing, one of them free
        assertEquals(0.1, m.movingDistance, 0.001)
        assertEquals(60_000L, m.totalStandTime)
        // 100 * 0.1 km + 600/h * 1 min
        assertEquals(d(20), m.accounting.calculateCost(true))
        // fixes closer than 3 s and jumps over 0.1 km/s are not counted
        m.fix(131, 0.2, 10f)
        // Measured from the last counted point at 0.1 km, this is 4.9 km in 10 s, or 0.49 km/s,
        // above the 0.1 km/s limit.
        m.fix(140, 5.0, 10f)
        assertEquals(0.1, m.totalDistance, 0.001)
    }

    @Test
    fun pseudoPointsSplitALongStepEvenlyAndStopShortOfTheRealFix() {
        val m = Meter()
        m.go(tariff(cond(tar(1, costkm = 10))))
        m.pointCount = 3
        m.fix(0, 0.0, 10f)
        val t = 1_700_000_000_000L + 30_000L
        // 11.7 m/s over 30 s is about 0.35 km, which agrees with the distance moved.
        val points = m.processFixAndInterpolate(11.7f, LAT + 0.35 / 111.12, LON, t, 5, t)
        // 0.35 km in 30 s: the fix, then two pseudo points at 10 s and 20 s, a third and two thirds of the way (km north)
        assertEquals(listOf(0.35, 0.117, 0.233), points.map { Math.round((it!!.latitude - LAT) * 111.12 * 1000) / 1000.0 })
    }

    @Test
    fun distanceAndTimeConditionsOpenANewSegmentWhoseGroupHasItsOwnMinimum() {
        val far = tar(2, costkm = 10, min = 200)
        val late = tar(3, costidle = 60, min = 0)
        val city = tar(1, costkm = 20, min = 100)
        val m = Meter()
        // Listed as far from 5 km in group 2, late from 30 minutes in group 1, then city with no
        // threshold in group 1. Only city can open the trip.
        m.go(tariff(cond(far, fromkm = 5.0, group = 2), cond(late, fromtime = 30.0, group = 1), cond(city, group = 1)))
        assertEquals("distance and time rules never open a trip", 1, m.active())
        // Gives the meter a position at the current clock time before segments are fed.
        m.setLastPoint(m.now.time, m.now.time, LAT, LON, 0f)
        m.segment(6.0) // 120, beyond 5 km
        assertEquals(2, m.active())
        m.segment(1.0) // far: 10
        // groups: city 120 (min 100) + far 10 (min 200)
        assertEquals(d(320), m.accounting.calculateCost(true))

        val m2 = Meter()
        m2.go(tariff(cond(far, fromkm = 5.0, group = 2), cond(late, fromtime = 30.0, group = 1), cond(city, group = 1)))
        m2.setLastPoint(m2.now.time, m2.now.time, LAT, LON, 0f)
        m2.segment(1.0, tripMin = 31) // city 20, past 30 minutes
        assertEquals(3, m2.active())
        m2.segment(0.0, idleMin = 60) // late: 60
        // one group: 20 + 60 with the larger minimum 100
        assertEquals(d(100), m2.accounting.calculateCost(true))
    }

    @Test
    fun timeWindowAndDistrictPolygonChooseTheirTarificator() {
        val night = tar(2, costkm = 30)
        val district = tar(3, costkm = 40)
        val city = tar(1, costkm = 20)
        val now = Date(1_700_000_000_000L)
        val inside = TimeLimits(listOf(TimeLimitsInt(1, Date(now.time - 3_600_000), Date(now.time + 3_600_000))))
        val outside = TimeLimits(listOf(TimeLimitsInt(1, Date(now.time + 3_600_000), Date(now.time + 7_200_000))))
        val zone = MapRayon(square(LON, LAT))

        fun pick(vararg conds: TariffCond, lat: Double = LAT): Int {
            val m = Meter()
            // The position is set before go because the tarificator is chosen when the trip opens.
            // LAT + 0.05 lies outside the ±0.01 degree square.
            m.setLastPoint(now.time, now.time, lat, LON, 0f)
            m.go(tariff(*conds))
            return m.active()
        }
        // The inside window runs from an hour before now to an hour after, while the outside
        // window starts an hour after now.
        assertEquals(2, pick(cond(night, limits = inside), cond(city)))
        assertEquals(1, pick(cond(night, limits = outside), cond(city)))
        assertEquals(3, pick(cond(district, rayon = zone), cond(city)))
        assertEquals(1, pick(cond(district, rayon = zone), cond(city), lat = LAT + 0.05))
        assertEquals("nothing matches: the tariff's zero tarificator", 0, pick(cond(district, rayon = zone), lat = LAT + 0.05))
    }

    @Test
    fun aPickupPointStartsTheNextRoutePartWithItsChangeCost() {
        val first = tar(1, costkm = 20, posad = 100, changeRoute = 50)
        val second = tar(2, costkm = 20, changeRoute = 50)
        val m = Meter()
        // second applies from route 1 and first from route 0, so the trip opens on first.
        m.go(tariff(cond(second, routeNum = 1), cond(first)))
        m.segment(1.0) // 20 + boarding 100
        m.setLastPoint(m.now.time, m.now.time, LAT, LON, 0f) // a fix came in since
        m.startNextRoute()
        assertEquals(1, m.routeNum)
        assertEquals(2, m.active())
        m.segment(1.0) // 20, and the route change 50
        assertEquals(d(190), m.accounting.calculateCost(true))
        m.startNextRoute() // the same tarificator: a new part all the same
        // The third part exists even before any distance is added, and its change cost brings the
        // total to 190 + 50 = 240.
        assertEquals(3, m.accounting.getTrips().size)
        assertEquals(d(240), m.accounting.calculateCost(true))
    }

    @Test
    fun aTripStartedInPaidWaitingIsNoRouteChange() {
        val m = Meter()
        m.go(tariff(cond(tar(1, posad = 90, min = 100, changeRoute = 40, freeWait = 30, waiting = 240))))
        // With route -1 and the accounting reset after go, the trip begins in waiting mode, so no
        // route-change cost of 40 appears. The paid part is 90 s minus the 30 s free, or 60 s.
        m.routeNum = -1 // started in waiting mode: no route until the meter runs
        m.accounting.reset()
        m.setRunning(true)
        repeat(9) { m.tick(10_000) }
        // boarding 90 + 240/h * 60 s = 94, raised to the minimum 100
        assertEquals(d(100), m.accounting.calculateCost(true))
    }

    @Test
    fun zoneMatrixChargesArrivalForTheFirstLegThenTheAddCostByPriority() {
        val a = Polygon(1, square(LON, LAT))
        val b = Polygon(2, square(LON, LAT + 0.1))
        val wide = Polygon(3, listOf(MapRayonPoint(LON - 1, LAT - 1), MapRayonPoint(LON + 1, LAT - 1), MapRayonPoint(LON + 1, LAT + 1), MapRayonPoint(LON - 1, LAT + 1)))
        // the wide zone comes first, so the low-priority line 1->3 is met before 1->2
        val grid = GpsTariffGrid(listOf(wide, a, b), listOf(
            TariffingMatrixLine(10, 1, 2, d(300), d(80), 1),
            TariffingMatrixLine(11, 1, 3, d(999), d(999), 0),
            TariffingMatrixLine(12, 2, 1, d(250), d(70), 5)))
        val route = TripGpsPointList(mutableListOf(TripGpsPoint(LAT, LON, 0), TripGpsPoint(LAT + 0.1, LON, 1),
            TripGpsPoint(LAT, LON, 2), TripGpsPoint(LAT + 5, LON, 3)))
        // One part per leg between consecutive points, so four points give three parts. The last
        // point, 5 degrees north, lies in no zone, so its part has index -1 and cost 0.
        val parts = RouteTariffCalculator.buildRouteParts(grid, route)
        assertEquals(listOf(10, 12, -1), parts.map { it.idx })
        // a->b arrival 300, b->a add 70, a->nowhere 0
        assertEquals(listOf(d(300), d(70), BigDecimal.ZERO), parts.map { it.cost })
        assertEquals(d(370), RouteTariffCalculator.calculateTotalCost(grid, route))

        val m = Meter()
        m.go(tariff(cond(tar(1, costkm = 10)), grid = grid))
        m.segment(1.0)
        m.accounting.getGpsPoints().pointList.addAll(route.pointList)
        // The 10 from the one kilometre plus the zone cost of 370.
        assertEquals("the zone cost joins the fare", d(380), m.accounting.calculateCost(true))
    }

    @Test
    fun creditTakesThePercentCappedByTheLimitAndRoundsToTheBaseStep() {
        val c = CreditDiscountCalculator()
        assertEquals(d(1000), c.applyCredit(d(1000), BigDecimal.ZERO, d("0.00"), d(10)))
        // A limit of zero leaves the percent uncapped.
        assertEquals("10% of 1234 = 123.4, 120 to the base step", d(1110), c.applyCredit(d(1234), BigDecimal.ZERO, d(10), d(10)))
        assertEquals("10% of 1000 = 33.33 steps of 3, 99", d(900), c.applyCredit(d(1000), BigDecimal.ZERO, d(10), d(3)))
        // 10% of 1234 is 123.4, which the limit caps at 100. That gives 1134, expected as 1130 on
        // the step of 10, just as every expected result here lies on its base step.
        assertEquals("capped at 100", d(1130), c.applyCredit(d(1234), d(100), d(10), d(10)))
        assertEquals("a limit alone", d(1034), c.applyCredit(d(1234), d(200), BigDecimal.ZERO, d(1)))
        // A credit of 200 against a cost of 150 is expected to give zero, not a negative amount.
        assertEquals("a credit over the cost leaves nothing", BigDecimal.ZERO, c.applyCredit(d(150), d(200), BigDecimal.ZERO, d(1)))
    }
}
