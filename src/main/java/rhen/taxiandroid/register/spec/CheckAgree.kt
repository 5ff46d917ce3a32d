/*
 * Consent checkbox element: valid() passes only the Boolean true, so null, false or the string
 * "true" all fail.
 */
package rhen.taxiandroid.register.spec

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/** Consent checkbox; it must be checked */
@JsonIgnoreProperties(ignoreUnknown = true)
data class CheckAgree(
        override val id: String,
        val text: String = ""
) : FormElementSpecification() {

    override fun valid(data: Any?): Boolean = data == true
}
