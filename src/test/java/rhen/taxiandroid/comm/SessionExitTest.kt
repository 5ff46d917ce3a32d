/*
 * Both tests log in as 101 and reach the stands list. One opens the main menu, finds the exit
 * button by its text among the grid rows, confirms it, waits for the dispatch side to log a
 * do_Exit event from 101, and then expects no current session. The other has the dispatch side
 * drop 101's connection and waits for the session to notice and then reconnect.
 */
package rhen.taxiandroid.comm

import android.app.Activity
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridView
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import res.R
import rhen.taxiandroid.ngui.frmMainMenu
import rhen.taxiandroid.ngui.frmStoyanList

/** L5: a dropped connection comes back with the stored credentials; exit sends do_Exit and stops the session */
@RunWith(RobolectricTestRunner::class)
class SessionExitTest {
    private val t = DispatchTestSupport()

    @After
    fun tearDown() = t.stop()

    @Test
    fun exitStopsTheSession() {
        t.login(101, "123456")
        t.awaitScreen(frmStoyanList::class.java)
        // Built directly with no intent rather than through pump, so this menu is not in the
        // helper's controllers list.
        val menu = Robolectric.buildActivity(frmMainMenu::class.java).setup().get()
        val grid = menu.findViewById<GridView>(R.id.grid_menu)
        // Each grid row is a view group with a left and a right button. Both are collected so the
        // exit is found on whichever side it sits.
        val exit = (0 until grid.adapter.count).flatMap { row ->
            val v = grid.adapter.getView(row, null, grid) as ViewGroup
            listOf(v.findViewById<Button>(R.id.left_button), v.findViewById<Button>(R.id.right_button))
        }.first { it.text == "Выход" }
        exit.performClick()
        val confirm = shadowOf(menu).nextStartedActivityForResult
        // The confirmation screen is never built; a RESULT_OK is handed straight back to the menu.
        shadowOf(menu).receiveResult(confirm.intent, Activity.RESULT_OK, null)
        // Pumping inside the wait lets the stopped Session service be destroyed before the null
        // check below.
        t.await("do_Exit") { t.pump(); t.dispatch.clientEvents.firstOrNull { it.startsWith("101 do_Exit") } }
        assertNull(Session.current())
    }

    @Test
    fun droppedConnectionReconnects() {
        t.login(101, "123456")
        t.awaitScreen(frmStoyanList::class.java)
        t.dispatch.disconnect(101)
        // Waiting for the drop first keeps the reconnect wait from passing on the connection that
        // was still up.
        t.await("drop") { (!Session.current()!!.isConnected).takeIf { it } }
        t.await("reconnect") { t.pump(); (Session.current()!!.isConnected && t.dispatch.isOnline(101)).takeIf { it } }
        assertTrue(t.dispatch.isOnline(101))
    }
}
