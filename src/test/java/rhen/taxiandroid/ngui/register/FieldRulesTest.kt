package rhen.taxiandroid.ngui.register

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import rhen.taxiandroid.register.result.RegisterInterfaceDescription
import rhen.taxiandroid.register.spec.CheckAgree
import rhen.taxiandroid.register.spec.Input
import rhen.taxiandroid.register.spec.InputEmail
import rhen.taxiandroid.register.spec.InputNumber
import rhen.taxiandroid.register.spec.InputPassport
import rhen.taxiandroid.register.spec.InputPhoneNumber
import rhen.taxiandroid.register.spec.InputVehicleNum
import rhen.taxiandroid.register.spec.InputVehicleVin
import rhen.taxiandroid.register.spec.Select
import rhen.taxiandroid.register.spec.SelectValue
import java.io.File

/** The valid() rules of the form element kinds, which the field widgets and the resubmit check use */
class FieldRulesTest {

    @Test
    fun textRules() {
        // A required text made only of spaces counts as empty.
        assertFalse(Input("a", required = true).valid("  "))
        assertTrue(InputEmail("e").valid("ivanov@example.com"))
        // ivanov@example fails, while the same address with a dotted domain passes.
        assertFalse(InputEmail("e").valid("ivanov@example"))
        // Without a scale a decimal fails; with scale 1, 7.5 passes and 7,55 fails.
        assertFalse(InputNumber("n").valid("7,5"))
        assertTrue(InputNumber("n", scale = 1).valid("7.5"))
        assertFalse(InputNumber("n", scale = 1).valid("7,55"))
        // Ten digits grouped 3-3-4 pass, and an eleventh digit fails.
        assertTrue(InputPhoneNumber("p").valid("900-123-4567"))
        assertFalse(InputPhoneNumber("p").valid("900-123-45678"))
    }

    @Test
    fun vehicleRules() {
        // Cyrillic letters pass in either plate layout, but Б is not among the allowed letters.
        assertTrue(InputVehicleNum("v").valid("А123ВС77"))
        assertTrue(InputVehicleNum("v").valid("АВ 123 777"))
        assertFalse(InputVehicleNum("v").valid("Б123ВС77"))
        assertTrue(InputVehicleVin("v").valid("XTA21099043456789"))
        // Seventeen characters, but a VIN bars the letter O, so the last character fails it.
        assertFalse(InputVehicleVin("v").valid("XTA2109904345678O"))
    }

    @Test
    fun passportAndChoiceRules() {
        // the widget stores series and number as numbers: "0512" is kept as 512
        assertTrue(InputPassport("p").valid("{\"series\":512,\"number\":45678}"))
        // Five digits are too many for the series; the number 345678 alone passes, as the
        // submitted form shows.
        assertFalse(InputPassport("p").valid("{\"series\":12345,\"number\":345678}"))
        val select = Select("s", listValue = listOf(SelectValue("1", "Lada"), SelectValue("2", "Kia")))
        assertTrue(select.valid("2"))
        // Only ids from listValue pass.
        assertFalse(select.valid("3"))
        // An agreement box with no value is invalid.
        assertFalse(CheckAgree("a").valid(null))
    }

    @Test
    fun resubmitCheckNamesTheFieldsThatFail() {
        val form = ObjectMapper().registerKotlinModule().readValue(
                File("stubs/server/data/register/interfacedescr.json"), RegisterInterfaceDescription::class.java)
        val saved = RegisterTestSupport.savedRegistration("r", "AAAA")
        // A complete saved registration yields no failing fields.
        assertEquals(emptyList<Any>(), form.checkValid(saved))
        saved.elements.removeIf { it.id == "agree" }
        saved.elements.first { it.id == "phone" }.data = "9001234567"
        // Failing fields come back in the form's order, and a missing element fails just like an
        // invalid one; bare digits fail where the phone rule wants 900-123-4567.
        assertEquals(listOf("phone", "agree"), form.checkValid(saved).map { it.id })
    }
}
