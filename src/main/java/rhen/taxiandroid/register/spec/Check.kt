package rhen.taxiandroid.register.spec

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/** Optional checkbox; either state is valid */
@JsonIgnoreProperties(ignoreUnknown = true)
data class Check(
        override val id: String,
        val text: String = ""
) : FormElementSpecification()
