/*
 * Covers the stands grid, the stand menu, the main menu and the alarm as the crew reaches them
 * after login, using StandsTestSupport for login, cell reading and confirmations. Cells are read
 * through the grid adapter by stand name, so the tests hold whatever order the server's stand list
 * has. Moving between stands and leaving one each need a frmConfirmation, whose result
 * support.confirm hands back to the menu that asked. Server-side effects are polled for, since
 * state storage and the dispatcher's received messages change only after a round trip.
 */
package rhen.taxiandroid.ngui

import android.view.View
import android.widget.GridView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import res.R

/** Issue 5: T1 stands grid and status panel, T2 stand menu, T3 main menu, T4 alarm */
@RunWith(RobolectricTestRunner::class)
class StandsTest {
    private val s = StandsTestSupport()

    @After
    fun tearDown() = s.stop()

    /** T1: the stands with their counts from the data file, the free orders per district, the status panel */
    @Test
    fun standsGridShowsServerStands() {
        val stands = s.loginToStands()
        // Before check-in a stand cell shows its count text in the form "0-1"; after check-in the
        // same cell gains the crew's position as "1/1-0".
        assertEquals("Вокзал" to "0-1", s.cell(s.position("Вокзал")))
        assertEquals("Мост" to "0-1", s.cell(s.position("Мост")))
        assertEquals("Свободные Центр" to "1", s.cell(s.position("Свободные Центр")))
        // the nearest free order, 1200 m away
        assertEquals("1.2 км", s.cellView(s.position("Свободные Центр")).findViewById<TextView>(R.id.text_queue_distance).text.toString())
        // the first run opens the features page the server settings ask for
        assertTrue(s.t.opened.any { it is frmNews && it.intent.getIntExtra("showtype", 0) == 5 })
        // The queue count on the status panel fills in on a later refresh, so the looper is pumped
        // inside each poll.
        s.t.await("panel refresh") { s.t.pump(); stands.findViewById<TextView>(R.id.textQueuecount).text.toString().takeIf { it == "1" } }
        assertEquals(View.VISIBLE, stands.findViewById<View>(R.id.dynkoef).visibility)
        assertEquals("1.0", stands.findViewById<TextView>(R.id.textDynkfvalue).text.toString())
        // No GNSS status has been fed, so the satellite count is 0.
        assertEquals("0", stands.findViewById<TextView>(R.id.textPointCount).text.toString())
    }

    /** T2: check in on a stand, see the position, move to another with the confirm, leave it */
    @Test
    fun standMenuChecksInAndLeaves() {
        s.loginToStands()
        s.tapStand("Рынок")
        val menu = s.awaitNew(frmStoyanMenu::class.java)
        assertEquals("Отметить на стоянке", menu.findViewById<TextView>(R.id.btnCheck).text.toString())
        menu.onClickBtnCheck(s.click(menu))
        // Index 2 is the server's id for Рынок; the moves below expect 3 for Мост.
        s.t.await("checked in") { s.session.stateStorage.takeIf { it.isCheckedOnStoyan() && it.getCurrentStoyanId() == 2 } }
        s.t.await("cell shows the position") { s.t.pump(); s.cell(s.position("Рынок")).second.takeIf { it == "1/1-0" } }

        s.tapStand("Мост")
        val other = s.awaitNew(frmStoyanMenu::class.java)
        other.onClickBtnCheck(s.click(other))
        // Checking in while already on another stand asks for confirmation; the move reaches the
        // server only after that result is handed back.
        s.confirm(other)
        s.t.await("moved") { s.session.stateStorage.takeIf { it.getCurrentStoyanId() == 3 } }

        s.tapStand("Мост")
        val leave = s.awaitNew(frmStoyanMenu::class.java)
        // On the stand the crew is checked in on, the same button offers to leave, and leaving
        // needs a confirmation too.
        assertEquals("Снять со стоянки", leave.findViewById<TextView>(R.id.btnCheck).text.toString())
        leave.onClickBtnCheck(s.click(leave))
        s.confirm(leave)
        s.t.await("left") { s.session.stateStorage.takeIf { !it.isCheckedOnStoyan() } }
    }

    /** T3: the main menu from the stands grid, switched to night mode */
    @Test
    fun mainMenuSwitchesToNightMode() {
        val stands = s.loginToStands()
        // The handler is called directly; the grid only serves as the click's view argument.
        stands.onClickBtnMenu(stands.findViewById(R.id.stoyanGrid))
        val menu = s.awaitNew(frmMainMenu::class.java)
        val titles = MainMenuTestSupport.titles(menu)
        // The expected list is the full menu in its order, so adding, removing or moving an item
        // changes this assertion. Some titles come from string resources so the expected list
        // follows them.
        assertEquals(listOf("Сообщение диспетчеру", "Предварит. заказы", "Таксометр", "Карта", "Выход", "Тревога",
            "Пополнить баланс", "Личный кабинет", menu.getString(R.string.menu_free_order_sound), "История", "Режим",
            menu.getString(R.string.menu_meet_order_for_auto), menu.getString(R.string.menu_predvar_order_for_auto),
            "Регион: Центр"), titles)
        MainMenuTestSupport.button(menu, "Режим").performClick()
        // Picking the night radio saves the mode in the prefs and closes the menu, which the next
        // two asserts check.
        MainMenuTestSupport.pickRadio(menu.getString(R.string.ui_mode_night))
        assertEquals("night", TaxiApplication.instance.prefs.getCurrThemeMode())
        assertTrue(menu.isFinishing)
    }

    /** T4: the alarm from the stands grid: confirm, message -2 reaches the server, the siren sounds */
    @Test
    fun alarmReachesTheServer() {
        val stands = s.loginToStands()
        // Without a sound file the player cannot be opened, and the siren check would have nothing
        // to see.
        s.sirenFile()
        stands.onClickBtnAlarm(stands.findViewById<GridView>(R.id.stoyanGrid))
        s.confirm(stands)
        // The alarm is sent as a driver message to recipient -2, and the poll returns the first
        // message with that recipient.
        val m = s.t.await("alarm message") { s.dispatch.driverMessages.firstOrNull { it.to == -2 } }
        assertEquals(101, m.callsign)
        assertEquals("ТРЕВОГА! ПРОШУ ПОМОЩИ!!!", m.text)
        assertNotNull(s.siren())
    }
}
