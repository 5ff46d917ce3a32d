/*
 * Reaches frmChooseAddress through the accepted order's menu and checks how it hands addresses to
 * navigation apps registered on the shadow package manager. With one map app, a tapped address
 * opens it directly with a geo URI. With two, a chooser dialog lists both and can remember the
 * pick. The navigator button starts the app's launcher activity, and with no addresses and no app
 * the screen shows its empty view and a toast.
 */
package rhen.taxiandroid.ngui

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ListView
import android.widget.GridView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import res.R
import rhen.taxiandroid.comm.DispatchTestSupport

/** O4: the order's addresses from its menu, and a navigation app started on one of them */
@RunWith(RobolectricTestRunner::class)
class ChooseAddressTest {
    private val t = DispatchTestSupport()

    @After
    fun tearDown() = t.stop()

    /**
     * A long destination. The row shows it in full, and it becomes the label in the geo URI's
     * query.
     */
    private val far = "Площадь Победы, дом 1, корпус 2, подъезд 3, у главного входа"

    /**
     * Marks the order taken by 101, pushes state 6 with its number, then goes from the order
     * screen through its menu to the route item. Each step waits for its screen.
     */
    private fun route(orderIdx: Int): frmChooseAddress {
        t.loginToStands()
        t.dispatch.order(orderIdx).put("status", "taken").put("callsign", 101)
        val screen = t.next(frmOrderAccept::class.java) { t.dispatch.pushState(101, 6, "", orderIdx) }
        val menu = t.next(frmGpsMeterMenu::class.java) { tap(screen, "Меню") }
        return t.next(frmChooseAddress::class.java) { menuButton(menu, "Маршрут").performClick() }
    }

    /**
     * Registers an activity with an intent filter that has the default category added, which an
     * implicit intent needs to resolve to it.
     */
    private fun install(app: ComponentName, filter: IntentFilter) {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        pm.addActivityIfNotPresent(app)
        pm.addIntentFilterForActivity(app, filter.apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }

    /**
     * A map app that answers ACTION_VIEW for geo: URIs.
     */
    private fun installMaps() =
        install(ComponentName("org.example.maps", "org.example.maps.MapActivity"), IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("geo") })

    @Test
    fun chosenAddressOpensNavigationApp() {
        installMaps()
        // Two addresses joined by '^', each as text;lat;lon and a last field. The first becomes
        // the from row and the second the to row. Only the second, with 25 in its last field,
        // brings up the inexact-coordinates toast when tapped.
        t.dispatch.order(501).put("adrtolist", "ул. Ленина, 1;55.751;37.618;0^$far;55.744;37.655;25")
        val choose = route(501)

        val grid = choose.findViewById<GridView>(R.id.grid_addresses)
        val rows = (0 until grid.adapter.count).map { grid.adapter.getView(it, null, grid) as Button }
        assertEquals(listOf("Откуда: ул. Ленина, 1", "Куда: $far"), rows.map { it.text.toString() })

        rows[1].performClick()
        assertEquals("Внимание! Указанный адрес содержит не точные координаты", ShadowToast.getTextOfLatestToast())
        val nav = shadowOf(choose).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, nav.action)
        assertEquals("org.example.maps", nav.`package`)
        // Uri.decode undoes the percent-encoding of the Cyrillic label with its spaces. The point
        // appears both as the geo position and before the label in the query.
        assertEquals("geo:55.744,37.655?q=55.744,37.655($far)", Uri.decode(nav.data.toString()))
        assertTrue(choose.isFinishing)
    }

    /** Two apps: the driver picks one and has it remembered; a route goes to the navigator as its extras */
    @Test
    fun chooserRemembersNavigator() {
        installMaps()
        // A second app that answers its own route action instead of geo:, so the map app and this
        // one both match the request.
        install(ComponentName("ru.yandex.yandexnavi", "ru.yandex.yandexnavi.Navi"), IntentFilter("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP"))
        t.dispatch.order(501).put("adrtolist", "ул. Ленина, 1;55.751;37.618;0^Вокзал;55.744;37.655;0")
        val choose = route(501)
        val grid = choose.findViewById<GridView>(R.id.grid_addresses)
        // Row 1 is the destination, at 55.744, 37.655.
        grid.adapter.getView(1, null, grid).performClick()

        val chooser = ShadowDialog.getLatestDialog()
        val apps = chooser.findViewById<ListView>(R.id.app_list)
        assertEquals(2, apps.adapter.count)
        // Remember is ticked before position 1 is picked, and the asserts show that this is the
        // route-action app, whose package is then stored.
        chooser.findViewById<CheckBox>(R.id.remember_choice).isChecked = true
        apps.performItemClick(null, 1, 0)

        val nav = shadowOf(choose).nextStartedActivity
        assertEquals("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP", nav.action)
        // This app gets the destination as double extras rather than as a URI.
        assertEquals(55.744, nav.getDoubleExtra("lat_to", 0.0), 1e-9)
        assertEquals(37.655, nav.getDoubleExtra("lon_to", 0.0), 1e-9)
        assertEquals("ru.yandex.yandexnavi", TaxiApplication.instance.prefs.getMapAppPackageNameOrEmpty())
    }

    /** The navigator button opens the app itself, with no point */
    @Test
    fun navigatorButtonOpensAppWithoutPoint() {
        installMaps()
        // The same map activity also answers MAIN with LAUNCHER, so it can be started as an app
        // without a point.
        install(ComponentName("org.example.maps", "org.example.maps.MapActivity"),
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        // Order 502 is used with its dispatch data unchanged.
        val choose = route(502)
        tap(choose, "Навигатор")
        val nav = shadowOf(choose).nextStartedActivity
        assertEquals(Intent.ACTION_MAIN, nav.action)
        assertEquals("org.example.maps", nav.component!!.packageName)
        assertTrue(choose.isFinishing)
    }

    @Test
    fun noAddressesAndNoNavigationApp() {
        // Nothing is installed, and order 502's address list as loaded gives the empty view.
        val choose = route(502)
        assertEquals(View.VISIBLE, choose.findViewById<View>(R.id.ll_empty_list).visibility)
        tap(choose, "Навигатор")
        assertEquals("Не установлено ни одной программы карт или навигации", ShadowToast.getTextOfLatestToast())
        // The toast is all that happens: no activity is started.
        assertEquals(null, shadowOf(choose).nextStartedActivity)
    }
}
