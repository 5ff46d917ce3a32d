/*
 * Free-text element: any non-blank value passes, and a blank or null value passes only when the
 * element is not required.
 */
package rhen.taxiandroid.register.spec

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/** Free text */
@JsonIgnoreProperties(ignoreUnknown = true)
data class Input(
        override val id: String,
        val name: String = "",
        val hint: String? = null,
        val required: Boolean = false
) : FormElementSpecification() {

    override fun valid(data: Any?): Boolean = check(required, data) { true }
}
