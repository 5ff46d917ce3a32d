/*
 * Holds one tariff condition and moves it through a MapDataWrapper as a Jackson JSON string. The
 * string is stored under a fixed prefix joined by an underscore to the caller's suffix j. Writing
 * and then reading with the same j round-trips the object, and unknown JSON properties are
 * ignored.
 */
package rhen.taxiandroid.protocol

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import java.io.Serializable

@JsonIgnoreProperties(ignoreUnknown = true)
data class TariffCond(
    val idx: Int,
    val tarificator: Tarificator,
    val priority: Int,
    val fromkm: Double,
    val fromtime: Double,
    val maprayon: MapRayon?,
    val timelimits: TimeLimits?,
    val groupCost: Int,
    val routeNum: Int
) : Serializable {

    companion object {
        private const val TARIFFCOND_DATA = "TARIFFCOND_DATA"

        fun readUniversalInternal(in_: MapDataWrapper, j: String): TariffCond? {
            var ret: TariffCond? = null
            try {
                val objectMapper = ObjectMapper()
                objectMapper.registerModule(KotlinModule())
                // A missing key yields an empty string, which Jackson rejects as having no
                // content. That failure, like any other, is printed and leaves null.
                ret =
                        objectMapper.readValue(in_.getString("$TARIFFCOND_DATA" + "_" + j, ""), TariffCond::class.java)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            return ret
        }

        fun writeUniversalInternal(out_: MapDataWrapper, j: String, tc: TariffCond?) {
            // A null condition writes nothing, so a later read of that key returns null.
            if (tc == null) return
            try {
                val objectMapper = ObjectMapper()
                objectMapper.registerModule(KotlinModule())
                val ret = objectMapper.writeValueAsString(tc)
                out_.putString("$TARIFFCOND_DATA" + "_" + j, ret)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

        }
    }


}
