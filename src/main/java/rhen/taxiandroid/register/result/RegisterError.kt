/*
 * Error message tied to a field id, which may be null.
 */
package rhen.taxiandroid.register.result

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.io.Serializable

@JsonIgnoreProperties(ignoreUnknown = true)
data class RegisterError(
        val id: String?,
        val msg: String
): Serializable
