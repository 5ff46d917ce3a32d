/*
 * Vehicle number element checked against two plate layouts after trimming.
 */
package rhen.taxiandroid.register.spec

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * Vehicle registration number in upper case: A123BC77 (letter, 3 digits, 2 letters, region) or the
 * taxi form AB12377 (2 letters, 3 digits, region); Cyrillic or look-alike Latin letters, spaces
 * between the parts allowed.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class InputVehicleNum(
        override val id: String,
        val required: Boolean = false
) : FormElementSpecification() {

    override fun valid(data: Any?): Boolean = check(required, data) {
        // Twelve Cyrillic letters followed by their Latin look-alikes; lower-case letters never
        // match.
        val l = "[АВЕКМНОРСТУХABEKMHOPCTYX]"
        // "A123BC77" matches the first layout and "AB 123 777" the second; "A123B77" matches
        // neither.
        it.matches(Regex("$l ?\\d{3} ?$l{2} ?\\d{2,3}")) || it.matches(Regex("$l{2} ?\\d{3} ?\\d{2,3}"))
    }
}
