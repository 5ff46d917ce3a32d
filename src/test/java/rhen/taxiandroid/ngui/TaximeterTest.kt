/*
 * Runs the taximeter from login through a dispatcher order, the trip and the trip report, feeding
 * GPS fixes and GNSS status into the shadow LocationManager. Main-looper time is advanced by hand
 * between fixes, so speed and elapsed time come from drive's arguments and not from the wall
 * clock. frmGPSMeter is driven by clicking its left and right buttons, and the meter's status,
 * distance and cost are read straight from the session's gpsMeter. The results then reach the
 * dispatcher as received packets and fields of order 501. Screens started for a result get it back
 * through answer or receiveResult, and the looper is idled after each click so handlers run before
 * the asserts.
 */
package rhen.taxiandroid.ngui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.location.GnssStatus
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import app.resources.ViewIds
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import rhen.taxiandroid.comm.DispatchTestSupport
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.protocol.PacketAppLogEventRequest
import rhen.taxiandroid.protocol.PacketClientStateChangedRequest
import rhen.taxiandroid.protocol.PacketFiscalCheckRequest
import rhen.taxiandroid.protocol.PacketListGPSPointRequest
import rhen.taxiandroid.protocol.PacketRatingRequest
import rhen.taxiandroid.protocol.PacketTripFinishedInfoRequest
import tariff.TripTracker.TripStatus
import java.io.File
import java.math.BigDecimal
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/** Jobs M1-M5: the taximeter run from the app's start against the dispatch stand-in, GPS fixes fed through the LocationManager */
@RunWith(RobolectricTestRunner::class)
class TaximeterTest {
    private val t = DispatchTestSupport()

    @After
    fun tearDown() = t.stop()

    private val session get() = Session.current()!!
    private val meter get() = session.gpsMeter
    /**
     * The location service is looked up on the current session, so after a restart it is taken
     * from the new one.
     */
    private val location get() = session.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * Mutable because drive moves it north on every fix, and m1 shifts it off the address and
     * back.
     */
    private var lat = 55.751
    private val lon = 37.618

    /** Logged in as 101, order 501 given by the dispatcher, "to the meter" pressed on the order screen */
    private fun meterForOrder(): frmGPSMeter {
        t.login(101, "123456")
        t.awaitScreen(frmStoyanList::class.java)
        t.dispatch.pushState(101, PacketClientStateChangedRequest.CLIENT_STATE_ORDER, "", 501)
        val order = t.awaitScreen(frmOrderAccept::class.java)
        order.onClickBtnLeft(View(order))
        return t.awaitScreen(frmGPSMeter::class.java)
    }

    private fun satellites() {
        val b = GnssStatus.Builder()
        // All six satellites are used in the fix here, so the meter has enough of them to count
        // distance.
        for (i in 1..6) b.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 40f, 45f, 90f, true, true, true, false, 0f, false, 0f)
        shadowOf(location).simulateGnssStatus(b.build())
        ShadowLooper.idleMainLooper()
    }

    /** [steps] fixes [sec] seconds apart, each [km] further north */
    private fun drive(steps: Int, km: Double, sec: Long = 10) {
        // Every step first advances the looper sec seconds, so each fix comes that much later. At
        // 0.25 km and 10 s the speed set is 25 m/s.
        repeat(steps) {
            ShadowLooper.idleMainLooper(sec, TimeUnit.SECONDS)
            // One degree of latitude is taken as 111.12 km, so each step moves the car km
            // kilometres north.
            lat += km / 111.12
            shadowOf(location).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat; longitude = lon; speed = (km * 1000 / sec).toFloat(); accuracy = 5f; time = System.currentTimeMillis()
            })
            ShadowLooper.idleMainLooper()
        }
    }

    private fun click(a: Activity, id: Int) {
        a.findViewById<View>(id).performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** Start, a 3 km drive, pause, continue, pause, stop */
    private fun driveAndStop(a: frmGPSMeter) {
        assertEquals("Старт", text(a, ViewIds.btnRight))
        click(a, ViewIds.btnRight)
        assertEquals(TripStatus.active, meter.status)
        assertEquals("Пауза", text(a, ViewIds.btnRight))
        satellites()
        // The asserted totals count one step fewer than the fixes fed, since the first fix after a
        // start only sets the starting point: 13 fixes give 12 gaps of 0.25 km, which is 3.0 km.
        drive(13, 0.25)
        assertEquals(3.0, meter.totalDistance, 0.01)
        click(a, ViewIds.btnRight)
        assertEquals(TripStatus.pause, meter.status)
        assertEquals("Стоп", text(a, ViewIds.btnLeft))
        drive(2, 0.25) // moved while paused: not counted
        click(a, ViewIds.btnRight)
        assertEquals(TripStatus.active, meter.status)
        // The right button pauses again so that the left button, which reads Stop only while
        // paused, ends the trip.
        click(a, ViewIds.btnRight)
        click(a, ViewIds.btnLeft)
        assertEquals(TripStatus.none, meter.status)
    }

    @Test
    fun m1_orderMeterCountsTheDriveByTheOrdersTariffAndTheTripReachesTheServer() {
        val a = meterForOrder()
        assertEquals(501, meter.tripNumber)
        assertEquals("Город", meter.tariff!!.name)
        // the start needs GPS on and, when the server sets a distance, the car at the address
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        click(a, ViewIds.btnRight)
        assertEquals("Включите GPS", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertEquals(TripStatus.none, meter.status)
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The limit of 100 is set while the car is 1 km north of the position it started from, so
        // the next start is refused.
        TaxiApplication.instance.prefs.setLimDistEnableTax(100)
        lat += 1.0 / 111.12
        satellites()
        drive(1, 0.0)
        click(a, ViewIds.btnRight)
        assertEquals(TripStatus.none, meter.status)
        // The car is moved back and a fresh fix is fed, so driveAndStop's start is allowed.
        lat -= 1.0 / 111.12
        drive(1, 0.0)
        driveAndStop(a)
        // 3 km at 20 + boarding 100, rounded to 10
        assertEquals(BigDecimal(160), meter.baseCost)
        assertTrue(text(a, ViewIds.txtCost), text(a, ViewIds.txtCost).contains("160"))
        assertEquals(PacketClientStateChangedRequest.CLIENT_SUBSTATE_ORDER_TAXOMETER_STOP, session.clientState.subState)
        // compareTo is used because BigDecimal equals also compares scale, which may differ in the
        // text the dispatcher stores.
        assertEquals(0, BigDecimal(160).compareTo(tripAtServer()))
        val trip = t.dispatch.getReceived(PacketTripFinishedInfoRequest::class.java).single()
        assertEquals(3.0, trip.distance.toDouble(), 0.01)
        // The trip is reported with the order 501 and tariff id 1.
        assertEquals(listOf(501, 1), listOf(trip.orderId, trip.tariffId))
        assertEquals("stopped", t.dispatch.order(501).path("status").asText())
    }

    /**
     * An empty tripCost becomes null, so await keeps polling until the dispatcher has stored the
     * trip cost.
     */
    private fun tripAtServer() = t.await("trip at the stand-in") { t.dispatch.order(501).path("tripCost").asText().ifEmpty { null } }.toBigDecimal()

    /**
     * Depth-first search of the view tree for the first Button whose text equals the label; null
     * when none matches.
     */
    private fun button(root: View, label: String): View? = when {
        root is Button && root.text.toString() == label -> root
        root is ViewGroup -> (0 until root.childCount).asSequence().mapNotNull { button(root.getChildAt(it), label) }.firstOrNull()
        else -> null
    }

    /** The result [from] finished with, handed to [to] for the request it made */
    private fun answer(to: Activity, from: Activity) {
        // The request the caller started is taken from its shadow, and the other screen's result
        // is delivered for that same intent.
        val asked = shadowOf(to).nextStartedActivityForResult
        shadowOf(to).receiveResult(asked.intent, shadowOf(from).resultCode, shadowOf(from).resultIntent)
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun m1_menuMeterAsksWhichOfTwoTariffsThenWaitingPickupPointAlarmAndMenu() {
        t.login(101, "123456")
        val stands = t.awaitScreen(frmStoyanList::class.java)
        stands.onClickBtnMenu(View(stands))
        val menu = t.awaitScreen(frmMainMenu::class.java)
        button(menu.window.decorView, "Таксометр")!!.performClick()
        t.awaitScreen(frmConfirmation::class.java)
        // Starting the meter from the menu asks for confirmation first; RESULT_OK is handed back
        // to the menu to open it.
        shadowOf(menu).receiveResult(shadowOf(menu).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        val a = t.awaitScreen(frmGPSMeter::class.java)
        // A meter started from the menu has no order and no tariff, which is why the start asks
        // for one below.
        assertEquals(-1, meter.tripNumber)
        assertEquals(-1, meter.tarificator.idx)

        click(a, ViewIds.btnRight)
        val choice = t.awaitScreen(frmButtonList::class.java)
        button(choice.window.decorView, "Загород")!!.performClick()
        answer(a, choice)
        assertEquals("Загород", meter.tariff!!.name)
        assertEquals(TripStatus.active, meter.status)

        // waiting: shown for a tariff that charges it; no distance while on
        assertEquals(View.VISIBLE, a.findViewById<View>(ViewIds.btnWaitMode).visibility)
        satellites()
        drive(2, 0.25)
        click(a, ViewIds.btnWaitMode)
        assertTrue(meter.paused)
        drive(6, 0.25)
        t.await("paid waiting") { meter.freeWaitTime.takeIf { it > 0 } }
        click(a, ViewIds.btnWaitMode)
        // While waiting, fixes add no distance: of the first two fixes only one gap of 0.25 km was
        // counted.
        assertEquals(0.25, meter.totalDistance, 0.01)
        drive(4, 0.25)
        // After waiting ends, the first fix again only sets a start, so four fixes add 0.75 km,
        // 1.0 km in all.
        assertEquals(1.0, meter.totalDistance, 0.01)

        // a pickup point (the tariff prices a route change) starts the next route part
        assertEquals(View.VISIBLE, a.findViewById<View>(ViewIds.btnTripPoint).visibility)
        val parts = meter.accounting.getTrips().size
        click(a, ViewIds.btnTripPoint)
        assertEquals("Добавить точку заезда?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(parts + 1, meter.accounting.getTrips().size)
        assertEquals(1, meter.routeNum)
        // The route change is reported as a log event of type 3, while the pause and continue in
        // m3 are types 1 and 2.
        assertEquals(3, t.await("the point at the stand-in") { t.dispatch.getReceived(PacketAppLogEventRequest::class.java).lastOrNull()?.takeIf { it.type == 3 } }.type)

        // alarm, confirmed: the dispatcher gets it; the menu opens
        a.onClickBtnAlarm(View(a))
        val alarm = t.awaitScreen(frmConfirmation::class.java)
        assertEquals("ТРЕВОГА", alarm.intent.getStringExtra("namebutton"))
        // The alarm's confirmation result is handed straight back to the meter screen, which then
        // sends the message to -2.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        val sent = t.await("alarm at the stand-in") { t.dispatch.driverMessages.lastOrNull()?.takeIf { it.to == -2 } }
        assertEquals("ТРЕВОГА! ПРОШУ ПОМОЩИ!!!", sent.text)
        a.onClickBtnMenu(View(a))
        t.awaitScreen(frmGpsMeterMenu::class.java)
    }

    @Test
    fun m2_stopAnnouncesTheCostInWordsFromTheSoundFiles() {
        val dir = File(TaxiApplication.instance.prefs.getFilesPath(), "sounds/ru").apply { mkdirs() }
        // The expected files in playing order: the cost 160 is announced as the words for one
        // hundred and sixty between the fixed before and after clips.
        val names = listOf("beforetripcost", "announcefullcost", "сто", "шестьдесят", "рублей", "aftertripcost")
        names.forEach { File(dir, "$it.wav").writeText("") }
        val played = CopyOnWriteArrayList<DataSource>()
        // Every source the player opens is recorded, so the assert can compare the order of the
        // played files.
        ShadowMediaPlayer.setMediaInfoProvider { played.add(it); ShadowMediaPlayer.MediaInfo(300, 0) }
        driveAndStop(meterForOrder())
        // Each clip lasts 300 ms, so advancing the looper one second per poll lets the
        // announcement move on.
        t.await("the announcement") { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); played.takeIf { it.size >= names.size } }
        assertEquals(names.map { DataSource.toDataSource(File(dir, "$it.wav").path) }, played.toList())
    }

    @Test
    fun m3_meterSurvivesARestartPointsAndEventsReachTheServerAndAnOfflineTripIsSentAfterReconnect() {
        val app = RuntimeEnvironment.getApplication()
        val a = meterForOrder()
        click(a, ViewIds.btnRight)
        satellites()
        drive(7, 0.25)
        click(a, ViewIds.btnRight)
        click(a, ViewIds.btnRight)
        t.await("GPS points") { t.dispatch.getReceived(PacketListGPSPointRequest::class.java).takeIf { it.isNotEmpty() } }
        val events = t.await("pause and continue") { t.dispatch.getReceived(PacketAppLogEventRequest::class.java).takeIf { it.size >= 2 } }
        assertEquals(listOf(1, 2), events.map { it.type })
        assertEquals(listOf(501, 501), events.map { it.orderId })

        // the state is saved every few seconds; the session service is then restarted
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS)
        Thread.sleep(2500)
        val before = meter
        val km = before.totalDistance
        // Seven fixes give six counted gaps of 0.25 km, 1.5 km.
        assertEquals(1.5, km, 0.01)
        app.stopService(Intent(app, Session::class.java))
        t.pump()
        app.startService(Intent(app, Session::class.java))
        // The restored meter must be a new object, not the one read before the stop, and active,
        // so it was loaded from the saved state.
        val restored = t.await("restored meter") { t.pump(); Session.current()?.gpsMeter?.takeIf { it !== before && it.status == TripStatus.active } }
        assertEquals(501, restored.tripNumber)
        assertEquals(km, restored.totalDistance, 0.001)
        assertEquals("Город", restored.tariff!!.name)

        // the line drops, the trip is stopped: queued, then sent after the reconnect
        t.await("online") { Session.current()!!.state.takeIf { it == 3 } }
        val b = t.awaitScreen(frmGPSMeter::class.java)
        // The dispatcher drops crew 101's connection, so the stop below cannot reach it and the
        // trip goes into the sender's queue.
        t.dispatch.disconnect(101)
        t.await("offline") { Session.current()!!.state.takeIf { it != 3 } }
        click(b, ViewIds.btnRight)
        click(b, ViewIds.btnLeft)
        assertEquals(TripStatus.none, restored.status)
        // The trip is queued under the token kept in the prefs, and the same token comes back as
        // the uuid of the packet sent after reconnect.
        val token = TaxiApplication.instance.prefs.loadTripToken()
        assertTrue(restored.tripInfoSender.containsTrip(token))
        t.await("online again") { Session.current()!!.state.takeIf { it == 3 } }
        // 1.5 km at 20 + boarding 100 is under the minimum 150
        assertEquals(0, BigDecimal(150).compareTo(tripAtServer()))
        assertEquals(token, t.dispatch.getReceived(PacketTripFinishedInfoRequest::class.java).single().uuid)
        t.await("dropped from the queue") { (!restored.tripInfoSender.containsTrip(token)).takeIf { it } }
    }

    /**
     * Only news screens with showtype 7 are counted as receipt screens.
     */
    private fun receipts() = t.opened.filterIsInstance<frmNews>().filter { it.intent.getIntExtra("showtype", 0) == 7 }

    @Test
    fun m4_receiptIsRefusedWhileTheTripIsQueuedThenPolledUntilReadyAndShown() {
        val a = meterForOrder()
        // Started and paused at once with no fixes, so the trip has no distance when it is stopped
        // offline.
        click(a, ViewIds.btnRight)
        click(a, ViewIds.btnRight)
        t.dispatch.disconnect(101)
        t.await("offline") { session.state.takeIf { it != 3 } }
        click(a, ViewIds.btnLeft)
        assertEquals(View.VISIBLE, a.findViewById<View>(ViewIds.btnFiscal).visibility)
        click(a, ViewIds.btnFiscal)
        // While the trip is still queued the receipt button only shows this toast, without asking
        // the dispatcher.
        assertEquals("Данные о поездке еще не отправлены!", ShadowToast.getTextOfLatestToast())
        t.await("online again") { session.state.takeIf { it == 3 } }
        // Waits until the queued trip has reached the dispatcher before the receipt is asked for.
        tripAtServer()
        t.await("trip sent") { (!meter.tripInfoSender.containsTrip(TaxiApplication.instance.prefs.loadTripToken())).takeIf { it } }

        click(a, ViewIds.btnFiscal)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val news = t.await("the receipt") { t.pump(); receipts().firstOrNull() }
        val token = TaxiApplication.instance.prefs.loadTripToken()
        assertEquals(7, news.intent.getIntExtra("showtype", 0))
        assertEquals("http://127.0.0.1:8089/autocabinet/check?uuid=$token", news.intent.getStringExtra("webpath"))
        assertEquals(news.intent.getStringExtra("webpath"), session.clientState.order.fiscalUrl)
        val asked = t.dispatch.getReceived(PacketFiscalCheckRequest::class.java)
        // At least two fiscal requests show the app polled again until the receipt was ready.
        assertTrue("polled until ready", asked.size >= 2)
        assertTrue(asked.all { it.uuid == token && !it.isRecreate })

        // asked again, the register fails: the error is shown and the next request recreates the receipt
        t.dispatch.order(501).put("fiscalError", "Касса недоступна")
        click(a, ViewIds.btnFiscal)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        t.await("the error") { t.pump(); shadowOf(ShadowAlertDialog.getLatestAlertDialog()).takeIf { it.title == "Ошибка формирования чека" } }
        assertEquals("Касса недоступна", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        click(a, ViewIds.btnFiscal)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        t.await("a second receipt") { t.pump(); receipts().takeIf { it.size == 2 } }
        // After an error the next request is sent with the recreate flag set.
        assertTrue(t.dispatch.getReceived(PacketFiscalCheckRequest::class.java).last().isRecreate)
    }

    /** M1's paid wait for an order without a tariff: the tariff is picked first, then the paid wait is asked */
    @Test
    fun m1_paidWaitAsksForTheTariffThenForThePaidWait() {
        // With no tariff on the order, the meter has none, which is what makes the paid wait ask
        // for one first.
        t.dispatch.order(501).remove("tariff")
        val a = meterForOrder()
        assertEquals(-1, meter.tarificator.idx)
        click(a, ViewIds.btnWaitTime)
        val choice = t.awaitScreen(frmButtonList::class.java)
        button(choice.window.decorView, "Загород")!!.performClick()
        answer(a, choice)
        // Picking the tariff does not start the meter; the paid-wait dialog's negative button
        // starts it already waiting.
        assertEquals(TripStatus.none, meter.status)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick() // "Запустить"
        ShadowLooper.idleMainLooper()
        assertEquals(TripStatus.active, meter.status)
        assertTrue("started waiting", meter.paused)
    }

    @Test
    fun m5_afterAPaidWaitTripTheRatingIsSentOnceAndTheOrderFinished() {
        val a = meterForOrder()
        // M1's paid wait: the order allows it, the meter starts in waiting mode
        assertTrue(a.findViewById<View>(ViewIds.btnWaitTime).isEnabled)
        click(a, ViewIds.btnWaitTime)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick() // "Запустить"
        ShadowLooper.idleMainLooper()
        assertEquals(TripStatus.active, meter.status)
        assertTrue("started waiting", meter.paused)
        click(a, ViewIds.btnRight)
        click(a, ViewIds.btnLeft)
        // After the stop the left button reads Back, and pressing it opens the rating screen.
        assertEquals("Назад", text(a, ViewIds.btnLeft))
        click(a, ViewIds.btnLeft)
        val rating = t.awaitScreen(frmRating::class.java)
        rating.onClickBtn5(View(rating))
        answer(a, rating)
        // Once the rating result reaches the meter, the order is finished on the dispatcher with
        // the driver's rating 5.
        t.await("order done") { t.dispatch.order(501).path("status").asText().takeIf { it == "done" } }
        assertEquals(5, t.dispatch.order(501).path("driverRating").asInt())
        t.await("free again") { session.clientState.state.takeIf { it == 0 } }
        // Exactly one rating packet must arrive, even after the order is done and the crew is free
        // again.
        assertEquals(1, t.dispatch.getReceived(PacketRatingRequest::class.java).size)
    }
}
