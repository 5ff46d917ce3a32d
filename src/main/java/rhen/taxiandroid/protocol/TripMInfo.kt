/*
 * Holds one trip segment whose counters are vars, so they can be changed in place. It stores the
 * segment as JSON under "TRIPMINFO_DATA_" + j in a map packet, through Jackson with the Kotlin
 * module. TripMInfoList wraps all segments as one value.
 */
package rhen.taxiandroid.protocol

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import java.io.Serializable
import java.math.BigDecimal
import java.util.Date

/**
 * One segment of a trip, priced by one tarificator: distances in km, periods in ms.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class TripMInfo(
    val orderId: Int,
    var cost: BigDecimal,
    var dist: Double,
    var distKoef: Double,
    var idlePeriodMS: Long,
    var timeTrip: Long,
    val tarificator: Tarificator,
    val startTime: Date,
    var endTime: Date,
    var freeStand: Long,
    val idTariffCond: Int,
    val groupcost: Int,
    var routenum: Int,
    var timemove: Long,
    var waitPeriodMS: Long
) : Serializable {
    /**
     * These two sit outside the constructor, so equals, hashCode, copy and toString leave them
     * out. Jackson can still set them through their setters after construction.
     */
    var allDist: Double = 0.0
    var allDistKoef: Double = 0.0

    /**
     * The segments of a trip as one JSON value.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    data class TripMInfoList(val list: List<TripMInfo>?) : Serializable

    companion object {
        private const val TRIPMINFO_DATA = "TRIPMINFO_DATA"

        /**
         * Any exception from the lookup or the parse prints its stack trace and yields null.
         */
        fun readUniversalInternal(in_: MapDataWrapper, j: String): TripMInfo? = try {
            val mapper = ObjectMapper()
            mapper.registerModule(KotlinModule())
            mapper.readValue(in_.getString(TRIPMINFO_DATA + "_" + j, ""), TripMInfo::class.java)
        } catch (ex: Exception) {
            ex.printStackTrace()
            null
        }

        /**
         * A null segment writes nothing. A failed serialisation is printed and also leaves the key
         * absent.
         */
        fun writeUniversalInternal(out_: MapDataWrapper, j: String, t: TripMInfo?) {
            if (t == null) return
            try {
                val mapper = ObjectMapper()
                mapper.registerModule(KotlinModule())
                out_.putString(TRIPMINFO_DATA + "_" + j, mapper.writeValueAsString(t))
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }
}
