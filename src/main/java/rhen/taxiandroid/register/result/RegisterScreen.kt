/*
 * One screen of the form, holding its field specs in order.
 */
package rhen.taxiandroid.register.result

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import rhen.taxiandroid.register.spec.FormElementSpecification

@JsonIgnoreProperties(ignoreUnknown = true)
data class RegisterScreen(
        val views: List<FormElementSpecification>
)
