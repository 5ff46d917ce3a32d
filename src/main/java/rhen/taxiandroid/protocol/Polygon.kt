/*
 * Holds one tariff zone as an index and its outline. It tests a point, longitude first, by
 * building a new MapRayon over the outline on every call.
 */
package rhen.taxiandroid.protocol

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.io.Serializable

/**
 * A zone of the GPS tariff grid; the matrix lines name zones by idx.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class Polygon(val idx: Int, val pointList: List<MapRayonPoint>) : Serializable {

    fun getIsInner(longitude: Double, latitude: Double) = MapRayon(pointList).getIsInner(longitude, latitude)
}
