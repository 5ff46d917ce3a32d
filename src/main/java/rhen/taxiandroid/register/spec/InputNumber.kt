/*
 * Number element whose accepted pattern depends on scale.
 */
package rhen.taxiandroid.register.spec

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/** Number; scale is the count of digits allowed after the separator, 0 for a whole number */
@JsonIgnoreProperties(ignoreUnknown = true)
data class InputNumber(
        override val id: String,
        val name: String = "",
        val hint: String? = null,
        val scale: Int = 0,
        val required: Boolean = false
) : FormElementSpecification() {

    override fun valid(data: Any?): Boolean = check(required, data) {
        // With scale 2, "-3", "3,5" and "3.25" pass, while "3.255" and ".5" fail; with scale 0
        // only an optional minus and digits pass.
        it.matches(Regex(if (scale == 0) "-?\\d+" else "-?\\d+([.,]\\d{1,$scale})?"))
    }
}
