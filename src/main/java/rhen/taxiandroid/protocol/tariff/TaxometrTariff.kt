/*
 * Holds the whole taximeter tariff as one Jackson-mapped value and moves it through a map packet
 * as a JSON string under "TAXOMETRTARIFF_DATA_" + j. With the Kotlin module, taxometrSounds
 * defaults to null when the JSON lacks it. Unknown JSON fields are ignored, so tariffs with extra
 * fields or no sounds still parse.
 */
package rhen.taxiandroid.protocol.tariff

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import rhen.taxiandroid.protocol.GpsTariffGrid
import rhen.taxiandroid.protocol.MapDataWrapper
import rhen.taxiandroid.protocol.TariffCond
import rhen.taxiandroid.protocol.TaxometrSounds
import java.io.Serializable
import java.math.BigDecimal

/**
 * The taximeter tariff: its conditions (each with a tarificator), the zone grid, the rounding
 * steps of the base and the final cost, the start sum, and the sounds of the announcement.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class TaxometrTariff(
    val idx: Int,
    val name: String,
    val tariffcondList: List<TariffCond>,
    val gpsTariffGrid: GpsTariffGrid,
    val baseRound: BigDecimal,
    val finishRound: BigDecimal,
    val startSum: BigDecimal,
    val notCalcWithOutGps: Boolean,
    val taxometrSounds: TaxometrSounds? = null
) : Serializable {

    companion object {
        private const val TAXOMETRTARIFF_DATA = "TAXOMETRTARIFF_DATA"

        /**
         * Reads JSON stored under "TAXOMETRTARIFF_DATA_" + j; a missing or bad value gives null.
         */
        fun readUniversalInternal(in_: MapDataWrapper, j: String): TaxometrTariff? = try {
            val mapper = ObjectMapper()
            mapper.registerModule(KotlinModule())
            // Unlike the route-leg and segment readers, this one drops a failure silently, without
            // printing a stack trace.
            mapper.readValue(in_.getString(TAXOMETRTARIFF_DATA + "_" + j, ""), TaxometrTariff::class.java)
        } catch (ex: Exception) {
            null
        }

        /**
         * A null tariff writes nothing.
         */
        fun writeUniversalInternal(out_: MapDataWrapper, j: String, t: TaxometrTariff?) {
            if (t == null) return
            try {
                val mapper = ObjectMapper()
                mapper.registerModule(KotlinModule())
                // A serialisation failure is only printed and leaves the key unwritten, so a later
                // read of that j gives null.
                out_.putString(TAXOMETRTARIFF_DATA + "_" + j, mapper.writeValueAsString(t))
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }
}
