/*
 * Holds a finished trip's totals together with its segment list and route legs. All of them are
 * fixed at construction.
 */
package rhen.taxiandroid.protocol

import java.math.BigDecimal
import java.util.Date
import java.util.Vector

/**
 * A finished trip as it waits in the send queue: totals over its segments, distances in km,
 * periods in ms, the fixed (start sum) and the extra part of the cost and the zone-grid sum.
 */
class TripInfo(
    val cost: BigDecimal,
    val distance: Double,
    alldistance: Double,
    val idlePeriod: Long,
    val timeTrip: Long,
    val startTime: Date,
    val endTime: Date,
    val orderId: Int,
    val freeStand: Long,
    val tripMList: Vector<TripMInfo>,
    _cost_fix: BigDecimal,
    _cost_tax: BigDecimal,
    val tariffName: String,
    val tariffIdx: Int,
    val waitPeriod: Long,
    val timeMove: Long,
    _summgpstariffgrid: BigDecimal,
    val uuid: String,
    val routePartDataList: List<RoutePartGpsData>
) {
    /**
     * Four constructor parameters become properties under other spellings: alldistance becomes
     * allDistance, and _cost_fix, _cost_tax and _summgpstariffgrid lose their underscore. Callers
     * pass the first form and read the second.
     */
    val allDistance = alldistance
    val cost_fix = _cost_fix
    val cost_tax = _cost_tax
    val summgpstariffgrid = _summgpstariffgrid

    /**
     * Lists every property, including the whole segment list and all route legs, so the string
     * grows with the trip.
     */
    override fun toString(): String {
        return "TripInfo [orderId=$orderId, cost=$cost, distance=$distance, allDistance=$allDistance, " +
                "idlePeriod=$idlePeriod, timeTrip=$timeTrip, startTime=$startTime, endTime=$endTime, " +
                "freeStand=$freeStand, cost_fix=$cost_fix, cost_tax=$cost_tax, tariffName=$tariffName, " +
                "tariffIdx=$tariffIdx, waitPeriod=$waitPeriod, timeMove=$timeMove, " +
                "summgpstariffgrid=$summgpstariffgrid, uuid=$uuid, tripMList=$tripMList, routePartDataList=$routePartDataList]"
    }
}
