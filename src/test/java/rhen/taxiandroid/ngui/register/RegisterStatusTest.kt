package rhen.taxiandroid.ngui.register

import android.util.Base64
import android.view.View
import android.widget.Button
import app.label.TextInputView
import app.settings.AppSettings
import com.fasterxml.jackson.databind.ObjectMapper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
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
import rhen.taxiandroid.ngui.register.RegisterTestSupport.start
import rhen.taxiandroid.ngui.register.RegisterTestSupport.text
import stubs.server.HttpStandIn

/** E1: a saved registration's status from the stand-in, a correction request and the resubmit */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RegisterStatusTest {
    private lateinit var server: HttpStandIn
    private val requestId = "e1status0123456789abcdefghijkl"

    @Before
    fun setUp() {
        server = RegisterTestSupport.startStandIn()
        RegisterTestSupport.resetHolder()
        val photo = Base64.encodeToString(RegisterTestSupport.jpeg(640, 480), Base64.DEFAULT)
        AppSettings(RuntimeEnvironment.getApplication()).saveRegisterData(RegisterTestSupport.savedRegistration(requestId, photo))
    }

    @After
    fun tearDown() = server.stop()

    private fun infoScreen(): frmRegisterInfo {
        val info = start(frmRegisterInfo::class.java, RegisterTestSupport.openRegistrationFromWelcome())
        await("status") { info.text(R.id.tvInfoStatusName).takeIf { it != "" } }
        await("form description") { server.requests.takeIf { it.contains("GET /register/getinterfacedescr") } }
        return info
    }

    @Test
    fun correctionRequestShowsErrorsAndResubmits() {
        server.setStatus(requestId, HttpStandIn.NEEDS_CORRECTION, linkedMapOf(
                "surname" to "Фамилия не совпадает с паспортом", "" to "Нечитаемое фото"))
        val info = infoScreen()
        assertEquals("Статус: частично отклонена", info.text(R.id.tvInfoStatusName))
        assertEquals("Фамилия не совпадает с паспортом, Нечитаемое фото", info.text(R.id.tvError))
        assertTrue(info.text(R.id.tvRegisterDate).startsWith("Зарегистрирована:"))
        assertEquals(View.VISIBLE, info.findViewById<View>(R.id.llError).visibility)
        assertEquals(View.VISIBLE, info.findViewById<View>(R.id.btnSubmit).visibility)

        // resubmit: the saved data comes back on the steps, the error stands beside its field
        info.findViewById<Button>(R.id.btnSubmit).performClick()
        val step1 = start(frmRegister::class.java, nextStarted(info, frmRegister::class.java))
        val surname = step1.field<TextInputView>("surname")
        assertEquals("Петров", surname.text(R.id.etText))
        assertEquals(View.VISIBLE, surname.findViewById<View>(R.id.tvRemark).visibility)
        assertEquals("Фамилия не совпадает с паспортом", surname.text(R.id.tvRemark))
        surname.edit(R.id.etText, "Петрова")
        step1.next()
        val step2 = start(frmRegister::class.java, nextStarted(step1, frmRegister::class.java))
        step2.next()
        val step3 = start(frmRegister::class.java, nextStarted(step2, frmRegister::class.java))
        step3.next()
        val pending = start(frmRegisterInfo::class.java, nextStarted(step3, frmRegisterInfo::class.java))

        val sent = ObjectMapper().readTree(server.getSubmitted(requestId))
        assertEquals("Петрова", sent["elements"].first { it["id"].asText() == "surname" }["data"].asText())
        await("pending") { pending.text(R.id.tvInfoStatusName).takeIf { it == "Статус: на рассмотрении" } }
        assertEquals(View.GONE, pending.findViewById<View>(R.id.btnSubmit).visibility)

        server.setStatus(requestId, HttpStandIn.SUCCESS, null)
        val done = infoScreen()
        assertEquals("Статус: успешно", done.text(R.id.tvInfoStatusName))
        assertEquals(View.GONE, done.findViewById<View>(R.id.llError).visibility)
    }
}
