/*
 * Choice element with no required flag; a choice is always needed.
 */
package rhen.taxiandroid.register.spec

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/** Choice from listValue; the widget always asks for one, so the stored id must be in the list */
@JsonIgnoreProperties(ignoreUnknown = true)
data class Select(
        override val id: String,
        val name: String = "",
        val hint: String? = null,
        val listValue: List<SelectValue> = ArrayList()
) : FormElementSpecification() {

    /**
     * Compared by equality, so data must be a String equal to a non-empty item id; null, "" or an
     * id missing from listValue fails, as does everything when the list is empty.
     */
    override fun valid(data: Any?): Boolean = listValue.any { it.id != "" && it.id == data }
}
