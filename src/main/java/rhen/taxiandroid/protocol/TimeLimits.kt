/*
 * Holds a list of time intervals and stores it as JSON in a MapDataWrapper under TIMELIMITS_DATA_
 * plus a suffix. It also answers whether a date falls in any interval, with each check done by
 * TimeLimitsInt.
 */
package rhen.taxiandroid.protocol

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.module.kotlin.KotlinModule

@JsonIgnoreProperties(ignoreUnknown = true)
data class TimeLimits(val timeIntList: List<TimeLimitsInt>) : java.io.Serializable {
    companion object {
        private val TIMELIMITS_DATA = "TIMELIMITS_DATA"

        /**
         * Unlike the Tarificator reader, a failure here prints its stack trace before null is
         * returned.
         */
        fun readUniversalInternal(in_: MapDataWrapper, suffix: String): TimeLimits? {
            try {
                val mapper = com.fasterxml.jackson.databind.ObjectMapper();

                mapper.registerModule(KotlinModule())

                return mapper.readValue(in_.getString(TIMELIMITS_DATA + "_" + suffix, ""), TimeLimits::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }
        }

        /**
         * Null input writes nothing and leaves the stored value untouched.
         */
        fun writeUniversalInternal(out_: MapDataWrapper, suffix: String, timeLimits: TimeLimits?) {
            if (timeLimits != null)
                try {
                    val mapper = com.fasterxml.jackson.databind.ObjectMapper()

                    mapper.registerModule(KotlinModule())

                    out_.putString(TIMELIMITS_DATA + "_" + suffix, mapper.writeValueAsString(timeLimits))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
        }
    }

    /**
     * Checks every interval without stopping early and returns true if at least one contains d,
     * false for an empty list; e.g. intervals 8–10 and 12–14 with d at 13 give true.
     */
    fun getIsBetween(d: java.util.Date): Boolean {
        var ret = false
        for (i in 0 until timeIntList.size)
            if (timeIntList[i].getIsBetween(d)) ret = true
        return ret
    }


}
