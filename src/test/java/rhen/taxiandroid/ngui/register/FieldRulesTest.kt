package rhen.taxiandroid.ngui.register

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import rhen.taxiandroid.register.result.RegisterInterfaceDescription
import rhen.taxiandroid.register.spec.Check
import rhen.taxiandroid.register.spec.CheckAgree
import rhen.taxiandroid.register.spec.Input
import rhen.taxiandroid.register.spec.InputEmail
import rhen.taxiandroid.register.spec.InputNumber
import rhen.taxiandroid.register.spec.InputPassport
import rhen.taxiandroid.register.spec.InputPhoneNumber
import rhen.taxiandroid.register.spec.InputVehicleNum
import rhen.taxiandroid.register.spec.InputVehicleVin
import rhen.taxiandroid.register.spec.LoadImage
import rhen.taxiandroid.register.spec.Select
import rhen.taxiandroid.register.spec.SelectValue
import java.io.File

/** The valid() rules of the form element kinds, which the field widgets and the resubmit check use */
class FieldRulesTest {

    @Test
    fun requiredTextNeedsMoreThanBlanks() {
        assertFalse(Input("a", required = true).valid("  "))
        assertFalse(Input("a", required = true).valid(null))
        assertTrue(Input("a").valid(""))
    }

    @Test
    fun emailNeedsNameDomainAndZone() {
        assertTrue(InputEmail("e").valid("ivanov@example.com"))
        assertFalse(InputEmail("e").valid("ivanov@example"))
        assertFalse(InputEmail("e").valid("iva nov@example.com"))
        assertFalse(InputEmail("e").valid("ivanov@@example.com"))
    }

    @Test
    fun numberScaleLimitsTheFraction() {
        assertTrue(InputNumber("n").valid("2019"))
        assertFalse(InputNumber("n").valid("7,5"))
        assertTrue(InputNumber("n", scale = 1).valid("7,5"))
        assertTrue(InputNumber("n", scale = 1).valid("7.5"))
        assertFalse(InputNumber("n", scale = 1).valid("7,55"))
        assertFalse(InputNumber("n", scale = 1).valid("7,"))
    }

    @Test
    fun phoneIsWhatTheDashingWidgetTypes() {
        assertTrue(InputPhoneNumber("p").valid("900-123-4567"))
        assertFalse(InputPhoneNumber("p").valid("900-123-456"))
        assertFalse(InputPhoneNumber("p").valid("900-123-45678"))
    }

    @Test
    fun vehicleNumberTakesBothPlateFormsInEitherAlphabet() {
        assertTrue(InputVehicleNum("v").valid("А123ВС77"))
        assertTrue(InputVehicleNum("v").valid("A123BC777"))
        assertTrue(InputVehicleNum("v").valid("АВ 123 77"))
        assertFalse(InputVehicleNum("v").valid("Б123ВС77"))
        assertFalse(InputVehicleNum("v").valid("А123ВС7"))
    }

    @Test
    fun vinHas17SignsWithoutIOQ() {
        assertTrue(InputVehicleVin("v").valid("XTA21099043456789"))
        assertFalse(InputVehicleVin("v").valid("XTA2109904345678"))
        assertFalse(InputVehicleVin("v").valid("XTA2109904345678O"))
    }

    @Test
    fun passportKeepsLeadingZerosOfItsStoredNumbers() {
        // the widget stores series and number as numbers: "0512" is kept as 512
        assertTrue(InputPassport("p").valid("{\"series\":512,\"number\":45678}"))
        assertFalse(InputPassport("p").valid("{\"series\":12345,\"number\":345678}"))
        assertFalse(InputPassport("p", required = true).valid(""))
        assertFalse(InputPassport("p").validSeries("512"))
        assertFalse(InputPassport("p").validNumber("34567a"))
    }

    @Test
    fun selectNeedsAnIdOfItsList() {
        val select = Select("s", listValue = listOf(SelectValue("1", "Lada"), SelectValue("2", "Kia")))
        assertTrue(select.valid("2"))
        assertFalse(select.valid("3"))
        assertFalse(select.valid(null))
    }

    @Test
    fun consentMustBeGivenAPlainCheckNeverFails() {
        assertTrue(CheckAgree("a").valid(true))
        assertFalse(CheckAgree("a").valid(false))
        assertFalse(CheckAgree("a").valid(null))
        assertTrue(Check("c").valid(null))
    }

    @Test
    fun requiredPhotoNeedsItsData() {
        assertFalse(LoadImage("l", required = true).valid(null))
        assertTrue(LoadImage("l").valid(null))
    }

    @Test
    fun resubmitCheckNamesTheFieldsThatFail() {
        val form = ObjectMapper().registerKotlinModule().readValue(
                File("stubs/server/data/register/interfacedescr.json"), RegisterInterfaceDescription::class.java)
        val saved = RegisterTestSupport.savedRegistration("r", "AAAA")
        assertEquals(emptyList<Any>(), form.checkValid(saved))
        saved.elements.removeIf { it.id == "agree" }
        saved.elements.first { it.id == "phone" }.data = "9001234567"
        assertEquals(listOf("phone", "agree"), form.checkValid(saved).map { it.id })
    }
}
