/*
 * A longitude/latitude pair that Jackson can read, ignoring unknown fields, and that prints as
 * [longitude, latitude].
 */
package rhen.taxiandroid.protocol

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.io.Serializable

@JsonIgnoreProperties(ignoreUnknown = true)
data class MapRayonPoint(val longitude: Double, val latitude: Double) : Serializable {
    override fun toString(): String = "[$longitude, $latitude]"
}
