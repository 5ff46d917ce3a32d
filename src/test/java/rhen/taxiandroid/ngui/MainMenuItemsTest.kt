/*
 * Opens the main menu from the stands grid after a login and checks where each item leads:
 * screens, a web page, a toast, confirmed actions, settings dialogs, a region change and exit.
 * openMenu presses the grid's menu button and waits for a new frmMainMenu, so items are clicked on
 * a freshly opened menu. Items that need confirmation are answered through confirm before their
 * effect is awaited. tearDown stops the support after each test.
 */
package rhen.taxiandroid.ngui

import android.webkit.WebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import res.R
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.protocol.PacketClientStateChangedRequest
import rhen.taxiandroid.protocol.PacketLoginRequest

/** Issue 5 T3: what each main-menu item leads to */
@RunWith(RobolectricTestRunner::class)
class MainMenuItemsTest {
    private val s = StandsTestSupport()

    @After
    fun tearDown() = s.stop()

    /**
     * Each call opens a new menu. Items that open a screen finish the menu they came from, so one
     * menu cannot serve two of them.
     */
    private fun openMenu(): frmMainMenu {
        s.stands.onClickBtnMenu(s.stands.findViewById(R.id.stoyanGrid))
        return s.awaitNew(frmMainMenu::class.java)
    }

    private fun click(menu: frmMainMenu, title: String) = MainMenuTestSupport.button(menu, title).performClick()

    @Test
    fun screenItemsOpenTheirScreens() {
        s.loginToStands()
        // For each screen item, a fresh menu is opened, the item must open its screen, and the old
        // menu must finish. The title doubles as the assertion message.
        for ((title, screen) in listOf("Сообщение диспетчеру" to frmMessageList::class.java,
            "Предварит. заказы" to frmReservationOrderList::class.java, "История" to frmHistory::class.java)) {
            val menu = openMenu()
            click(menu, title)
            s.awaitNew(screen)
            assertTrue(title, menu.isFinishing)
        }
        click(openMenu(), "Пополнить баланс")
        val balance = s.awaitNew(frmNews::class.java)
        // The balance item opens the news screen on the payment page of the server's web cabinet.
        assertEquals("http://127.0.0.1:8089/autocabinet/payment_welcome", shadowOf(balance.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        // no navigation app on the device: the map item says so
        click(openMenu(), "Карта")
        assertEquals("Не установлено ни одной программы карт или навигации", ShadowToast.getTextOfLatestToast())
        // The taximeter asks for confirmation before frmGPSMeter opens.
        val taximeter = openMenu()
        click(taximeter, "Таксометр")
        s.confirm(taximeter)
        s.awaitNew(frmGPSMeter::class.java)
    }

    /** The alarm from the menu sends message -2 and sounds the siren, as from the stands grid */
    @Test
    fun alarmFromMenu() {
        s.loginToStands()
        s.sirenFile()
        val menu = openMenu()
        click(menu, "Тревога")
        s.confirm(menu)
        s.t.await("alarm message") { s.dispatch.driverMessages.firstOrNull { it.to == -2 && it.callsign == 101 } }
        assertNotNull(s.siren())
    }

    /** The car flags go to the server and are kept only then; the sound flag stays on the device */
    @Test
    fun flagsForTheCar() {
        s.loginToStands()
        val menu = openMenu()
        click(menu, menu.getString(R.string.menu_meet_order_for_auto))
        // The local pref is asserted only after the server's crew record has turned true.
        MainMenuTestSupport.pickRadio(menu.getString(R.string.rb_on_2))
        s.t.await("meet-order flag") { s.dispatch.crew(101).path("meetOrderForAuto").takeIf { it.asBoolean() } }
        assertTrue(TaxiApplication.instance.prefs.isMeetOrderForAuto())
        click(menu, menu.getString(R.string.menu_predvar_order_for_auto))
        MainMenuTestSupport.pickRadio(menu.getString(R.string.rb_on_2))
        s.t.await("pre-order flag") { s.dispatch.crew(101).path("predvarOrderForAuto").takeIf { it.asBoolean() } }
        assertTrue(TaxiApplication.instance.prefs.isPredvarOrderForAuto())
        // The sound flag is flipped from its current value, so the test holds either way. It
        // changes at once, with no wait on the server.
        val sound = TaxiApplication.instance.prefs.getSoundFreeOrder()
        click(menu, menu.getString(R.string.menu_free_order_sound))
        MainMenuTestSupport.pickRadio(menu.getString(if (sound) R.string.rb_off else R.string.rb_on))
        assertEquals(!sound, TaxiApplication.instance.prefs.getSoundFreeOrder())
    }

    /** Another region is kept and the session reconnects */
    @Test
    fun regionChoiceReconnects() {
        s.loginToStands()
        val menu = openMenu()
        click(menu, "Регион: Центр")
        MainMenuTestSupport.pickRadio("Заречье")
        // The chosen region is kept as district 2 and the menu closes. A second
        // PacketLoginRequest, with 101 online again, shows the reconnect.
        assertEquals(2, TaxiApplication.instance.prefs.getDefaultDistrict().idx)
        assertTrue(menu.isFinishing)
        s.t.await("logged in again") { s.t.pump(); s.dispatch.getReceived(PacketLoginRequest::class.java).size.takeIf { it == 2 && s.dispatch.isOnline(101) } }
    }

    /** The photo inspection item is there only when the state asks for photos, and opens the inspection */
    @Test
    fun photoInspectionItem() {
        s.loginToStands()
        // The menu is finished after its titles are read, so the next openMenu waits for a new
        // one.
        assertFalse(MainMenuTestSupport.titles(openMenu().also { it.finish() }).contains("Фотоосмотр"))
        // Setting photoOsmotr to 3 on the crew and pushing a state makes the client state report 3
        // photos, and then the item appears.
        s.dispatch.crew(101).put("photoOsmotr", 3)
        s.dispatch.pushState(101, PacketClientStateChangedRequest.CLIENT_STATE_OK, "", 0)
        s.t.await("photo count") { s.session.clientState.getPhotoOsmotrCount().takeIf { it == 3 } }
        val menu = openMenu()
        click(menu, "Фотоосмотр")
        s.confirm(menu)
        s.awaitNew(frmPhotoOsmotr::class.java)
    }

    /** Exit, confirmed, stops the session and the server sees the crew go */
    @Test
    fun exitStopsTheSession() {
        s.loginToStands()
        val menu = openMenu()
        click(menu, "Выход")
        s.confirm(menu)
        // Session.current() becomes null once the session stops, and after that the server must
        // see 101 offline.
        s.t.await("session stopped") { s.t.pump(); (Session.current() == null).takeIf { it } }
        s.t.await("offline") { (!s.dispatch.isOnline(101)).takeIf { it } }
        assertNull(Session.current())
    }
}
