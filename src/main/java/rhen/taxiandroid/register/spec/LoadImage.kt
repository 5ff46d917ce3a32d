/*
 * Photo element. Only presence is checked: any non-blank stored text passes, blank text fails only
 * when required, and the image itself is never inspected.
 */
package rhen.taxiandroid.register.spec

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/** Photo, stored as base64 JPEG; url is an optional sample image shown beside it */
@JsonIgnoreProperties(ignoreUnknown = true)
data class LoadImage(
        override val id: String,
        val head: String = "",
        val url: String? = null,
        val required: Boolean = false
) : FormElementSpecification() {

    override fun valid(data: Any?): Boolean = check(required, data) { true }
}
