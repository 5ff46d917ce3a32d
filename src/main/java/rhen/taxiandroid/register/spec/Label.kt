package rhen.taxiandroid.register.spec

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/** Plain text line; textSize is in sp, textColor a #RRGGBB colour */
@JsonIgnoreProperties(ignoreUnknown = true)
data class Label(
        override val id: String = "",
        val text: String = "",
        val bold: Boolean = false,
        val textColor: String = "#000000",
        val textSize: Float = 16f
) : FormElementSpecification()
