/*
 * Drives the pre-order screens under Robolectric against the dispatcher in DispatchTestSupport,
 * with each test checking order 503's record there after the app answers. The crew logs in, opens
 * the pre-order list from the main menu or gets an offer pushed by the dispatcher, and acts on the
 * offer and confirm screens. Each screen is reached with t.next, which runs a step and returns the
 * screen that step opens. A confirmation's result must be handed back to its caller with t.answer
 * before the caller goes on. A list row's taken or free state is read only through the colour of
 * its background.
 */
package rhen.taxiandroid.ngui

import android.graphics.drawable.ColorDrawable
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import res.R
import rhen.taxiandroid.comm.DispatchTestSupport
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.protocol.PacketClientStateChangedRequest.Companion.CLIENT_STATE_ORDER_PRED_RESERVE_ASK
import rhen.taxiandroid.protocol.PacketClientStateChangedRequest.Companion.CLIENT_STATE_ORDER_PRED_RESERVE_ASK_TAX

/** R1: pre-orders: the list, taking and giving one back, a pushed pre-order offer, the confirm screen */
@RunWith(RobolectricTestRunner::class)
class ReservationTest {
    /**
     * One support object per test instance, so every test starts from its own dispatcher and
     * session; tearDown stops it after each test.
     */
    private val t = DispatchTestSupport()

    @After
    fun tearDown() = t.stop()

    /**
     * Logs in, goes from the stands grid through the main menu to the pre-order list, and returns
     * that list's RecyclerView only once the adapter reports at least one row. The other helpers
     * read row 0, so they rely on this wait.
     */
    private fun reservations(): RecyclerView {
        val stands = t.loginToStands()
        val menu = t.next(frmMainMenu::class.java) { tap(stands, "Меню") }
        val list = t.next(frmReservationOrderList::class.java) { menuButton(menu, "Предварит. заказы").performClick() }
        val rv = list.findViewById<RecyclerView>(R.id.list)
        // takeIf turns a zero count into null, so await keeps polling until the server's list has
        // reached the adapter.
        t.await("pre-orders") { rv.adapter!!.itemCount.takeIf { it > 0 } }
        return rv
    }

    /**
     * Clicks the first row's click area and returns the offer screen it opens, so every call acts
     * on the same pre-order, 503.
     */
    private fun open(rv: RecyclerView): frmReservOrderPredlag =
        t.next(frmReservOrderPredlag::class.java) { row(rv, 0).findViewById<LinearLayout>(R.id.item_click_area).performClick() }

    /**
     * The first row's state is read from its background; this cast holds only while the row's
     * background is a ColorDrawable.
     */
    private fun rowColor(rv: RecyclerView) = (row(rv, 0).findViewById<LinearLayout>(R.id.item).background as ColorDrawable).color

    @Test
    fun takeAndGiveBack() {
        val rv = reservations()
        val list = t.opened.last { it is frmReservationOrderList }
        assertEquals("-> Театр", row(rv, 0).findViewById<TextView>(R.id.i4).text.toString())
        assertEquals("400\u00A0руб", row(rv, 0).findViewById<TextView>(R.id.money).text.toString())
        // The untaken colour is kept as the baseline, so the later checks compare against it and
        // not against a fixed colour value.
        val freeColor = rowColor(rv)

        var predlag = open(rv)
        tap(predlag, "Бронь")
        // The offer screen finishes with a result, and the list reacts only once that result is
        // handed back to it.
        t.answer(list, predlag)
        assertEquals("reserved", t.dispatch.order(503).path("status").asText())
        // The colour changes on a later refresh, not at once, so the looper is pumped inside each
        // poll until it differs from the baseline.
        t.await("marked as taken") { t.pump(); (rowColor(rv) != freeColor).takeIf { it } }

        predlag = open(rv)
        // Giving a pre-order back goes through a confirmation first. Its result goes to the offer
        // screen, and the offer screen's result then goes to the list, in that order.
        val confirm = t.next(frmConfirmation::class.java) { tap(predlag, "Отказ") }
        confirm.onClickBtnConfirm(null)
        t.answer(predlag, confirm)
        t.answer(list, predlag)
        assertEquals("free", t.dispatch.order(503).path("status").asText())
        t.await("free again") { t.pump(); (rowColor(rv) == freeColor).takeIf { it } }
    }

    /** A fine for refusing is shown and confirmed before the order is taken */
    @Test
    fun fineIsConfirmedBeforeTaking() {
        // With fine text on the order, the reserve button opens a confirmation showing that text
        // instead of sending the reservation.
        t.dispatch.order(503).put("fineinfo", "Штраф за отказ 100 руб")
        val rv = reservations()
        val predlag = open(rv)
        val confirm = t.next(frmConfirmation::class.java) { tap(predlag, "Бронь") }
        assertEquals("Штраф за отказ 100 руб", confirm.findViewById<TextView>(R.id.tv_detailed_info).text.toString())
        // Until the fine is confirmed nothing reaches the dispatcher, so the order is still free.
        assertEquals("free", t.dispatch.order(503).path("status").asText())
        confirm.onClickBtnConfirm(null)
        t.answer(predlag, confirm)
        assertEquals("reserved", t.dispatch.order(503).path("status").asText())
    }

    @Test
    fun pushedPreOrderOfferAccepted() {
        val sounds = PlayedSounds()
        t.loginToStands()
        // The offer is pushed for crew 101 and order 503. The last argument, 30 here and 2 in the
        // unanswered test, sets how long the offer waits before it runs out.
        val offer = t.next(frmReservOrderPredlag::class.java) { t.dispatch.pushOffer(101, 503, 30) }
        assertTrue(sounds.names().contains("sirenpredv"))
        assertEquals("Отказ", offer.findViewById<Button>(R.id.btnCancel).text.toString())
        tap(offer, "Бронь")
        // The reservation is sent before the offer closes, so once it has finished the
        // dispatcher's record already holds the status and the callsign.
        t.awaitFinished(offer)
        assertEquals("reserved", t.dispatch.order(503).path("status").asText())
        assertEquals(101, t.dispatch.order(503).path("callsign").asInt())
    }

    /** The line is down when the answer goes: taken at once or refused after confirming, the driver is told and the offer closes */
    @Test
    fun answerNotSentIsShown() {
        t.loginToStands()
        var offer = t.next(frmReservOrderPredlag::class.java) { t.dispatch.pushOffer(101, 503, 30) }
        // The line is cut after the offer is shown, so the answer the next tap sends cannot get
        // through.
        t.lineDown()
        tap(offer, "Бронь")
        assertTrue(offer.isFinishing)
        // The count is cumulative over the session's notifications: 1 after this failed answer, 2
        // after the second one below.
        assertEquals(1, Session.current()!!.notifications.count { it.text == "Нет связи с сервером" })

        // State 3 is the connected session; a second offer can be pushed only after the reconnect.
        t.await("online again") { Session.current()!!.state.takeIf { it == 3 } }
        offer = t.next(frmReservOrderPredlag::class.java) { t.dispatch.pushOffer(101, 503, 30) }
        val confirm = t.next(frmConfirmation::class.java) { tap(offer, "Отказ") }
        // Here the line drops between opening the confirmation and confirming it, so the refusal
        // is the answer that fails to go.
        t.lineDown()
        confirm.onClickBtnConfirm(null)
        t.answer(offer, confirm)
        assertTrue(offer.isFinishing)
        assertEquals(2, Session.current()!!.notifications.count { it.text == "Нет связи с сервером" })
    }

    @Test
    fun unansweredPreOrderOfferIsRefusedAtZero() {
        t.loginToStands()
        // A countdown of 2 lets the offer run out on its own while awaitFinished waits. The order
        // is then refused and goes back to free on the dispatcher.
        val offer = t.next(frmReservOrderPredlag::class.java) { t.dispatch.pushOffer(101, 503, 2) }
        t.awaitFinished(offer)
        t.await("refused") { t.dispatch.order(503).path("status").asText().takeIf { it == "free" } }
    }

    /**
     * Marks order 503 as reserved by 101 with takenreserve set, gives it a finish time, then
     * pushes the ask-to-confirm state to open the confirm screen. By default the state is the one
     * without the meter.
     */
    private fun confirmScreen(state: Int = CLIENT_STATE_ORDER_PRED_RESERVE_ASK): frmReservOrderConfirm {
        t.dispatch.order(503).put("status", "reserved").put("callsign", 101).put("takenreserve", true)
            .put("finishOrderTime", 1_800_000_000_000L) // 15.01.2027 08:00 UTC
        return t.next(frmReservOrderConfirm::class.java) {
            t.dispatch.pushState(101, state, "Подтвердите предварительный заказ", 503)
        }
    }

    @Test
    fun confirmSucceedsIntoOrder() {
        t.loginToStands()
        val confirm = confirmScreen()
        // The expected clock time is three hours after the UTC time in the finishOrderTime
        // comment, the server zone these tests run with by default.
        assertEquals("Время: 15.01.2027 11:00", confirm.findViewById<TextView>(R.id.tvTime).text.toString())
        t.next(frmOrderAccept::class.java) { tap(confirm, "Подтвердить") }
        // Confirming sends the success event to the dispatcher, makes 503 the session's current
        // order, and opens the order screen.
        assertTrue(t.dispatch.clientEvents.contains("101 do_PredvarSuccess 503"))
        assertEquals(503, Session.current()!!.clientState.order.idx)
        assertEquals("taken", t.dispatch.order(503).path("status").asText())
    }

    /** Refused while on the meter (state 131): the pre-order goes back, with the meter's event */
    @Test
    fun confirmRefusedOnMeter() {
        t.loginToStands()
        // The ask-with-meter state makes the refusal send the meter's own cancel event instead of
        // the plain one.
        val confirm = confirmScreen(CLIENT_STATE_ORDER_PRED_RESERVE_ASK_TAX)
        val sure = t.next(frmConfirmation::class.java) { tap(confirm, "Отказ") }
        sure.onClickBtnConfirm(null)
        t.answer(confirm, sure)
        t.await("refused") { t.dispatch.clientEvents.firstOrNull { it == "101 do_PredvarCancelTax 503" } }
        t.await("free again") { t.dispatch.order(503).path("status").asText().takeIf { it == "free" } }
    }

    /** The time is shown in the server's zone, west of Greenwich too */
    @Test
    fun confirmTimeInNegativeZone() {
        t.loginToStands()
        // With the offset at -5 the same instant shows as 03:00, eight hours before the default
        // 11:00.
        TaxiApplication.instance.prefs.setTimeZoneOffset(-5)
        val confirm = confirmScreen()
        assertEquals("Время: 15.01.2027 03:00", confirm.findViewById<TextView>(R.id.tvTime).text.toString())
    }
}
