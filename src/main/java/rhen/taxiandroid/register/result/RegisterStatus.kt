/*
 * Status of a registration: a numeric code, a date held as a long, and the errors attached to it.
 */
package rhen.taxiandroid.register.result

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.io.Serializable

@JsonIgnoreProperties(ignoreUnknown = true)
data class RegisterStatus(
        val code: Int, //1- регистрация на проверке, 2- требуется корректировка, 3- завершена, 4 получен полный отказ
        val date: Long,
        val errors: List<RegisterError>
): Serializable{
    /**
     * code is a plain Int, so values outside these four are kept as read.
     */
    companion object {
        const val STATUS_CODE_IN_PROCESS: Int = 1
        const val STATUS_CODE_NEED_CORRECTION: Int = 2
        const val STATUS_CODE_SUCCESS: Int = 3
        const val STATUS_CODE_REJECTED_FULL: Int = 4
    }
}
