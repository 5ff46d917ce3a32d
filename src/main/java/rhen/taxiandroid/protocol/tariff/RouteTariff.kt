/*
 * Pairs a meter tariff with a string-keyed table of BigDecimal amounts.
 */
package rhen.taxiandroid.protocol.tariff

import java.math.BigDecimal

data class RouteTariff(val taxTariff: TaxometrTariff, val rayonTariffGrid: Map<String, BigDecimal>)
