/*
 * Robolectric tests of the first screen of a new install: the launcher activity is found from the
 * manifest, and the first-run login form checks the callsign and password before it saves
 * anything. Each test launches its own activity, and the credential test reads the saved login
 * back through TaxiApplication.instance.prefs.
 */
package rhen.taxiandroid.ngui

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import app.resources.ViewIds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WelcomeTest {

    /**
     * Takes the launcher activity from the package manager instead of naming frmWelcome, so the
     * manifest's launcher entry is tested too; setup() runs it to resumed and visible.
     */
    private fun launch(): Activity {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    @Test
    fun startShowsFirstRunForm() {
        val activity = launch()
        assertTrue(RuntimeEnvironment.getApplication() is TaxiApplication)
        assertTrue(activity is frmWelcome)
        assertTrue(activity.findViewById<TextView>(ViewIds.tv_version).text.startsWith("Версия "))
        assertEquals(View.VISIBLE, activity.findViewById<View>(ViewIds.layout_login).visibility)
        assertTrue(activity.findViewById<EditText>(ViewIds.et_pozivnoy).isShown)
    }

    @Test
    fun firstRunCredentials() {
        val activity = launch()
        val prefs = TaxiApplication.instance.prefs
        val connect = { (activity as frmWelcome).onBtnLogin(null) }
        val error = { id: Int -> activity.findViewById<TextView>(id).text.toString() }

        // On an empty form the callsign error is shown.
        connect()
        assertEquals("Необходимо указать позывной", error(ViewIds.tv_pozivnoy_error))

        activity.findViewById<EditText>(ViewIds.et_pozivnoy).setText("101")
        // Choosing the password option makes the password field required.
        activity.findViewById<RadioButton>(ViewIds.rb_password).isChecked = true
        connect()
        assertEquals("Необходимо указать пароль", error(ViewIds.tv_password_error))
        activity.findViewById<EditText>(ViewIds.et_password).setText("12345")
        connect()
        // Five characters are rejected and nothing is stored yet; six, below, is accepted.
        assertEquals("Пароль должен состоять минимум из 6 символов", error(ViewIds.tv_password_error))
        assertNull(prefs.getLoginCredentials())

        activity.findViewById<EditText>(ViewIds.et_password).setText("123456")
        connect()
        // Only the fully valid form saves credentials, here callsign 101 with the typed password.
        val saved = prefs.getLoginCredentials()
        assertNotNull(saved)
        assertEquals(101, saved!!.id())
        assertEquals("123456", saved.password())
    }
}
