/*
 * Sends messages to the dispatcher from the message list. Each template button, including the last
 * one for typed text, leads through frmConfirmation, and the confirmed result handed back to the
 * list sends the message. The test reads the messages the server has received. On an active order,
 * a text asking to be connected with the client starts a dial intent instead and sends nothing.
 */
package rhen.taxiandroid.ngui

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import res.R
import rhen.taxiandroid.comm.DispatchTestSupport

/** G1: a message to the dispatcher from the server's templates or typed, confirmed, then sent or turned into a call */
@RunWith(RobolectricTestRunner::class)
class MessageTemplatesTest {
    private val t = DispatchTestSupport()

    @After
    fun tearDown() = t.stop()

    /**
     * Each grid cell is itself a Button, built through getView in the server's order. The last one
     * is the typed-text entry.
     */
    private fun templates(list: frmMessageList): List<Button> {
        val grid = list.findViewById<GridView>(R.id.gridView)
        return (0 until grid.adapter.count).map { grid.adapter.getView(it, null, grid) as Button }
    }

    private fun messageList(stands: frmStoyanList): frmMessageList {
        val menu = t.next(frmMainMenu::class.java) { tap(stands, "Меню") }
        return t.next(frmMessageList::class.java) { menuButton(menu, "Сообщение диспетчеру").performClick() }
    }

    /** Другое: the typed text goes through the confirmation */
    private fun typed(list: frmMessageList, text: String): frmConfirmation {
        val input = t.next(frmInputText::class.java) { templates(list).last().performClick() }
        input.findViewById<EditText>(R.id.edit_text).setText(text)
        // Handing the input screen's result back to the list opens the confirmation.
        tap(input, "Отправить")
        return t.next(frmConfirmation::class.java) { t.answer(list, input) }
    }

    @Test
    fun templateAndTypedTextAreSent() {
        val stands = t.loginToStands()
        val list = messageList(stands)
        assertEquals(listOf("Подъехал, жду", "Опаздываю на 5 минут", "Не могу найти клиента", "Другое"), templates(list).map { it.text.toString() })

        var confirm = t.next(frmConfirmation::class.java) { templates(list)[1].performClick() }
        // The confirmation shows a fixed question, a blank line and then the message text.
        assertEquals("ОТПРАВИТЬ СООБЩЕНИЕ?\n\nОпаздываю на 5 минут", confirm.findViewById<TextView>(R.id.tv_message).text.toString())
        confirm.onClickBtnConfirm(null)
        t.answer(list, confirm)
        // The message must come from callsign 101 and be addressed to -1, and the list must close
        // once it is sent.
        t.await("sent") { t.dispatch.driverMessages.firstOrNull { it.text == "Опаздываю на 5 минут" } }.let {
            assertEquals(101, it.callsign)
            assertEquals(-1, it.to)
        }
        assertTrue(list.isFinishing)

        // A second list is opened because the first one has finished.
        val again = messageList(stands)
        confirm = typed(again, "Буду через 2 минуты")
        confirm.onClickBtnConfirm(null)
        t.answer(again, confirm)
        t.await("typed sent") { t.dispatch.driverMessages.firstOrNull { it.text == "Буду через 2 минуты" } }
    }

    /** On an order, a text asking to be connected with the client dials the client instead */
    @Test
    fun connectWithClientDialsOnOrder() {
        t.loginToStands()
        t.dispatch.order(501).put("status", "taken").put("callsign", 101)
        // Order 501 is taken by 101, and the pushed state with it opens the accept screen. The
        // message list is reached from that screen's menu.
        val screen = t.next(frmOrderAccept::class.java) { t.dispatch.pushState(101, 6, "", 501) }
        val menu = t.next(frmGpsMeterMenu::class.java) { tap(screen, "Меню") }
        val list = t.next(frmMessageList::class.java) { menuButton(menu, "Сообщение диспетчеру").performClick() }
        val confirm = typed(list, "Соедините меня с клиентом")
        confirm.onClickBtnConfirm(null)
        t.answer(list, confirm)
        // The list starts ACTION_DIAL to the client's number, and the server receives no message.
        val dial = shadowOf(list).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:+79001112233", dial.data.toString())
        assertTrue(t.dispatch.driverMessages.isEmpty())
    }
}
