/*
 * Phone element accepting only the dashed format the widget types.
 */
package rhen.taxiandroid.register.spec

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/** Phone number of ten digits as the widget types it: DDD-DDD-DDDD */
@JsonIgnoreProperties(ignoreUnknown = true)
data class InputPhoneNumber(
        override val id: String,
        val required: Boolean = false
) : FormElementSpecification() {

    /**
     * "912-345-6789" passes, while "9123456789" or "+7 912-345-6789" fail.
     */
    override fun valid(data: Any?): Boolean =
            check(required, data) { it.matches(Regex("\\d{3}-\\d{3}-\\d{4}")) }
}
