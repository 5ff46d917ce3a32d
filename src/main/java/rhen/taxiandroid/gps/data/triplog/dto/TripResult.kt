package rhen.taxiandroid.gps.data.triplog.dto

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import java.io.Serializable
import java.math.BigDecimal

import rhen.taxiandroid.gps.data.triplog.CalcTripMInfo

/**
 * Результат расчёта параметров поездки.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class TripResult(
    val distAllTrip: Double,
    val allDistAllTrip: Double,
    val idlePeriodAllTrip: Long,
    val timeBadSignal: Long,
    val allStandFreeSum: Long,
    val costAllTrip: BigDecimal,
    val timeMovePeriod: Long,
    val tripMList: List<CalcTripMInfo>,
    val summByGpsTariffGrid: BigDecimal = BigDecimal.ZERO,
    val waitPeriodAllTrip: Long,
) : Serializable
