package rhen.taxiandroid.ngui

import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import res.R
import rhen.taxiandroid.comm.DispatchTestSupport
import rhen.taxiandroid.comm.Session

/** O2: an order offered by the server: accepted with minutes, declined after confirmation, declined at zero */
@RunWith(RobolectricTestRunner::class)
class OrderOfferTest {
    private val t = DispatchTestSupport()

    @After
    fun tearDown() = t.stop()

    private fun offer(timeoutSec: Int): frmOrderPredlag {
        t.loginToStands()
        // next notes how many screens were open before the push, so only an offer opened by this
        // push is returned.
        return t.next(frmOrderPredlag::class.java) { t.dispatch.pushOffer(101, 502, timeoutSec) }
    }

    @Test
    fun offerAcceptedWithMinutes() {
        // It is created before the offer so that its player-create listener is already in place
        // when the siren starts.
        val sounds = PlayedSounds()
        // It is set before the push so the arrival time travels with the offer.
        t.dispatch.order(502).put("arrivingTimeMinutes", 7)
        val offer = offer(30)
        assertTrue(sounds.names().contains("siren"))
        assertEquals("Регион: Заречье", offer.findViewById<TextView>(R.id.tvRegion).text.toString())
        val minutes = t.next(frmMinuteList::class.java) { tap(offer, "Принять") }
        // the server's arrival time, 7, marks the next option up
        assertEquals(listOf("5 минут", "* 10 минут *", "15 минут"), buttons(minutes.findViewById(R.id.minuteListLayout)).map { it.text.toString() })
        tap(minutes, "* 10 минут *")
        // answer hands frmMinuteList's result back to the offer, which sends the acceptance; next
        // then waits for frmOrderAccept.
        t.next(frmOrderAccept::class.java) { t.answer(offer, minutes) }
        assertEquals("taken", t.dispatch.order(502).path("status").asText())
        assertEquals(10, t.dispatch.order(502).path("minutes").asInt())
    }

    /** The rating word for 11 to 14, the cost in the server's currency */
    @Test
    fun offerShowsRatingAndCost() {
        // put returns the order node, so both fields are set in one chain before the push.
        t.dispatch.order(502).put("rating", 4).put("ratingCnt", 12)
        val offer = offer(30)
        assertEquals("12 оценок", offer.findViewById<TextView>(R.id.tvRatingCount).text.toString())
        assertEquals("~900\u00A0руб", offer.findViewById<TextView>(R.id.tvCost).text.toString())
    }

    @Test
    fun declineAsksFirst() {
        val offer = offer(30)
        var confirm = t.next(frmConfirmation::class.java) { tap(offer, "Отказаться") }
        // Cancelling the confirmation must leave the offer open and the order still offered; the
        // second round below confirms, and the order becomes free.
        tap(confirm, "Отмена")
        t.answer(offer, confirm)
        assertFalse(offer.isFinishing)
        assertEquals("offered", t.dispatch.order(502).path("status").asText())

        confirm = t.next(frmConfirmation::class.java) { tap(offer, "Отказаться") }
        // The confirm handler is called directly rather than through tap.
        confirm.onClickBtnConfirm(null)
        t.answer(offer, confirm)
        assertTrue(offer.isFinishing)
        assertEquals("free", t.dispatch.order(502).path("status").asText())
    }

    /** The line is down when the answer goes: accepted or declined, the driver is told and the offer closes */
    @Test
    fun answerNotSentIsShown() {
        var offer = offer(30)
        val minutes = t.next(frmMinuteList::class.java) { tap(offer, "Принять") }
        // lineDown returns only once the session has left state 3, so the tap below is always made
        // while offline.
        t.lineDown()
        tap(minutes, "5 минут")
        t.answer(offer, minutes)
        assertTrue(offer.isFinishing)
        // Exactly one such notification, so a failed acceptance is reported once.
        assertEquals(1, Session.current()!!.notifications.count { it.text == "Ошибка отправки. Нет связи с сервером" })

        t.await("online again") { Session.current()!!.state.takeIf { it == 3 } }
        offer = t.next(frmOrderPredlag::class.java) { t.dispatch.pushOffer(101, 502, 30) }
        val confirm = t.next(frmConfirmation::class.java) { tap(offer, "Отказаться") }
        t.lineDown()
        confirm.onClickBtnConfirm(null)
        t.answer(offer, confirm)
        assertTrue(offer.isFinishing)
        // The count rises to 2: the failed decline adds its own notification, and the earlier one
        // is kept.
        assertEquals(2, Session.current()!!.notifications.count { it.text == "Ошибка отправки. Нет связи с сервером" })
    }

    @Test
    fun unansweredOfferIsDeclinedAtZero() {
        // With a 2-second timeout and no tap, awaitFinished pumps until the offer closes by
        // itself.
        val offer = offer(2)
        t.awaitFinished(offer)
        assertEquals("free", t.dispatch.order(502).path("status").asText())
        // opened holds every screen the app started, so this shows the decline at zero went out
        // without a minute list or a confirmation.
        assertTrue(t.opened.none { it is frmMinuteList || it is frmConfirmation })
    }
}
