/*
 * Logs in as callsign 102, whose login leads to frmAuth, and picks a vehicle, a driver and a PIN
 * there. It then checks that the dispatch side recorded the crew and that the districts, tariffs,
 * server URL and currency sent afterwards are stored in the app's preferences.
 */
package rhen.taxiandroid.comm

import android.widget.EditText
import android.widget.Spinner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import res.R
import rhen.taxiandroid.ngui.TaxiApplication
import rhen.taxiandroid.ngui.frmAuth
import rhen.taxiandroid.ngui.frmStoyanList

/** L2: the server asks for a crew: frmAuth with vehicle, driver and PIN; then the server settings apply */
@RunWith(RobolectricTestRunner::class)
class CrewChoiceTest {
    private val t = DispatchTestSupport()

    @After
    fun tearDown() = t.stop()

    @Test
    fun crewChoiceThenServerSettings() {
        t.login(102, "222222")
        val auth = t.awaitScreen(frmAuth::class.java)
        // The asserts below expect spinner position 2 to resolve to vehicle 12 here and to driver
        // 22 below.
        auth.findViewById<Spinner>(R.id.spnVehicle).setSelection(2)
        auth.findViewById<Spinner>(R.id.spnDriver).setSelection(2)
        auth.findViewById<EditText>(R.id.edtPinCode).setText("1111")
        auth.onbtnClickOk(auth.findViewById(R.id.spnVehicle))
        // Waiting for the stands list makes sure the crew was accepted before the dispatch record
        // and the preferences are read.
        t.awaitScreen(frmStoyanList::class.java)
        assertEquals(12, t.dispatch.crew(102).get("vehicle").asInt())
        assertEquals(22, t.dispatch.crew(102).get("driver").asInt())
        val prefs = TaxiApplication.instance.prefs
        assertEquals(listOf("Центр", "Заречье"), prefs.getDistricts().map { it.name })
        assertEquals(2, prefs.getTariffList().size)
        assertEquals("http://127.0.0.1:8089", prefs.getServerUrl())
        assertEquals("RUB", prefs.getCurrencyCode())
    }
}
