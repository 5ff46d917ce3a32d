/*
 * Stores each route leg as a JSON string under "ROUTEPART_DATA_" + j in a map packet. Jackson with
 * the Kotlin module lets the constructor defaults fill absent fields. RoutePartDataList wraps all
 * legs as one value.
 */
package rhen.taxiandroid.protocol

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import java.io.Serializable
import java.math.BigDecimal

/**
 * One leg of the route between two trip points, priced by a zone matrix line. A leg with no
 * matching line keeps idx and both zone ids at -1 and costs nothing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class RoutePartGpsData(
    val firstTP: TripGpsPoint,
    val secondTP: TripGpsPoint,
    val idx: Int = -1,
    val idPolygonFrom: Int = -1,
    val idPolygonTo: Int = -1,
    val cost: BigDecimal = BigDecimal.ZERO
) : Serializable {

    companion object {
        private const val ROUTEPART_DATA = "ROUTEPART_DATA"

        /**
         * Any exception from the lookup or the parse prints its stack trace and returns null
         * instead of throwing, so callers must handle a missing leg.
         */
        fun readUniversalInternal(in_: MapDataWrapper, j: String): RoutePartGpsData? = try {
            // A new mapper is built on each call, and nothing is kept between calls.
            val mapper = ObjectMapper()
            mapper.registerModule(KotlinModule())
            mapper.readValue(in_.getString(ROUTEPART_DATA + "_" + j, ""), RoutePartGpsData::class.java)
        } catch (ex: Exception) {
            ex.printStackTrace()
            null
        }

        /**
         * A null leg writes no key. A failed serialisation also leaves the key unwritten, and the
         * error is only printed, not thrown.
         */
        fun writeUniversalInternal(out_: MapDataWrapper, j: String, r: RoutePartGpsData?) {
            if (r == null) return
            try {
                val mapper = ObjectMapper()
                mapper.registerModule(KotlinModule())
                out_.putString(ROUTEPART_DATA + "_" + j, mapper.writeValueAsString(r))
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }
}

/**
 * The route legs of a trip as one JSON value.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class RoutePartDataList(val list: List<RoutePartGpsData>) : Serializable
