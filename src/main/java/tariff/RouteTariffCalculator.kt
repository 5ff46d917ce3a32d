/*
 * Splits a GPS route into segments between consecutive points and prices each segment from a zonal
 * tariff matrix. For each segment, findRoutePart collects the grid polygons containing the start
 * and end points and picks the matching matrix line with the highest priority. buildRouteParts
 * returns the per-segment results, while calculateTotalCost walks the same segments and adds up
 * their costs. Whether a segment comes first decides which cost column of the matrix line is used.
 */
package tariff

import java.math.BigDecimal
import rhen.taxiandroid.protocol.GpsTariffGrid
import rhen.taxiandroid.protocol.Polygon
import rhen.taxiandroid.protocol.RoutePartGpsData
import rhen.taxiandroid.protocol.TariffingMatrixLine
import rhen.taxiandroid.protocol.TripGpsPoint
import rhen.taxiandroid.protocol.TripGpsPointList

object RouteTariffCalculator {
    /**
     * A point lying in several overlapping polygons yields all of them, so every from/to
     * combination is tried.
     */
    private fun polygonsContaining(grid: GpsTariffGrid, point: TripGpsPoint): List<Polygon> =
        grid.polygonList.filter { polygon -> polygon.getIsInner(point.lon, point.lat) }

    private fun findRoutePart(
        grid: GpsTariffGrid,
        firstTP: TripGpsPoint,
        isPaidArrival: Boolean,
        secondTP: TripGpsPoint
    ): RoutePartGpsData {

        var sourcePolygon: Int
        var destPolygon: Int
        var optimalTariffingMatrxLine: TariffingMatrixLine? = null

        val fromPolygons = polygonsContaining(grid, firstTP)
        for (fromPolygon in fromPolygons) {
            sourcePolygon = fromPolygon.idx
            val toPolygons = polygonsContaining(grid, secondTP)
            for (toPolygon in toPolygons) {
                destPolygon = toPolygon.idx
                for (m in grid.tariffingMatrix) {
                    if (m.idPolygonFrom == sourcePolygon &&
                        m.idPolygonTo == destPolygon
                    ) {
                        // The strict comparison keeps the first line found among equal priorities,
                        // so ties go to the earliest source polygon, then destination polygon,
                        // then matrix order.
                        if (optimalTariffingMatrxLine == null || optimalTariffingMatrxLine.priority < m.priority) {
                            optimalTariffingMatrxLine = m
                        }
                    }
                }
            }
        }
        //если определен зональный тариф
        var rpt = RoutePartGpsData(
            firstTP,
            secondTP)
        // When no matrix line links any polygon pair, the segment is built from its two points
        // alone.
        optimalTariffingMatrxLine?.let { m ->
            val rateTypeVal = if (isPaidArrival) m.costAdd else m.costOfArrival
            //обновить данные по части пути
            rpt = RoutePartGpsData(
                firstTP,
                secondTP,
                m.idx,
                m.idPolygonFrom,
                m.idPolygonTo,
                rateTypeVal)
        }
        return rpt
    }

    @JvmStatic
    fun buildRouteParts(
        grid: GpsTariffGrid,
        route: TripGpsPointList
    ): List<RoutePartGpsData> {
        val parts = mutableListOf<RoutePartGpsData>()
        run {
            var i = 0
            // With fewer than two points n is zero or negative, so the loop is skipped and the
            // list is empty.
            val n = route.pointList.size - 1
            while (i < n) {
                // The first segment uses the arrival cost, every later one the additional cost.
                val isPaidArrival = i != 0
                val a = route.pointList[i]
                val b = route.pointList[i + 1]
                parts += findRoutePart(
                    grid = grid,
                    firstTP = a,
                    isPaidArrival = isPaidArrival,
                    secondTP = b
                )
                i++
            }
        }
        return parts
    }

    @JvmStatic
    fun calculateTotalCost(
        grid: GpsTariffGrid,
        route: TripGpsPointList
    ): BigDecimal {
        var total = BigDecimal.ZERO
        var i = 0
        // Four points give three segments: index 0 is priced by costOfArrival, indexes 1 and 2 by
        // costAdd, and the three costs are added.
        val n = route.pointList.size - 1
        while (i < n) {
            val isPaidArrival = i != 0
            val a = route.pointList[i]
            val b = route.pointList[i + 1]
            val rp = findRoutePart(
                grid = grid,
                firstTP = a,
                isPaidArrival = isPaidArrival,
                secondTP = b
            )
            total = total.add(rp.cost)
            i++
        }
        return total
    }
}
