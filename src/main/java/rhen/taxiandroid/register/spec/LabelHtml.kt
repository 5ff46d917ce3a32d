package rhen.taxiandroid.register.spec

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/** HTML text; links in it can be tapped */
@JsonIgnoreProperties(ignoreUnknown = true)
data class LabelHtml(
        override val id: String = "",
        val text: String = ""
) : FormElementSpecification()
