/*
 * Passport element. The stored text is JSON, which valid() parses into PasportData and then checks
 * field by field. validSeries and validNumber also work on raw text by themselves.
 */
package rhen.taxiandroid.register.spec

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import rhen.taxiandroid.register.result.PasportData

/**
 * Passport series (4 digits) and number (6 digits). The stored value is the JSON of PasportData,
 * or "" when nothing was entered.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class InputPassport(
        override val id: String,
        val required: Boolean = false
) : FormElementSpecification() {

    fun validSeries(series: String): Boolean = series.matches(Regex("\\d{4}"))

    fun validNumber(number: String): Boolean = number.matches(Regex("\\d{6}"))

    override fun valid(data: Any?): Boolean = check(required, data) {
        try {
            // A new ObjectMapper with the Kotlin module is built on each call, so the data class
            // can be read through its constructor.
            val pasportData = ObjectMapper().registerKotlinModule().readValue(it, PasportData::class.java)
            // Each field's text is left-padded with zeros first: a series that prints as "123"
            // becomes "0123" and passes, while a five-digit series stays five digits and fails.
            validSeries(pasportData.series.toString().padStart(4, '0')) &&
                    validNumber(pasportData.number.toString().padStart(6, '0'))
        } catch (e: Exception) {
            // Any parse error, such as text that is not JSON, makes the value invalid instead of
            // throwing out of valid().
            false
        }
    }
}
