/*
 * VIN element checked by one character class and a fixed length.
 */
package rhen.taxiandroid.register.spec

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/** VIN: 17 upper-case letters and digits, without I, O and Q */
@JsonIgnoreProperties(ignoreUnknown = true)
data class InputVehicleVin(
        override val id: String,
        val required: Boolean = false
) : FormElementSpecification() {

    /**
     * Lower-case letters fail, and so does any length other than 17, e.g. a 16-character code.
     */
    override fun valid(data: Any?): Boolean =
            check(required, data) { it.matches(Regex("[A-HJ-NPR-Z0-9]{17}")) }
}
