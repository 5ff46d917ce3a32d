/*
 * Checks the history menu reached from the main menu. The order history reuses the free-order list
 * screen under its own title, and a past order opens in detail. The message history lists the
 * dispatcher's messages and the driver's own ones. Each test logs in afresh through history(), and
 * tearDown stops the support after each test.
 */
package rhen.taxiandroid.ngui

import android.widget.GridView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import res.R
import rhen.taxiandroid.comm.DispatchTestSupport

/** O5: the history menu: the driver's past orders and one of them, the message history */
@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    private val t = DispatchTestSupport()

    @After
    fun tearDown() = t.stop()

    /**
     * Every call starts from a new login, goes to the main menu and then to its history item.
     */
    private fun history(): frmHistory {
        val stands = t.loginToStands()
        val menu = t.next(frmMainMenu::class.java) { tap(stands, "Меню") }
        return t.next(frmHistory::class.java) { menuButton(menu, "История").performClick() }
    }

    /**
     * The order history is a frmFreeOrderList. The wait is for at least one row, not an exact
     * count, and the screen comes back together with its RecyclerView.
     */
    private fun orders(history: frmHistory): Pair<frmFreeOrderList, RecyclerView> {
        val list = t.next(frmFreeOrderList::class.java) { tap(history, "История заказов") }
        val rv = list.findViewById<RecyclerView>(R.id.recviewMainOrderListView)
        t.await("history") { rv.adapter!!.itemCount.takeIf { it > 0 } }
        return list to rv
    }

    @Test
    fun pastOrderOpens() {
        val (list, rv) = orders(history())
        assertEquals("История заказов", list.findViewById<TextView>(R.id.StoyanNameFreeList).text.toString())
        assertEquals(1, rv.adapter!!.itemCount)
        val past = t.next(frmOrderHistory::class.java) { row(rv, 0).findViewById<android.view.View>(R.id.listviewrow).performClick() }
        assertEquals("Откуда: ул. Садовая, 3", past.findViewById<TextView>(R.id.txtFrom).text.toString())
        assertEquals("Клиент: Павел", past.findViewById<TextView>(R.id.txtClient).text.toString())
    }

    @Test
    fun messageHistoryShowsDispatcherMessage() {
        val messages = t.next(frmMessageHistory::class.java) { tap(history(), "История сообщений") }
        val grid = messages.findViewById<GridView>(R.id.gridView)
        t.await("messages") { t.pump(); grid.adapter?.count?.takeIf { it > 0 } }
        // getView with no view to reuse builds the row as the adapter draws it, so its texts can
        // be read without a layout pass.
        val bubble = grid.adapter.getView(0, null, grid)
        assertEquals("Диспечер:", bubble.findViewById<TextView>(R.id.titleText).text.toString())
        assertEquals("Добро пожаловать на линию", bubble.findViewById<TextView>(R.id.bodyText).text.toString())

        // a new message from here; back on the history it is the last one
        val list = t.next(frmMessageList::class.java) { tap(messages, "Новое сообщение") }
        val grid2 = list.findViewById<GridView>(R.id.gridView)
        // Clicking the first template asks for confirmation, and confirming and handing the result
        // back to the list sends it.
        val confirm = t.next(frmConfirmation::class.java) { grid2.adapter.getView(0, null, grid2).performClick() }
        confirm.onClickBtnConfirm(null)
        t.answer(list, confirm)
        // Waits until the server holds the driver message before the history is resumed, so the
        // reload can already see it.
        t.await("sent") { t.dispatch.driverMessages.firstOrNull() }
        android.app.Instrumentation().callActivityOnResume(messages) // the history is shown again
        // The own message must come second, after the dispatcher's greeting.
        t.await("own message") { t.pump(); grid.adapter.count.takeIf { it == 2 } }
        val own = grid.adapter.getView(1, null, grid)
        assertEquals("Вы:", own.findViewById<TextView>(R.id.titleText).text.toString())
        assertEquals("Подъехал, жду", own.findViewById<TextView>(R.id.bodyText).text.toString())
    }

    /** A finished order appearing in the history is no new free order: no sound */
    @Test
    fun historyPollingPlaysNoNewOrderSound() {
        val sounds = PlayedSounds()
        TaxiApplication.instance.prefs.setSoundFreeOrder(true)
        val (_, rv) = orders(history())
        // Order 502, done by callsign 101, should appear in the history on a later poll.
        t.dispatch.order(502).put("status", "done").put("callsign", 101)
        t.later(5)
        t.await("second past order") { t.pump(); rv.adapter!!.itemCount.takeIf { it == 2 } }
        // The history polls through the same list screen, yet the row that arrives must not play
        // the free-order sound switched on above.
        assertFalse(sounds.names().contains("free"))
    }
}
