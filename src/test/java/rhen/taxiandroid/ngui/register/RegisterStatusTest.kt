/*
 * Checks how a saved registration's status reaches the screens and how a correction request is
 * answered. A complete registration is saved through AppSettings, and the HttpStandIn server marks
 * it as needing correction with remarks. The info screen opened from the welcome screen must show
 * the status and the joined remarks. Its submit button then leads through three step screens,
 * where the surname is changed. The resubmitted data and the new status are read back, and
 * reopening after the server switches to success shows the final status. Screen reads go through
 * RegisterTestSupport and wait with await until the value appears.
 */
package rhen.taxiandroid.ngui.register

import android.util.Base64
import android.view.View
import app.label.TextInputView
import app.settings.AppSettings
import com.fasterxml.jackson.databind.ObjectMapper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import res.R
import rhen.taxiandroid.ngui.register.RegisterTestSupport.await
import rhen.taxiandroid.ngui.register.RegisterTestSupport.edit
import rhen.taxiandroid.ngui.register.RegisterTestSupport.field
import rhen.taxiandroid.ngui.register.RegisterTestSupport.next
import rhen.taxiandroid.ngui.register.RegisterTestSupport.nextStarted
import rhen.taxiandroid.ngui.register.RegisterTestSupport.nextStep
import rhen.taxiandroid.ngui.register.RegisterTestSupport.openRegistrationFromWelcome
import rhen.taxiandroid.ngui.register.RegisterTestSupport.start
import rhen.taxiandroid.ngui.register.RegisterTestSupport.text
import stubs.server.HttpStandIn

/** E1: a saved registration's status from the stand-in, a correction request and the resubmit */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RegisterStatusTest {
    /**
     * Started when the class is built, and JUnit builds one instance per test method, so every
     * test gets a fresh holder and its own copy of the server data.
     */
    private val server = RegisterTestSupport.startStandIn()

    @After
    fun tearDown() = server.stop()

    /**
     * The status view starts empty, so an empty text is turned into null, which keeps await from
     * taking the blank view as the status.
     */
    private fun status(info: frmRegisterInfo) = await("status") { info.text(R.id.tvInfoStatusName).takeIf { it != "" } }

    @Test
    fun correctionRequestShowsErrorsAndResubmits() {
        val id = "e1status0123456789abcdefghijkl"
        val photo = Base64.encodeToString(RegisterTestSupport.jpeg(640, 480), Base64.DEFAULT)
        AppSettings(RuntimeEnvironment.getApplication()).saveRegisterData(RegisterTestSupport.savedRegistration(id, photo))
        // The linked map keeps insertion order, which is the order of the joined error text. The
        // remark under the empty key belongs to no field, so it appears only in that joined text,
        // while the surname remark also shows beside its field.
        server.setStatus(id, HttpStandIn.NEEDS_CORRECTION, linkedMapOf("surname" to "Фамилия не совпадает с паспортом", "" to "Нечитаемое фото"))
        val info = openRegistrationFromWelcome()
        assertEquals("Статус: частично отклонена", status(info))
        assertEquals("Фамилия не совпадает с паспортом, Нечитаемое фото", info.text(R.id.tvError))
        assertTrue(info.text(R.id.tvRegisterDate).startsWith("Зарегистрирована:"))
        assertEquals(View.VISIBLE, info.findViewById<View>(R.id.btnSubmit).visibility)

        // resubmit: the saved data comes back on the steps, the error stands beside its field
        RegisterTestSupport.awaitDescription()
        info.findViewById<View>(R.id.btnSubmit).performClick()
        val step1 = nextStep(info)
        val surname = step1.field<TextInputView>("surname")
        assertEquals("Фамилия не совпадает с паспортом", surname.text(R.id.tvRemark))
        surname.edit(R.id.etText, "Петрова")
        step1.next()
        val step2 = nextStep(step1).apply { next() }
        val step3 = nextStep(step2).apply { next() }
        // Leaving the third step starts a new info screen, and that screen shows the status after
        // the resubmission.
        val pending = start(frmRegisterInfo::class.java, nextStarted(step3, frmRegisterInfo::class.java))

        // The submitted JSON holds an "elements" array of objects with "id" and "data". If no
        // element has the id "surname", first throws and the test fails.
        val sent = ObjectMapper().readTree(server.getSubmitted(id))["elements"]
        assertEquals("Петрова", sent.first { it["id"].asText() == "surname" }["data"].asText())
        assertEquals("Статус: на рассмотрении", status(pending))

        server.setStatus(id, HttpStandIn.SUCCESS, null)
        assertEquals("Статус: успешно", status(openRegistrationFromWelcome()))
    }
}
