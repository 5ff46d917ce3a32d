/*
 * Its conditions and GPS grid feed toFixedTaxometerTariff, and it also holds a string-keyed
 * BigDecimal table.
 */
package rhen.taxiandroid.protocol.tariff

import java.math.BigDecimal
import rhen.taxiandroid.protocol.GpsTariffGrid
import rhen.taxiandroid.protocol.TariffCond

data class TariffFixedPart(
    val tariffcondList: List<TariffCond>,
    val gpsTariffGrid: GpsTariffGrid,
    val rayonTariffGrid: Map<String, BigDecimal>
)
