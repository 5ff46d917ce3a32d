/*
 * Drives the free-order list through the UI with DispatchTestSupport: log in, open one stand's
 * list or the list of all stands, wait until polling fills the RecyclerView, then either take an
 * order or check the new-order sound. The tests expect order 501 to be the one free order of stand
 * 1. Order 502 is switched between taken and free to model an order arriving. Each test starts
 * again from login, and tearDown stops the support after every test so no state carries over.
 */
package rhen.taxiandroid.ngui

import android.widget.GridView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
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
import rhen.taxiandroid.protocol.StoyanRecord

/** O1: the free orders of a stand or of all stands, polled, and a free order taken with arrival minutes */
@RunWith(RobolectricTestRunner::class)
class FreeOrderListTest {
    private val t = DispatchTestSupport()

    @After
    fun tearDown() = t.stop()

    /**
     * Index -1 is the all-stands cell: clicking it opens the list at once. A real stand opens its
     * menu first, and the list comes from the free-orders item. The await repeats until the grid
     * adapter holds a StoyanRecord with that idx, so pos is its position. While the adapter is
     * still null, the count is taken as 0 and the wait goes on.
     */
    private fun openFreeList(standIdx: Int): frmFreeOrderList {
        val stands = t.loginToStands()
        val grid = stands.findViewById<GridView>(R.id.stoyanGrid)
        val pos = t.await("stands") { (0 until (grid.adapter?.count ?: 0)).firstOrNull { (grid.adapter.getItem(it) as StoyanRecord).idx == standIdx } }
        if (standIdx == -1) return t.next(frmFreeOrderList::class.java) { grid.performItemClick(null, pos, 0) }
        val menu = t.next(frmStoyanMenu::class.java) { grid.performItemClick(null, pos, 0) }
        return t.next(frmFreeOrderList::class.java) { tap(menu, "Свободные заказы") }
    }

    /**
     * Pumps on every try so queued work can run. It returns only when the adapter holds exactly
     * count rows, so any other count keeps it waiting.
     */
    private fun loaded(list: frmFreeOrderList, count: Int): RecyclerView {
        val rv = list.findViewById<RecyclerView>(R.id.recviewMainOrderListView)
        t.await("$count orders") { t.pump(); rv.adapter!!.itemCount.takeIf { it == count } }
        return rv
    }

    @Test
    fun standListTakesOrderWithFiveMinutes() {
        val list = openFreeList(1)
        val rv = loaded(list, 1)
        val first = row(rv, 0)
        assertEquals("1.2км. ул. Ленина, 1", first.findViewById<TextView>(R.id.lv_OdAddSect).text.toString())
        assertEquals("-> Вокзал", first.findViewById<TextView>(R.id.lv_DoAddSect).text.toString())

        // Clicking the row opens the offer, and accepting the offer opens the minute choice with
        // four fixed options.
        val offer = t.next(frmOrderPredlag::class.java) { first.findViewById<android.view.View>(R.id.listviewrow).performClick() }
        val minutes = t.next(frmMinuteList::class.java) { tap(offer, "Принять") }
        assertEquals(listOf("3 минуты", "5 минут", "7 минут", "10 минут"),
            buttons(minutes.findViewById(R.id.minuteListLayout)).map { it.text.toString() })
        tap(minutes, "5 минут")
        // Handing the minute screen's result back to the offer sends the take, and the accept
        // screen must open afterwards.
        t.next(frmOrderAccept::class.java) { t.answer(offer, minutes) }

        // The server record must show the order taken with the chosen 5 minutes, and the Session's
        // client state must now point at order 501.
        assertEquals("taken", t.dispatch.order(501).path("status").asText())
        assertEquals(5, t.dispatch.order(501).path("minutes").asInt())
        assertEquals(501, Session.current()!!.clientState.order.idx)
    }

    @Test
    fun allStandsListIsPolledAndSoundsForNewOrder() {
        val sounds = PlayedSounds()
        TaxiApplication.instance.prefs.setSoundFreeOrder(true) // the main menu's free-order sound
        // Order 502 starts taken, so the first load shows one order and must play no new-order
        // sound.
        t.dispatch.order(502).put("status", "taken")
        val list = openFreeList(-1)
        loaded(list, 1)
        assertFalse(sounds.names().contains("free"))

        // Once 502 is free again, a later poll must find two rows, and the sound then comes from
        // that poll, not from opening the list.
        t.dispatch.order(502).put("status", "free")
        t.later(5)
        loaded(list, 2)
        t.await("new-order sound") { sounds.names().contains("free").takeIf { it } }
    }

    /** Once the list is left, the sound player plays new-order sounds of other stands again */
    @Test
    fun leavingListEnablesSounds() {
        val sounds = PlayedSounds()
        val list = openFreeList(1)
        val rv = loaded(list, 1)
        t.next(frmOrderPredlag::class.java) { row(rv, 0).findViewById<android.view.View>(R.id.listviewrow).performClick() }
        android.app.Instrumentation().callActivityOnPause(list) // the offer screen covers the list
        // While the list is paused, a change on stand 2 must play the free-order sound.
        TaxiApplication.instance.soundPlayer.playFreeOnChange(2, true)
        assertTrue(sounds.names().contains("free"))
    }

    /**
     * Sets the arrival time of order 501 before the list opens, so the offer carries it, and
     * returns the minute button labels in their order.
     */
    private fun minuteOptions(arrivingTimeMinutes: String): List<String> {
        t.dispatch.order(501).put("arrivingTimeMinutes", arrivingTimeMinutes)
        val rv = loaded(openFreeList(1), 1)
        val offer = t.next(frmOrderPredlag::class.java) { row(rv, 0).findViewById<android.view.View>(R.id.listviewrow).performClick() }
        val minutes = t.next(frmMinuteList::class.java) { tap(offer, "Принять") }
        return buttons(minutes.findViewById(R.id.minuteListLayout)).map { it.text.toString() }
    }

    /** An arrival time below every option marks the first one */
    @Test
    fun shortArrivalTimeMarksFirstOption() {
        // 2 lies below 3, the smallest option, so only the first label is wrapped in stars.
        assertEquals(listOf("* 3 минуты *", "5 минут", "7 минут", "10 минут"), minuteOptions("2"))
    }

    /** An arrival time of zero, in any scale, marks none */
    @Test
    fun zeroArrivalTimeMarksNoOption() {
        // The decimal form 0.0 still counts as zero, so all four labels stay plain.
        assertEquals(listOf("3 минуты", "5 минут", "7 минут", "10 минут"), minuteOptions("0.0"))
    }

    @Test
    fun refusedTakeShowsServerMessage() {
        val list = openFreeList(1)
        val rv = loaded(list, 1)
        val offer = t.next(frmOrderPredlag::class.java) { row(rv, 0).findViewById<android.view.View>(R.id.listviewrow).performClick() }
        // Order 501 is given to callsign 102 after the offer is shown, so the take that follows is
        // refused.
        t.dispatch.order(501).put("status", "taken").put("callsign", 102)
        val minutes = t.next(frmMinuteList::class.java) { tap(offer, "Принять") }
        tap(minutes, "3 минуты")
        t.answer(offer, minutes)

        // The refusal closes the offer and adds the server's message to the session notifications,
        // and order 501 stays with 102.
        assertTrue(offer.isFinishing)
        assertTrue(Session.current()!!.notifications.any { it.text == "Заказ уже взят" })
        assertEquals(102, t.dispatch.order(501).path("callsign").asInt())
    }
}
