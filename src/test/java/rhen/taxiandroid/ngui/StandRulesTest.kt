/*
 * Checks the rules behind the stands grid, the stand menu and the auto theme, with
 * StandsTestSupport logging crew 101 in on the five server stands. Fixes and GNSS status are fed
 * through the shadow LocationManager, and server settings or prefs are changed before or right
 * after login to pick the case under test. Menus are opened by tapping a grid cell and waiting for
 * the next frmStoyanMenu, and their handlers are called directly with a throwaway view. Outcomes
 * are read from the session's stand records and state storage, which change only after the server
 * answers, so these checks poll instead of asserting at once.
 */
package rhen.taxiandroid.ngui

import android.content.Context
import android.location.GnssStatus
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.Button
import android.widget.GridView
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
import java.time.Instant

/** Issue 5 T1/T2/T4, L5: the rules the stands grid, the stand menu, the alarm and the auto theme rest on */
@RunWith(RobolectricTestRunner::class)
class StandRulesTest {
    private val s = StandsTestSupport()

    @After
    fun tearDown() = s.stop()

    /**
     * Taps the named cell and returns the stand menu opened after that tap, not an earlier one
     * still in the opened list.
     */
    private fun menu(name: String): frmStoyanMenu {
        s.tapStand(name)
        return s.awaitNew(frmStoyanMenu::class.java)
    }

    /**
     * Checks in from a fresh menu and waits until the state storage holds both the check-in and
     * this stand's index. Callers pass the server's index for the name, 1 for Вокзал and 2 for
     * Рынок.
     */
    private fun checkIn(name: String, idx: Int) {
        val m = menu(name)
        m.onClickBtnCheck(s.click(m))
        s.t.await("checked in") { s.session.stateStorage.takeIf { it.isCheckedOnStoyan() && it.getCurrentStoyanId() == idx } }
    }

    /** T1: a tax debt puts its panel under the status panel, and the grid stays on the screen */
    @Test
    fun debtPanelKeepsGridOnScreen() {
        // An npdDebt object with an unpaid amount must be in the settings before login, so the
        // stands screen shows the debt panel from its first layout.
        s.dispatch.getSettings().putObject("npdDebt").put("debtAmount", 0).put("unpaidAmount", 120)
        val stands = s.loginToStands()
        s.t.pump()
        val debt = stands.findViewById<View>(R.id.npdDebtLayout)
        assertTrue(debt.isShown && debt.width > 0)
        val grid = stands.findViewById<GridView>(R.id.stoyanGrid)
        val at = IntArray(2).also { grid.getLocationInWindow(it) }
        // The grid's top in the window plus the bottom of its fifth child must fit the window's
        // height, so the debt panel has not pushed the last stand cell off the screen.
        assertTrue(grid.childCount == 5 && at[1] + grid.getChildAt(4).bottom <= stands.window.decorView.height)
    }

    /** The status panel counts the satellites used in the fix, not all in view */
    @Test
    fun satellitesUsedInFixAreCounted() {
        val stands = s.loginToStands()
        val b = GnssStatus.Builder()
        // Six satellites are in view, but only i <= 2 sets the used-in-fix flag, so the panel must
        // show 2 and not 6.
        for (i in 1..6) b.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 40f, 45f, 90f, true, true, i <= 2, false, 0f, false, 0f)
        shadowOf(gps()).simulateGnssStatus(b.build())
        s.t.await("panel refresh") { s.t.pump(); stands.findViewById<TextView>(R.id.textPointCount).text.toString().takeIf { it == "2" } }
    }

    /** L5: in auto mode a fix at night on the stands screen gives the night theme, a fix by day the day theme */
    @Test
    fun autoThemeFollowsGpsFixes() {
        // The features page would open over the grid, so it is turned off to keep the stands
        // screen in front while the fixes arrive.
        s.dispatch.getSettings().put("showFeatures", false) // no features page over the grid
        s.loginToStands()
        val prefs = TaxiApplication.instance.prefs
        prefs.setThemeMode("auto")
        // Each pair is a fix time and the theme it must give: the same point is fed once on each
        // side of sunset, and each fix switches the theme.
        for ((at, day) in listOf("2026-06-21T22:00:00Z" to false, "2026-06-21T09:00:00Z" to true)) {
            shadowOf(gps()).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 55.75; longitude = 37.62; accuracy = 5f; time = Instant.parse(at).toEpochMilli()
            })
            s.t.pump()
            assertEquals(day, prefs.isDayTheme())
        }
    }

    private fun gps() = s.session.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** Strict mode: free orders only when checked in (and GPS on); otherwise a notice and no list */
    @Test
    fun strictFreeOrdersNeedCheckIn() {
        s.loginToStands()
        TaxiApplication.instance.prefs.setShowFreeOrderStrict(true)
        val m = menu("Вокзал")
        // Strict mode is on and the crew is not yet checked in, so the handler shows an alert
        // instead of opening the free-order list.
        m.onClickBtnFreeOrder(s.click(m))
        assertEquals("Для просмотра свободных заказов водитель должен быть отмечен на стоянке и должен быть включен GPS",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        s.t.pump()
        assertFalse(s.t.opened.any { it is frmFreeOrderList })
        // The refused menu is closed first, so checkIn's wait for a new menu cannot return this
        // one.
        m.finish()
        checkIn("Вокзал", 1)
        val again = menu("Вокзал")
        again.onClickBtnFreeOrder(s.click(again))
        val list = s.awaitNew(frmFreeOrderList::class.java)
        // The list opened from a checked-in stand carries that stand's index; the non-strict grid
        // cell below passes -1 for all stands.
        assertEquals(1, list.intent.getIntExtra("stoyanidx", 0))
    }

    /** Not strict: the free-orders cell of the grid opens the list of all free orders */
    @Test
    fun freeOrdersCellOpensList() {
        s.loginToStands()
        // Non-strict is the default, so no pref is set in this test.
        assertFalse(s.session.prefs.isShowFreeOrderStrict())
        s.tapStand("Свободные Центр")
        assertEquals(-1, s.awaitNew(frmFreeOrderList::class.java).intent.getIntExtra("stoyanidx", 0))
    }

    /** The finish district is set and cleared; the menu offers what the stand's state allows */
    @Test
    fun finishDistrictOnAndOff() {
        s.loginToStands()
        val m = menu("Мост")
        assertTrue(m.findViewById<Button>(R.id.btnCheckFinish).isEnabled)
        // The finish-district flag lives on the stand record, so the await polls the session's
        // records until the server's answer has updated them.
        m.onClickBtnCheckFinish(s.click(m))
        s.t.await("finish set") { s.session.getStoyanRecords().first { it.name == "Мост" }.takeIf { it.isFinishRayon } }
        val off = menu("Мост")
        // Once the flag is set, the same button offers to remove it.
        assertEquals("Убрать район окончания", off.findViewById<TextView>(R.id.btnCheckFinish).text.toString())
        off.onClickBtnCheckFinish(s.click(off))
        s.t.await("finish cleared") { s.session.getStoyanRecords().first { it.name == "Мост" }.takeIf { !it.isFinishRayon } }
    }

    /** The crew list of a stand comes as a message: the callsigns, or none */
    @Test
    fun crewListAsMessage() {
        s.loginToStands()
        // The crew checks in on Рынок first, so that stand lists callsign 101 in a message screen.
        checkIn("Рынок", 2)
        val m = menu("Рынок")
        m.onClickBtnEkips(s.click(m))
        val msg = s.awaitNew(frmMessage::class.java)
        assertEquals("Рынок", msg.findViewById<TextView>(R.id.tv_head).text.toString())
        assertEquals("101", msg.findViewById<TextView>(R.id.tv_message).text.toString())
        val empty = menu("Мост")
        empty.onClickBtnEkips(s.click(empty))
        // A stand without crews shows no message screen. It leaves a session notification titled
        // with the stand's name instead.
        s.t.await("no crews") { s.session.notifications.firstOrNull { it.title == "Мост" && it.text == "Нет экипажей" } }
    }
}
