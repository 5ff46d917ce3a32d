/*
 * Holds one tariff's pricing parameters and stores it as a JSON string in a MapDataWrapper. The
 * key is a fixed prefix plus a caller-given suffix, so a read with the same suffix gets back what
 * a write saved.
 */
package rhen.taxiandroid.protocol

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.module.kotlin.KotlinModule

/**
 * Unknown JSON properties are ignored on reading, and through the Kotlin module a costWaiting
 * missing from the JSON takes its default of zero.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class Tarificator(
        val idx: Int,
        val name: String?,
        val costkm: java.math.BigDecimal,
        val costidle: java.math.BigDecimal,
        val costposad: java.math.BigDecimal,
        val mincost: java.math.BigDecimal,
        val ratio: java.math.BigDecimal,
        val minSpeed: java.math.BigDecimal,
        val maxFreeStandTime: Int,
        val taxCaption: String?,
        val estimKoeff: java.math.BigDecimal,
        val costChangeRoute: java.math.BigDecimal,
        val timeMoveCost: java.math.BigDecimal,
        val timeFreeWaiting: Int,
        val costWaiting: java.math.BigDecimal = java.math.BigDecimal.ZERO
) : java.io.Serializable {
    companion object {
        private val TARIFICATOR_DATA = "TARIFICATOR_DATA";

        /**
         * Parses the string stored under TARIFICATOR_DATA_<suffix>; any exception while reading or
         * mapping is swallowed without logging and null is returned, so callers must handle a null
         * tariff.
         */
        fun readUniversalInternal(in_: MapDataWrapper, suffix: String): Tarificator? {
            try {
                val mapper = com.fasterxml.jackson.databind.ObjectMapper();

                mapper.registerModule(KotlinModule())

                return mapper.readValue(in_.getString(TARIFICATOR_DATA + "_" + suffix, ""), Tarificator::class.java)
            } catch (e: Exception) {
                return null
            }
        }

        /**
         * A null tariff writes nothing, so any value already stored under the key stays;
         * serialization errors are printed and not rethrown.
         */
        fun writeUniversalInternal(out_: MapDataWrapper, suffix: String, tarificator: Tarificator?) {
            if (tarificator != null)
                try {
                    val mapper = com.fasterxml.jackson.databind.ObjectMapper()

                    mapper.registerModule(KotlinModule())

                    out_.putString(TARIFICATOR_DATA + "_" + suffix, mapper.writeValueAsString(tarificator))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
        }
    }

}
