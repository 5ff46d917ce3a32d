/*
 * Groups the conditions and GPS grid that toDynamicTaxometrTariff passes to the meter.
 */
package rhen.taxiandroid.protocol.tariff

import rhen.taxiandroid.protocol.GpsTariffGrid
import rhen.taxiandroid.protocol.TariffCond

data class TariffDynamicPart(val tariffcondList: List<TariffCond>, val gpsTariffGrid: GpsTariffGrid)
