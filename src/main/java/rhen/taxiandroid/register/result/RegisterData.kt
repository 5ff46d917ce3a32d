/*
 * Request id plus the mutable list of entered values, looked up by field id.
 */
package rhen.taxiandroid.register.result

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
data class RegisterData(
        val requestId: String,
        val elements: ArrayList<ElementData>
)
