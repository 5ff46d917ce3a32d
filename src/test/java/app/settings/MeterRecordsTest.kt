/*
 * Robolectric tests of the meter's persistence and of the finished-trip send queue. QueueSession,
 * built as a Robolectric service, supplies the session's meter and a controllable server. online
 * switches the reported state, and accept decides which trips sendTripInfo takes. The meter tests
 * fill a meter, save it with TaxometrDatabase, restore it into a new GpsTripTracker and compare
 * field by field. They also check that clearAll leaves nothing to restore and that a restored
 * running trip keeps counting from its stored figures. The queue test checks that trips wait while
 * offline, carry over to a new TripSendQueue, and that refused trips stay queued until accepted.
 */
package app.settings

import android.content.Context
import android.location.GnssStatus
import android.location.Location
import android.location.LocationManager
import app.trip.gps.GpsTripTracker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows
import org.robolectric.shadows.ShadowLooper
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.protocol.GPSPointRecord
import rhen.taxiandroid.protocol.GpsTariffGrid
import rhen.taxiandroid.protocol.TariffCond
import rhen.taxiandroid.protocol.Tarificator
import rhen.taxiandroid.protocol.TaxometrSounds
import rhen.taxiandroid.protocol.TripGpsPoint
import rhen.taxiandroid.protocol.TripInfo
import rhen.taxiandroid.protocol.tariff.TaxometrTariff
import tariff.TripTracker
import java.math.BigDecimal
import java.util.Date
import java.util.Vector
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/** The meter's state kept across a restart (TaxometrDatabase) and the finished-trip queue (TripDatabase, TripSendQueue). */
@RunWith(RobolectricTestRunner::class)
class MeterRecordsTest {

    /** A Session that is online when told to and whose server takes the trips [accept] lets through */
    class QueueSession : Session() {
        /**
         * Volatile because the test thread changes it while sending may happen on another thread.
         */
        @Volatile var online = false
        /**
         * Accepts every trip until a test swaps in a narrower rule.
         */
        @Volatile var accept: (TripInfo) -> Boolean = { true }
        /**
         * Concurrent list of accepted uuids, read by the test's polling while sends are in
         * progress.
         */
        val sent = CopyOnWriteArrayList<String>()
        /**
         * Only two state values are ever reported: 3 while online is set and 1 otherwise.
         */
        override fun getState() = if (online) 3 else 1
        override fun sendTripInfo(t: TripInfo): Boolean {
            // A refused trip returns false and is not recorded, so the queue has to keep it.
            if (!accept(t)) return false
            sent.add(t.uuid)
            return true
        }
    }

    /**
     * JUnit creates a new test instance for each test, so each test gets its own created service,
     * which tearDown destroys.
     */
    private val service = Robolectric.buildService(QueueSession::class.java).create()
    private val session = service.get()

    @After
    fun tearDown() {
        service.destroy()
    }

    /**
     * One city tariff shared by the meter tests; with the figures set below it yields the expected
     * cost of 132.
     */
    private val tariff = TaxometrTariff(1, "Город", listOf(TariffCond(1,
        Tarificator(1, "Город", BigDecimal(20), BigDecimal(60), BigDecimal(100), BigDecimal.ZERO, BigDecimal.ONE, BigDecimal(5), 60, "",
            BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 120, BigDecimal(30)), 0, 0.0, 0.0, null, null, 0, 0)),
        GpsTariffGrid(listOf(), listOf()), BigDecimal.ONE, BigDecimal.ONE, BigDecimal.ZERO, false, TaxometrSounds("hello", null, "bye"))

    @Test
    fun meterStateSavedIsTheStateRestored() {
        // The session's own meter, filled field by field and then saved.
        val meter = session.gpsMeter
        meter.routeNum = 0
        meter.setTariff(tariff)
        meter.tripNumber = 501
        meter.logoName = "logo.png"
        meter.timeStart = Date(1_700_000_000_000L)
        meter.movingDistance = 1.5
        meter.totalDistance = 2.0
        meter.standSum = 180_000
        meter.elapsedTime = 900_000
        meter.billedStandTime = 60_000
        meter.movingTime = 300_000
        meter.freeWaitTime = 45_000
        // Accounting holds its own trip figures apart from the meter fields; the restored
        // getTripMList() must equal what is set here.
        meter.accounting.updateActiveTrip(1.5, 1.5, 2.0, 2.0, 120_000, 900_000, 60_000, 0, 300_000, 45_000)
        // One GPS point, so the restored point list can be compared as well.
        meter.accounting.getGpsPoints().pointList.add(TripGpsPoint(55.75, 37.6, 1_700_000_000_000L))
        // Paused, with a stop time and a last GPS point, so these fields are written and read back
        // too.
        meter.updatePaused(true)
        meter.stopTime = Date(1_700_000_600_000L)
        meter.lastGpsPoint = GPSPointRecord(1_700_000_600_000L, 37.6, 55.75, 0f, 1_700_000_600_000L)
        // The cost is read before saving, so it can be compared with the restored meter's cost.
        val cost = meter.baseCost
        assertEquals(BigDecimal(132), cost) // 20*1.5 + 60/h*2 min + 30/h*45 s + boarding 100, rounded to 1
        TaxometrDatabase(session).saveTaxometer(meter)

        // a new run: a fresh meter, restored without a session key kept
        val after = GpsTripTracker(session)
        try {
            TaxometrDatabase(session).restoreTaxometer(after)
            // The tariff is compared through its index, conditions and sounds.
            assertEquals(listOf(tariff.idx, tariff.tariffcondList, tariff.taxometrSounds),
                listOf(after.tariff!!.idx, after.tariff!!.tariffcondList, after.tariff!!.taxometrSounds))
            assertEquals(meter.accounting.getTripMList(), after.accounting.getTripMList())
            // An equal cost shows that the tariff and the accounting figures came back together.
            assertEquals(cost, after.baseCost)
            assertEquals(listOf(501, 0), listOf(after.tripNumber, after.routeNum))
            assertEquals("logo.png", after.logoName)
            assertEquals(meter.timeStart, after.timeStart)
            assertNull("still running: no finish time", after.timeFinish)
            assertEquals(listOf(1.5, 2.0), listOf(after.movingDistance, after.totalDistance))
            assertEquals(listOf(180_000L, 900_000L, 60_000L, 300_000L, 45_000L),
                listOf(after.standSum, after.elapsedTime, after.billedStandTime, after.movingTime, after.freeWaitTime))
            assertEquals(meter.accounting.getGpsPoints(), after.accounting.getGpsPoints())
            assertTrue(after.paused)
            assertEquals(meter.stopTime, after.stopTime)
            assertEquals(meter.lastGpsPoint, after.lastGpsPoint)

            // a finished trip clears the record: nothing comes back
            TaxometrDatabase(session).clearAll()
            // A tracker restored after clearAll starts empty: trip number 0 and status none.
            val third = GpsTripTracker(session)
            TaxometrDatabase(session).restoreTaxometer(third)
            assertEquals(0, third.tripNumber)
            assertEquals(TripTracker.TripStatus.none, third.status)
            // Stopped inside try, while after is stopped in finally, so neither tracker keeps
            // tracking beyond the test.
            third.stopTracking()
        } finally {
            after.stopTracking()
        }
    }

    @Test
    fun aRestoredRunningTripGoesOnFromTheStoredFigures() {
        val meter = session.gpsMeter
        meter.routeNum = 0
        meter.setTariff(tariff)
        meter.movingDistance = 1.5
        meter.standSum = 180_000
        meter.elapsedTime = 900_000
        meter.billedStandTime = 60_000
        TaxometrDatabase(session).saveTaxometer(meter)

        val after = GpsTripTracker(session)
        try {
            TaxometrDatabase(session).restoreTaxometer(after)
            after.status = TripTracker.TripStatus.active // as restoreTrip does, the clock standing still since
            // Advances the main looper by 5 s, so the restored elapsed time of 900_000 ms should
            // become 900_000 + 5_000 = 905_000.
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
            // Polls every 50 ms for up to 5 s of real time until the new total appears.
            waitFor("5 s counted") { after.accounting.getTotalTimeTrip() == 905_000L }
            // pointCount follows the satellite count, as the last test shows with 6 satellites
            // giving 6.
            after.pointCount = 3
            after.onLocationChanged(Location(LocationManager.GPS_PROVIDER).apply { accuracy = 5f }) // the first fix since
            // Both figures are read while holding the tracker's monitor, so no other block
            // synchronized on the tracker runs between the two reads.
            synchronized(after) {
                // 5 s standing within the free minute: idle stays 3 min - 1 min free;
                // 20*1.5 + 60/h*2 min + boarding 100
                assertEquals(120_000L, after.accounting.getTotalIdlePeriod())
                assertEquals(BigDecimal(132), after.baseCost)
            }
        } finally {
            after.stopTracking()
        }
    }

    @Test
    fun aStoppedMeterNoLongerHearsTheSatellites() {
        val stopped = GpsTripTracker(session)
        // Stopped at once, before any satellite status arrives.
        stopped.stopTracking()
        val b = GnssStatus.Builder()
        // Satellites 1 to 6 on GPS with 40 dB-Hz, elevation 45 and azimuth 90, each with
        // ephemeris, almanac and usedInFix set.
        for (i in 1..6) b.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 40f, 45f, 90f, true, true, true, false, 0f, false, 0f)
        // The shadow LocationManager passes this status to the listeners registered on the
        // session's location service.
        Shadows.shadowOf(session.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateGnssStatus(b.build())
        ShadowLooper.idleMainLooper()
        // The session's running meter counts all six satellites, while the stopped tracker stays
        // at 0.
        assertEquals(6, session.gpsMeter.pointCount)
        assertEquals(0, stopped.pointCount)
    }

    /**
     * A finished trip in which only uuid and order vary; uuid is the value the test session
     * records.
     */
    private fun trip(uuid: String, order: Int) = TripInfo(BigDecimal(250), 3.5, 4.0, 60_000, 900_000, Date(1_700_000_000_000L),
        Date(1_700_000_900_000L), order, 30_000, Vector(), BigDecimal.ZERO, BigDecimal(250), "Город", 1, 0, 600_000, BigDecimal.ZERO,
        uuid, listOf())

    /**
     * Polls every 50 ms for up to 5 s and fails with the given description on timeout.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!cond()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out: $what")
            Thread.sleep(50)
        }
    }

    @Test
    fun finishedTripsWaitOfflineAndAreSentOnceOnlineFailuresStaying() {
        // The meter's own queue; the session starts offline, so nothing can be sent yet.
        val queue = session.gpsMeter.tripInfoSender
        queue.addTrip(trip("a", 501))
        // Gives the queue time to try a send; the trip must still be held afterwards.
        Thread.sleep(300)
        assertTrue("offline: kept", queue.containsTrip("a"))
        // Stopped to act as the end of a run before a new queue is built on the same session.
        queue.stopTimer()

        // the next run adds a trip while the first one is still unsent
        val next = TripSendQueue(session)
        try {
            next.addTrip(trip("b", 502))
            Thread.sleep(300)
            // The new queue sees "a" from the earlier queue next to its own "b", so queued trips
            // outlive the queue object.
            assertTrue(next.containsTrip("a"))
            assertTrue(next.containsTrip("b"))

            // From here on the test server refuses "a" alone.
            session.accept = { it.uuid != "a" }
            session.online = true
            // One more trip is added once online; "b" and "c" must then go out while "a" stays.
            next.addTrip(trip("c", 503))
            waitFor("b and c sent") { session.sent.containsAll(listOf("b", "c")) }
            waitFor("b and c dropped from the queue") { !next.containsTrip("b") && !next.containsTrip("c") }
            assertTrue("refused: stays queued", next.containsTrip("a"))

            session.accept = { true }
            // With "a" now accepted, it must go out together with the new "d".
            next.addTrip(trip("d", 504))
            waitFor("a and d sent") { session.sent.containsAll(listOf("a", "d")) && !next.containsTrip("a") && !next.containsTrip("d") }
            // Sorted because the send order is not asserted; each uuid appearing exactly once
            // shows nothing was sent twice.
            assertEquals("each trip sent once", listOf("a", "b", "c", "d"), session.sent.sorted())
            // A uuid that was never added reports false.
            assertFalse(next.containsTrip("x"))
        } finally {
            // The timer is stopped and the session set offline in finally, so no sending goes on
            // after the test.
            next.stopTimer()
            session.online = false
        }
    }
}
