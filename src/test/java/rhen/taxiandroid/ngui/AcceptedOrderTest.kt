/*
 * Brings up frmOrderAccept for order 501 by marking the order taken by callsign 101 on the
 * dispatch side and pushing an order state, then works its menu, frmGpsMeterMenu. Each test
 * follows one path: the arrived and client-late events reach the dispatch side, the call item
 * dials the client or asks the dispatcher, the wait dialog and the left button hand the order to
 * the meter, cancel needs a confirmation and the server's time, and an order change refreshes the
 * screen. Order fields are changed on the dispatch side before accepted runs, so the screen has
 * them on first load.
 */
package rhen.taxiandroid.ngui

import android.app.AlertDialog
import android.content.Intent
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import res.R
import rhen.taxiandroid.comm.DispatchTestSupport
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.protocol.PacketClientStateChangedRequest.Companion.CLIENT_STATE_ORDER
import rhen.taxiandroid.protocol.PacketClientStateChangedRequest.Companion.CLIENT_STATE_ORDER_TAKEN

/** O3: the accepted order's screen and its menu: arrived, client late, call the client, cancel, to the meter */
@RunWith(RobolectricTestRunner::class)
class AcceptedOrderTest {
    private val t = DispatchTestSupport()

    @After
    fun tearDown() = t.stop()

    /** The dispatcher gives order 501 to the crew */
    private fun accepted(state: Int = CLIENT_STATE_ORDER): frmOrderAccept {
        t.loginToStands()
        t.dispatch.order(501).put("status", "taken").put("callsign", 101)
        return t.next(frmOrderAccept::class.java) { t.dispatch.pushState(101, state, "", 501) }
    }

    private fun text(a: frmOrderAccept, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test
    fun menuMarksArrivedAndClientLate() {
        val screen = accepted()
        assertEquals("Куда: Вокзал", text(screen, R.id.txtTo))
        assertEquals("Клиент: Сергей", text(screen, R.id.txtClient))

        var menu = t.next(frmGpsMeterMenu::class.java) { tap(screen, "Меню") }
        menuButton(menu, "Стою по адресу").performClick()
        // After the item, the menu finishes itself, and the dispatch side then logs the arrived
        // event for order 501.
        t.awaitFinished(menu)
        t.await("arrived") { t.dispatch.clientEvents.firstOrNull { it == "101 event_Arrived 501" } }
        assertEquals(7, Session.current()!!.clientState.subState)

        // The menu is opened again, because the first one has finished.
        menu = t.next(frmGpsMeterMenu::class.java) { tap(screen, "Меню") }
        menuButton(menu, "Не выходят").performClick()
        // The late flag appears as a field on the dispatch side's record of order 501.
        t.await("client late") { t.dispatch.order(501).path("late").asBoolean().takeIf { it } }
    }

    @Test
    fun callClientOpensDialer() {
        val screen = accepted()
        val menu = t.next(frmGpsMeterMenu::class.java) { tap(screen, "Меню") }
        menuButton(menu, "Соединить с клиентом").performClick()
        // Read straight from the menu's shadow. The dial intent has no component, so pump would
        // only have put it in external.
        val dial = shadowOf(menu).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:+79001112233", dial.data.toString())
        assertTrue(menu.isFinishing)
    }

    /** No phone to dial: the dispatcher is asked to connect the call */
    @Test
    fun withoutPhoneDispatcherConnects() {
        // An empty phone field leaves nothing for the dialer.
        t.dispatch.order(501).put("phone", "")
        val screen = accepted()
        val menu = t.next(frmGpsMeterMenu::class.java) { tap(screen, "Меню") }
        menuButton(menu, "Соединить с клиентом").performClick()
        t.await("asked") { t.dispatch.driverMessages.firstOrNull { it.text == "Соедините меня с клиентом" && it.to == -1 } }
    }

    /** Free waiting is over: the driver is offered the meter with paid waiting */
    @Test
    fun waitDialogLeadsToMeter() {
        // Made before the order is accepted, so the beep that comes with the dialog is recorded.
        val sounds = PlayedSounds()
        // The finish time is 600 000 ms, ten minutes, in the past and taxed waiting is allowed, so
        // free waiting has already run out when the screen opens.
        t.dispatch.order(501).put("canTaxWaitTime", true).put("waiting", 2).put("finishOrderTime", System.currentTimeMillis() - 600_000)
        accepted()
        // Pumping on each poll lets the screen's timers run until an alert dialog is showing.
        val dialog = t.await("wait dialog") { t.pump(); ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing } }
        assertTrue(sounds.names().contains("beep"))
        // The negative button is the one that leads to the meter, which then carries trip 501.
        t.next(frmGPSMeter::class.java) { dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick() }
        assertEquals(501, Session.current()!!.gpsMeter.tripNumber)
    }

    @Test
    fun cancelOrderAfterConfirmation() {
        val screen = accepted()
        val menu = t.next(frmGpsMeterMenu::class.java) { tap(screen, "Меню") }
        val cancel = menuButton(menu, "Снять заказ")
        // Here the order has no timestampCancel, and the item is still waited on until it is
        // enabled before the click.
        t.await("cancel enabled") { cancel.isEnabled.takeIf { it } }
        val confirm = t.next(frmConfirmation::class.java) { cancel.performClick() }
        // After its confirm button is pressed, the confirmation's result is handed back to the
        // menu and the stands list is awaited; by then order 501 is free on the dispatch side.
        confirm.onClickBtnConfirm(null)
        t.next(frmStoyanList::class.java) { t.answer(menu, confirm) }
        assertEquals("free", t.dispatch.order(501).path("status").asText())
        assertEquals(0, Session.current()!!.clientState.state)
    }

    /** The server allows the cancel from its time on: until then the item counts down, disabled */
    @Test
    fun cancelOrderWaitsForTheServersTime() {
        // 90 000 ms ahead. Within the helper's 20-second wait the remaining time is still between
        // 01:30 and 01:10, so the label shows 01: followed by seconds.
        t.dispatch.order(501).put("timestampCancel", System.currentTimeMillis() + 90_000)
        val screen = accepted()
        val menu = t.next(frmGpsMeterMenu::class.java) { tap(screen, "Меню") }
        val cancel = menuButton(menu, "Снять заказ")
        // The label gains a second line with the remaining minutes and seconds.
        t.await("countdown") { cancel.text.toString().takeIf { it.startsWith("Снять заказ\n01:") } }
        assertFalse(cancel.isEnabled)
    }

    @Test
    fun leftButtonHandsOrderToMeter() {
        val screen = accepted()
        t.next(frmGPSMeter::class.java) { tap(screen, "Таксометр") }
        assertEquals(501, Session.current()!!.gpsMeter.tripNumber)
    }

    @Test
    fun orderChangeRefreshesScreen() {
        val screen = accepted(CLIENT_STATE_ORDER_TAKEN)
        // In the taken state, the timer line shows the waiting-for-confirmation text instead of a
        // time.
        assertEquals("Таймер: Ждите подтверждения заказа", text(screen, R.id.txtTimer))
        t.dispatch.order(501).put("comment", "подъезд 4")
        // The push carries order number 0, yet order 501's new comment is expected on the open
        // screen.
        t.dispatch.pushState(101, CLIENT_STATE_ORDER_TAKEN, "", 0)
        // no time passes: the order's listener, not the screen's one-second refresh, shows it
        t.await("new comment") { text(screen, R.id.txtComments).takeIf { it == "Комментарий: подъезд 4" } }
        // The change updates the screen already open; no second frmOrderAccept is built.
        assertTrue(t.opened.count { it is frmOrderAccept } == 1)

        // Back leaves the order for the stands list, and the client state returns to 0.
        t.next(frmStoyanList::class.java) { tap(screen, "Назад") }
        assertEquals(0, Session.current()!!.clientState.state)
    }
}
