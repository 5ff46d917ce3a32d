package rhen.taxiandroid.register.spec

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/** One item of a Select: id is stored, value is shown */
@JsonIgnoreProperties(ignoreUnknown = true)
data class SelectValue(
        val id: String,
        val value: String
)
