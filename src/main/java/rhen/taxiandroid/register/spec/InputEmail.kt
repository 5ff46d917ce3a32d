/*
 * E-mail element, matched by one pattern after trimming.
 */
package rhen.taxiandroid.register.spec

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/** E-mail address: name@domain.zone */
@JsonIgnoreProperties(ignoreUnknown = true)
data class InputEmail(
        override val id: String,
        val required: Boolean = false
) : FormElementSpecification() {

    override fun valid(data: Any?): Boolean =
            check(required, data) { it.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) }
}
