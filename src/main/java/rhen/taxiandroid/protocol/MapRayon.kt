/*
 * Holds a district as a polygon of longitude/latitude points and keeps it as JSON text in a
 * MapDataWrapper under a key ending in a caller-given id. getIsInner decides whether a coordinate
 * lies inside by counting edge crossings.
 */
package rhen.taxiandroid.protocol

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import java.io.Serializable

@JsonIgnoreProperties(ignoreUnknown = true)
data class MapRayon(val pointList: List<MapRayonPoint>) : Serializable {
    companion object {
        private const val MAPRAYON_DATA = "MAPRAYON_DATA"

        /**
         * Reads the key MAPRAYON_DATA_<j>; any exception while parsing is printed and turned into
         * null.
         */
        fun readUniversalInternal(in_: MapDataWrapper, j: String): MapRayon? = try {
            val mapper = ObjectMapper()
            mapper.registerModule(KotlinModule())
            mapper.readValue(in_.getString(MAPRAYON_DATA + "_" + j, ""), MapRayon::class.java)
        } catch (ex: Exception) {
            ex.printStackTrace()
            null
        }

        fun writeUniversalInternal(out_: MapDataWrapper, j: String, mr: MapRayon?) {
            // A null district leaves the map untouched.
            if (mr == null) return
            try {
                val mapper = ObjectMapper()
                mapper.registerModule(KotlinModule())
                out_.putString(MAPRAYON_DATA + "_" + j, mapper.writeValueAsString(mr))
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    // Ray casting: counts edge crossings, the sign of the cross product
    // tells on which side of the edge the point lies
    private fun isPointInside(polygon: List<MapRayonPoint>, pbase: MapRayonPoint): Boolean {
        // Fewer than two vertices enclose no area, so the result is false.
        if (polygon.size <= 1) return false
        var intersections = 0
        var isUp: Boolean
        // Starting prev at the last vertex closes the ring, so the final edge runs from the last
        // vertex to the first.
        var prev = polygon.size - 1
        var connUp = polygon[prev].latitude < pbase.latitude
        for (i in polygon.indices) {
            isUp = polygon[i].latitude < pbase.latitude
            val dx0 = polygon[prev].longitude - pbase.longitude
            val dy0 = polygon[prev].latitude - pbase.latitude
            val dx1 = polygon[i].longitude - pbase.longitude
            // q is the cross product of (previous vertex minus point) with the edge vector.
            // Example: square (0,0),(2,0),(2,2),(0,2) with point (1,1) counts only edge
            // (0,2)-(0,0), where q = 2, and the odd total means inside; point (3,1) also counts
            // edge (2,0)-(2,2), where q = -2, and the total of 2 means outside.
            val q = (polygon[i].latitude - pbase.latitude - dy0) * dx0 - dy0 * (dx1 - dx0)
            if (isUp && !connUp && q > 0) {
                intersections++
            }
            if (!isUp && connUp && q < 0) {
                intersections++
            }
            connUp = isUp
            prev = i
        }
        return (intersections and 1) != 0
    }

    fun getIsInner(longitude: Double, latitude: Double) = isPointInside(pointList, MapRayonPoint(longitude, latitude))
}
