/*
 * Defines the records a trip log keeps, one class per kind of event. Each carries its time and at
 * most the one piece of data that changed: a coordinate, a tariff, a result, a waiting flag or a
 * GPS point. All are Serializable data classes, so equality and copying follow their fields.
 */
package rhen.taxiandroid.gps.data.triplog.events

import java.io.Serializable
import java.math.BigDecimal
import rhen.taxiandroid.gps.data.triplog.dto.GpsCoord
import rhen.taxiandroid.gps.data.triplog.dto.TripResult
import rhen.taxiandroid.protocol.GPSPointRecord
import rhen.taxiandroid.protocol.tariff.TaxometrTariff

/**
 * События журнала поездки (строки "TRIPTRIPTRIP " + JSON). time - время события, мс.
 */
data class OnStart(
    val time: Long,
    val gpsCoord: GpsCoord?,
    val tariff: TaxometrTariff,
    val startSum: BigDecimal,
    val isWaiting: Boolean
) : Serializable

data class OnPause(val time: Long) : Serializable

data class OnResume(val time: Long) : Serializable

data class OnFinish(val time: Long) : Serializable

data class OnResult(val time: Long, val result: TripResult) : Serializable

data class OnSetTariff(val time: Long, val tariff: TaxometrTariff) : Serializable

data class OnGpsCoord(val time: Long, val gpsCoord: GpsCoord) : Serializable

/**
 * Carries only the new waiting flag, the same flag OnStart sets when the trip begins.
 */
data class OnWaitModeChange(val time: Long, val isWaiting: Boolean) : Serializable

data class OnAddGpsPoint(val time: Long, val point: GPSPointRecord) : Serializable
