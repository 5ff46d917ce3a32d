/*
 * Holds an order's tariff as a dynamic part and a fixed part, and builds a TaxometrTariff for the
 * meter from either part. Both conversions copy the index, name, rounding values, GPS flag and
 * sounds. They differ only in which part supplies the condition list and GPS grid. The caller
 * supplies the starting sum.
 */
package rhen.taxiandroid.protocol.tariff

import java.math.BigDecimal
import rhen.taxiandroid.protocol.TaxometrSounds

data class OrderTariff(
    val idx: Int,
    val name: String,
    val baseRound: BigDecimal,
    val finishRound: BigDecimal,
    val dynamicPart: TariffDynamicPart,
    val fixedPart: TariffFixedPart,
    val notCalcWithOutGps: Boolean,
    val noEstimCost: Boolean,
    val sounds: TaxometrSounds,
) {
    /**
     * True only when the dynamic part has an empty tariffing matrix and an empty condition list.
     */
    fun onlyFixed(): Boolean {
        return dynamicPart.gpsTariffGrid.tariffingMatrix.isEmpty()
                && dynamicPart.tariffcondList.isEmpty()
    }

    fun toDynamicTaxometrTariff(startSum: BigDecimal): TaxometrTariff {
        return TaxometrTariff(
            idx = this.idx,
            name = this.name,
            tariffcondList = this.dynamicPart.tariffcondList,
            gpsTariffGrid = this.dynamicPart.gpsTariffGrid,
            baseRound = this.baseRound,
            finishRound = this.finishRound,
            startSum = startSum,
            notCalcWithOutGps = this.notCalcWithOutGps,
            taxometrSounds = sounds,
        )
    }

    /**
     * Mirrors the dynamic conversion, except that the conditions and GPS grid come from fixedPart.
     */
    fun toFixedTaxometerTariff(startSum: BigDecimal): TaxometrTariff {
        return TaxometrTariff(
            idx = this.idx,
            name = this.name,
            tariffcondList = this.fixedPart.tariffcondList,
            gpsTariffGrid = this.fixedPart.gpsTariffGrid,
            baseRound = this.baseRound,
            finishRound = this.finishRound,
            startSum = startSum,
            notCalcWithOutGps = this.notCalcWithOutGps,
            taxometrSounds = sounds,
        )
    }
}
