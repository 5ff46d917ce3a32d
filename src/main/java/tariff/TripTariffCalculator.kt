/*
 * Prices a taxi trip as a list of tariff segments driven by a GPS tracker.
 * recalculateActiveTarificator walks the tariff's conditions in order and takes the first match.
 * When that tarificator differs from the active one, switchTarificator and startTrip close the
 * last segment and append a new one. updateActiveTrip writes the tracker's totals into the last
 * segment, prices it with calcTripCost and then runs the condition search again. calculateCost
 * sums the segments per cost group, adds the route cost from the GPS points and applies the
 * tariff's rounding; a tariff must be set before any condition search runs.
 */
package tariff

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.ArrayList
import java.util.Date
import java.util.Vector
import rhen.taxiandroid.protocol.TariffCond
import rhen.taxiandroid.protocol.Tarificator
import rhen.taxiandroid.protocol.TripGpsPoint
import rhen.taxiandroid.protocol.TripGpsPointList
import rhen.taxiandroid.protocol.TripMInfo
import rhen.taxiandroid.protocol.tariff.TaxometrTariff

/**
 * The tracker supplies the clock (now), signal state, last point, route number and debug logging,
 * and is reset whenever a new segment starts.
 */
class TripTariffCalculator (private val gpsMeter : TripTracker){
companion object{
    /**
     * Lower bound for both rounding factors in calculateCost, so a zero or smaller rounding
     * setting still rounds to 0.01.
     */
    private val roundStep : BigDecimal = BigDecimal("0.01")
    /**
     * Returned by getActiveTarificatorOrDefault while no tarificator is active; its idx is -1 and
     * its costs are zero.
     */
    private val defaultTarificator : Tarificator = createDefaultTaricator()
    private fun createDefaultTaricator(): Tarificator {
        val bZero = BigDecimal.ZERO
        val bDefaul = BigDecimal.ONE
        return Tarificator(-1,"НЕ УКАЗАН",bZero,bZero,bZero,bZero,bDefaul,bZero,0,"",bDefaul,bZero,bZero,0,bZero)
    }
}


    /**
     * Decimal places kept on a segment cost by calcTripCost.
     */
    private val scale = 2

    /**
     * Segments of the current trip in start order; the last element is the active segment that
     * updateActiveTrip writes and fixEndTime closes.
     */
    private var tripMList : Vector<TripMInfo> =  Vector() // Список тарифов поездки

    /**
     * Tarificator of the last segment; it is null before the first condition search and after
     * reset or changeTariff, and null forces a full scan of the conditions.
     */
    private var activeTarificator : Tarificator?  = null

    /**
     * Monitor held by recalculateActiveTarificator; getLock exposes it so callers can hold it
     * across related calls.
     */
    private val lock = Any()

    /**
     * Tariff whose tariffcondList drives tarificator selection; calcTripCost and the condition
     * search dereference it with !!, so it has to be set first.
     */
    private var tariff: TaxometrTariff? = null

    //список точек поездки
    private val gpsPoints = TripGpsPointList(ArrayList())

    /**
     * Prices one segment from its own counters: idle and waiting milliseconds become hours, moving
     * time becomes minutes, and costkm is charged per unit of distKoef. For example, costidle 120
     * with 1,800,000 ms idle gives 60, and costkm 20 times distKoef 3.5 adds 70, giving 130.00
     * after HALF_UP to two places. With an empty condition list the result is zero.
     */
    private fun calcTripCost(tripMInfo : TripMInfo, addPos : Boolean ): BigDecimal {
        val r : BigDecimal
        if(tariff!!.tariffcondList.size<=0) return   BigDecimal.ZERO

        // The sum is built in double and only then turned into BigDecimal, so it is rounded to
        // scale once, at the end.
        r = BigDecimal(
                (tripMInfo.tarificator.costidle.toDouble()*(tripMInfo.idlePeriodMS.toDouble()/(60*60*1000)) +
                        tripMInfo.tarificator.costkm.toDouble() * tripMInfo.distKoef +
                        tripMInfo.tarificator.timeMoveCost.toDouble()*(tripMInfo.timemove.toDouble()/(60*1000)) +
                        tripMInfo.tarificator.costWaiting.toDouble()*(tripMInfo.waitPeriodMS.toDouble()/(60*60*1000)))
        ).setScale(scale, RoundingMode.HALF_UP)
        // The boarding charge costposad is added only on request; updateActiveTrip asks for it
        // only while the trip has a single segment.
        if(addPos) return r.add(tripMInfo.tarificator.costposad)
        return r
    }

    public fun setTariff(tariff: TaxometrTariff) {
        this.tariff = tariff
    }

    /**
     * Uses the given list as is, without copying it; a non-empty list makes its last segment's
     * tarificator active, while an empty list leaves activeTarificator unchanged.
     */
    public fun setTripMList(tripMList : Vector<TripMInfo>){
        this.tripMList = tripMList
        if(this.tripMList.size>0) this.activeTarificator = this.tripMList.elementAt(this.tripMList.size-1).tarificator
    }

    /**
     * Drops all segments and the active tarificator, then runs a condition search. With a tariff
     * set and nothing active, that search scans the conditions and always switches, which opens a
     * fresh first segment.
     */
    public fun reset() {
        this.tripMList = Vector()
        gpsMeter.log("tripMList.clear")
        this.tripMList.clear()
        this.activeTarificator = null
        recalculateActiveTarificator(false)
    }

    /**
     * Opens a new segment for tarificator t; it must be called after activeTarificator is set,
     * because the minimum speed is read from it.
     */
    public fun startTrip(t : Tarificator, idTariffCond: Int, groupCost : Int) {
        val endT = gpsMeter.now // Следующий тариф начинается в то время, когда кончается предыдущий
        // Closing the previous segment at the same instant keeps the segments contiguous in time.
        fixEndTime(endT)

        // The new segment starts with zero distance, time and cost; its start and end time both
        // equal endT until fixEndTime moves the end.
        this.tripMList.add(TripMInfo(gpsMeter.tripNumber, BigDecimal.ZERO, 0.0, 0.0, 0, 0, t, endT, endT, 0,idTariffCond  , groupCost,gpsMeter.routeNum, 0, 0))
        // Tracker counters restart here, so the values later passed to updateActiveTrip count only
        // the new segment.
        gpsMeter.reset()
        this.gpsMeter.updateMinSpeed(this.activeTarificator!!.minSpeed.toDouble())
    }

    /**
     * Picks the tarificator for the current moment and switches to it if needed; addPos forces a
     * new segment even when the tarificator stays the same.
     */
    public  fun recalculateActiveTarificator(addPos : Boolean) {
        synchronized(lock) {
            // Пытаемся найти подходящий тариф (если ещё не нашли)

            if (gpsMeter.debug) {
                gpsMeter.logRoute("calculateActiveTarificator")
                gpsMeter.logRoute("calculateActiveTarificator this.activeTarificator =" + this.activeTarificator)
                gpsMeter.logRoute("calculateActiveTarificator gpsMeter.IsPositionValid() =" + gpsMeter.hasGoodSignal() + ", gpsMeter.lastPoint=" + gpsMeter.lastPoint)
            }

            var needFind: Tarificator? = null
            var usedTariffCond : TariffCond? = null

            // Conditions are scanned only with a good signal and a last point, or when nothing is
            // active yet; otherwise the active tarificator is kept.
            if ((gpsMeter.hasGoodSignal() && gpsMeter.lastPoint != null) || (this.activeTarificator == null)) {

                var i: Int = 0
                if (gpsMeter.debug) {
                    gpsMeter.logRoute("calculateActiveTarificator TariffCond =" + tariff?.tariffcondList!!)
                }
                // First match wins: the loop stops as soon as needFind is set, so the order of
                // tariffcondList sets the priority.
                while (needFind == null && i < tariff!!.tariffcondList.size) {
                    val item = tariff!!.tariffcondList[i]
                    if (gpsMeter.debug) {
                        gpsMeter.logRoute("calculateActiveTarificator i =" + i)
                    }
                    // Each criterion uses a pair of flags: Have means the condition sets the
                    // criterion, Need means the current trip meets it. An unset criterion leaves
                    // both at 0.
                    var bHaveKm = 0
                    var bNeedKm = 0
                    if (item.fromkm > 0) {
                        bHaveKm = 1
                        // Distance and time thresholds can be met only once a tarificator is
                        // active, so at trip start a condition with fromkm or fromtime does not
                        // match. The comparison is strict: a total allDistKoef of 5.0 does not
                        // pass fromkm 5.
                        if (this.activeTarificator != null
                                &&
                                (this.getTotalAllDistKoef()) > item.fromkm
                        ) {
                            if (gpsMeter.debug) {
                                gpsMeter.logRoute("calculateActiveTarificator 1 ")
                            }
                            bNeedKm = 1
                        }
                    }

                    var bHaveTime = 0
                    var bNeedTime = 0

                    if (item.fromtime > 0) {
                        bHaveTime = 1
                        // Total trip time is converted from milliseconds to minutes before the
                        // strict comparison; for example, 600,000 ms gives 10.0, which does not
                        // exceed fromtime 10.
                        if (this.activeTarificator != null && (this.getTotalTimeTrip() / (60 * 1000).toDouble() > (item.fromtime))
                        ) {
                            if (gpsMeter.debug) {
                                gpsMeter.logRoute("calculateActiveTarificator 2 ")
                            }
                            bNeedTime = 1
                        }
                    }

                    var bHaveTimeLimits = 0
                    var bNeedTimeLimits = 0

                    // A time window counts only when it has at least one interval, and the current
                    // clock time must fall inside it.
                    if (item.timelimits != null) {
                        if (item.timelimits.timeIntList.size != 0) {
                            bHaveTimeLimits = 1
                            if (gpsMeter.debug) {
                                gpsMeter.logRoute("calculateActiveTarificator item.getTimelimits()= " + item.timelimits)
                            }
                            if (item.timelimits.getIsBetween(gpsMeter.now)) {
                                if (gpsMeter.debug) {
                                    gpsMeter.logRoute("calculateActiveTarificator 5 ")
                                }
                                bNeedTimeLimits = 1
                            }
                        }
                    }
                    //попали в район
                    var bHaveMapRayon = 0
                    var bNeedMapRayon = 0

                    if (item.maprayon != null) {
                        if (item.maprayon.pointList.size != 0) {
                            var _lastPoint = gpsMeter.lastPoint
                            // With no last point and nothing active yet, the tracker's last known
                            // location is used if its deviceTime is less than 30 seconds before
                            // now. If lastLocation is null, _lastPoint stays null either way.
                            if ((_lastPoint == null)&&(this.activeTarificator == null)) {
                                if(((gpsMeter.now.time)-(gpsMeter.lastLocation?.deviceTime?:0L) )<30*1000){
                                    _lastPoint = gpsMeter.lastLocation

                                    gpsMeter.logRoute("calculateActiveTarificator  selected lastPointSaved")
                                }
                            }
                            if (gpsMeter.debug) {
                                gpsMeter.logRoute("calculateActiveTarificator  _lastPoint=" + _lastPoint)
                            }
                            bHaveMapRayon = 1
                            // The region test needs a good signal as well as a point; without
                            // them, a condition that sets a region does not match.
                            if (gpsMeter.hasGoodSignal() && _lastPoint != null) {

                                if (gpsMeter.debug) {
                                    gpsMeter.logRoute("calculateActiveTarificator item.MapRayon()= " + item.maprayon)
                                }
                                // getIsInner takes longitude first, then latitude.
                                if (item.maprayon.getIsInner(_lastPoint.longitude, _lastPoint.latitude)) {
                                    if (gpsMeter.debug) {
                                        gpsMeter.logRoute("calculateActiveTarificator 6 ")
                                    }
                                    bNeedMapRayon = 1
                                }
                            }

                        }
                    }

                    // проверка наступлений поездок (не вида тарифа)
                    var bHaveRouteNum = 0
                    var bNeedRouteNum = 0

                    // A route-number condition matches when the tracker's routeNum is at least
                    // item.routeNum.
                    if (item.routeNum > 0) {
                        bHaveRouteNum = 1

                        if (gpsMeter.routeNum >= (item.routeNum)

                        ) {
                            if (gpsMeter.debug) {
                                gpsMeter.logRoute("calculateActiveTarificator 7 ")
                            }
                            bNeedRouteNum = 1
                        }
                    }

                    // A condition matches when every criterion it sets is met; a condition that
                    // sets none always matches.
                    if (bHaveKm == bNeedKm
                            &&
                            bHaveTime == bNeedTime

                            &&
                            bHaveTimeLimits == bNeedTimeLimits && bHaveMapRayon == bNeedMapRayon

                            && bHaveRouteNum == bNeedRouteNum

                    ) {
                        needFind = item.tarificator
                        usedTariffCond = item
                        if (gpsMeter.debug) {
                            gpsMeter.logRoute("calculateActiveTarificator choosed " + needFind)
                        }
                    }

                    i++
                }
            }

            else {
                gpsMeter.logRoute("calculateActiveTarificator no start ")
                // Keeping the active tarificator leaves usedTariffCond null, so the branch below
                // builds a condition from the active segment.
                needFind = this.activeTarificator
            }

            if (needFind != null) {
                // For a kept tarificator, a condition is built that carries the active segment's
                // idTariffCond and groupcost, so a segment forced by addPos stays in the same cost
                // group. With an empty list both values are 0.
                var p =
                        if(usedTariffCond!=null){
                            usedTariffCond
                        }
                        else
                        {
                            var parantId = 0
                            var groupCost = 0
                            if(this.tripMList.size>0){
                                val activeTripMInfo = this.getActiveTripMInfo()
                                parantId = activeTripMInfo.idTariffCond
                                groupCost = activeTripMInfo.groupcost
                            }
                            TariffCond(parantId,needFind,0,0.0,0.0,null,null, groupCost,0)
                        }

                switchTarificator(p, addPos);
            } else {
                // Nothing matched, so the code switches to a zero-cost tarificator with idx 0
                // named after the tariff. Because addPos is false here, the switch happens only if
                // the active idx is not 0.
                val p = TariffCond(0, Tarificator(0, tariff!!.name, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ONE, BigDecimal.ZERO, 0, "", BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0, BigDecimal.ZERO), 0, 0.0, 0.0, null, null, 0, 0)
                switchTarificator(p, false)
            } //else
            // Called at the end of every pass, whichever branch ran.
            gpsMeter.clearLastPoint()
        } //synchronize
    }

    /**
     * Switches when nothing is active, when the idx differs, or when addPos forces it; because the
     * comparison uses idx, two tarificators with the same idx count as one.
     */
    private fun switchTarificator(cond: TariffCond, addPos:Boolean) {
        val t = cond.tarificator
        if ((this.activeTarificator == null || t.idx != this.activeTarificator!!.idx)||addPos) {
            if(gpsMeter.debug)
            gpsMeter.logRoute("setActiveTarificator=" + t)
            // Must come before startTrip, which reads activeTarificator for the minimum speed.
            this.activeTarificator = t
            this.startTrip(t, cond.idx, cond.groupCost)
            this.gpsMeter.manualStop = true
        }
    }

    fun clearTripMList() {
        tripMList.clear()
    }

    /**
     * Sets the end time of the last segment; with no segments it does nothing.
     */
    fun fixEndTime(endT: Date) {
        if (tripMList.size > 0) {
            getActiveTripMInfo().endTime = endT
            if (gpsMeter.debug) gpsMeter.logRoute("fix activeTripMInfo=" + getActiveTripMInfo())
        }
    }

    public fun getActiveTarificatorOrDefault() :  Tarificator{ //возвращаем дефолт, если активный тариф не найден
        return this.activeTarificator ?: defaultTarificator
    }


    /**
     * Returns the last segment and throws on an empty list, so callers check the size first or
     * rely on a segment already existing.
     */
    protected fun getActiveTripMInfo(): TripMInfo {
        return tripMList.elementAt(tripMList.size - 1)
    }

    /**
     * This total and the ones below iterate a clone of the Vector, so a concurrent add or clear on
     * the shared list does not break the loop; the segment objects themselves are shared.
     */
    public fun getTotalAllDist(): Double {
        var sum = 0.0
        var cloneVector = tripMList.clone() as Vector<TripMInfo>
        for (info in cloneVector) {
            sum += info.allDist
        }
        return sum
    }

    public fun getTotalAllDistKoef(): Double {
        var sum = 0.0
        var cloneVector = tripMList.clone() as Vector<TripMInfo>
        for (item in cloneVector) {
            sum += item.allDistKoef
        }
        return sum
    }

    val totalDist: Double
        get() {
            var sum = 0.0
            val cloneVector = tripMList.clone() as Vector<TripMInfo>
            for (item in cloneVector) {
                sum += item.dist
            }
            return sum
        }

    /**
     * Sums the same dist field as totalDist.
     */
    public val totalDistSum:Double
        get(){
            var sum = 0.0
            val cloneVector = tripMList.clone() as Vector<TripMInfo>
            for (item in cloneVector) {
                sum += item.dist
            }
            return sum
        }
    public fun getTotalIdlePeriod(): Long {
        var sum:Long = 0
        var cloneVector = tripMList.clone() as Vector<TripMInfo>
        for (item in cloneVector) {
            sum += item.idlePeriodMS
        }
        return sum
    }

    public fun getTotalFreeStand(): Long {
        var sum:Long = 0
        var cloneVector = tripMList.clone() as Vector<TripMInfo>
        for (item in cloneVector) {
            sum += item.freeStand
        }
        return sum
    }
    public fun getTotalTimeTrip(): Long {
        var sum:Long = 0
        var cloneVector = tripMList.clone() as Vector<TripMInfo>
        for (item in cloneVector) {
            sum += item.timeTrip
        }
        return sum
    }

    /**
     * With bEstimation, returns the total including minimum costs, rounded by the finish factor.
     * Otherwise returns a figure rounded by the base factor, which is rounded down when two-step
     * rounding would exceed the direct finish rounding.
     */
    public fun calculateCost(bEstimation: Boolean): BigDecimal {
        val cloneVector = tripMList.clone() as Vector<TripMInfo>
        gpsMeter.log("calcallcost cloneList=$cloneVector")
        val finishCosts = CostAccumulator()
        // The base sum is read from the tracker's tariff; this.tariff is only checked for null.
        if (this.tariff != null) {
            finishCosts.setBaseCost(gpsMeter.tariff!!.startSum)
        }
        var addPos = true // остаётся true, пока все участки поездки короче 10 секунд
        var lastRouteNum = cloneVector.firstOrNull()?.routenum ?: 0

        for (i in 0 until cloneVector.size) {
            val item = cloneVector.elementAt(i)

            val cost = item.cost
            val timeTrip = item.timeTrip
            val tarif = item.tarificator
            val groupcost = item.groupcost
            val routeNum = item.routenum
            var minCostTariff = tarif.mincost
            // A segment shorter than 10 seconds contributes no minimum cost; a segment of at least
            // 10 seconds clears addPos.
            if(timeTrip < 10000 ){
                minCostTariff = BigDecimal.ZERO
            } else {
                addPos = false
            }
            var changeRouteCost = BigDecimal.ZERO
            // lastRouteNum starts at the first segment's routeNum, so only a pickup point (a new
            // route) is charged the route-change cost.
            if(lastRouteNum != routeNum){
                changeRouteCost  = tarif.costChangeRoute
                lastRouteNum = routeNum
            }

            // While the tracker is started, the segment cost is scaled by the tarificator's
            // estimKoeff; the route-change charge is added unscaled.
            var costXItem =
                  if(gpsMeter.started){
                      changeRouteCost.add(cost.multiply(tarif.estimKoeff))
                  }else{
                      changeRouteCost.add(cost)
                  }

            // Segments that share a groupcost merge into one item, so their costs add up and only
            // the largest minimum applies.
            finishCosts.addItem(CostItem(groupcost, costXItem, minCostTariff))
        } //for

        // если все участки короткие, учитываем минимальную стоимость первого тарифа, где она задана
        if(addPos) {
            // When every segment is short, the first segment whose tarificator has a positive
            // mincost adds that minimum once, as a zero-cost item, and the loop ends there.
            var i = 0
            while ( i < cloneVector.size && addPos) {
                val item = cloneVector.elementAt(i)

                val tarif = item.tarificator
                val groupcost = item.groupcost

                val minCostTariff = tarif.mincost
                if (minCostTariff > BigDecimal.ZERO) {
                    finishCosts.addItem(CostItem(groupcost, BigDecimal.ZERO, tarif.mincost))
                    addPos = false
                }
                i++
            }

        }

        // Fixed part with minimums: each group counts max(cost, minCost) on top of the base sum.
        val costFixed = finishCosts.sumCosts(true)
        var costRoute = BigDecimal.ZERO

        // Route cost is priced only when a tariff is set, over a copy of gpsPoints, so the stored
        // list is not changed.
        tariff?.let{
            //список точек поездки
            val gpsPoints = TripGpsPointList(ArrayList(this.gpsPoints.pointList))

            // For a final price, the tracker's current route point is appended with the current
            // time, so the stretch after the last stored point is charged too.
            if(!bEstimation && gpsMeter.lastRoutePoint != null) {
                val currentPoint = gpsMeter.lastRoutePoint!!
                gpsPoints.pointList.add(TripGpsPoint(currentPoint.latitude, currentPoint.longitude, gpsMeter.now.time))
            }

            costRoute = RouteTariffCalculator.calculateTotalCost( it.gpsTariffGrid,gpsPoints)
        }

        var totalCost = costFixed.add(costRoute)
        // Both factors are raised to at least 0.01; divideBase is the smaller of the two.
        val routeRoundFactor = tariff?.finishRound?.max(roundStep) ?: roundStep //Если 0 то используется 0.01
        val baseRoundFactor  = tariff?.baseRound?.max(roundStep) ?: roundStep //Если 0 то используется 0.01
        var divideBase = baseRoundFactor.min(routeRoundFactor)

        // Rounds to a multiple of the finish factor: 123.37 with finishRound 5 gives 24.674,
        // HALF_UP to 25, then 125.
        val totalFastCost = totalCost.divide(routeRoundFactor, 0, RoundingMode.HALF_UP ).multiply(routeRoundFactor)
        if(bEstimation) // итоговая стоимость
            return totalFastCost

        // Рассчитываем точную стоимость для базы
        totalCost = finishCosts.sumCosts(false).add(costRoute)
        // Округляем стоимость по коэффициенту округления базы
        var totalPreciseCost = totalCost.divide(divideBase, 0, RoundingMode.HALF_UP).multiply(divideBase)

        // Округляем точную стоимость по коэффициенту итогового округления
        val calculatedFastCost = totalPreciseCost.divide(routeRoundFactor, 0, RoundingMode.HALF_UP).multiply(routeRoundFactor)

        // Если (округлённая для дальнего счётчика стоимость) <
        //    (округлённая для базы стоимость)
        // То округляем итог в меньшую сторону
        if(totalFastCost < calculatedFastCost) {
            divideBase = baseRoundFactor.min(routeRoundFactor)
            // Example with finishRound 1 and baseRound 0.5: a total of 100.49 gives 100 directly,
            // but 100.5 after base rounding and then 101, so the base figure is redone with FLOOR
            // as 100.0. The comparison uses the total with minimums, while the base figure uses
            // the total without them.
            totalPreciseCost = totalCost.divide(divideBase, 0, RoundingMode.FLOOR).multiply(divideBase)
        }

        // The result here is a multiple of divideBase, not necessarily a multiple of the finish
        // factor.
        return totalPreciseCost
    }

    /**
     * Returns the live list, not a copy; changes made through it affect all totals and the active
     * segment.
     */
    fun getTripMList(): Vector<TripMInfo> {
        return tripMList
    }

    /**
     * Returns the same live Vector as getTripMList.
     */
    public fun getTrips(): Vector<TripMInfo> {
        return tripMList
    }

    public fun getTotalTimeMove(): Long {
        var sum:Long = 0
        var cloneVector = tripMList.clone() as Vector<TripMInfo>
        for (item in cloneVector) {
            sum += item.timemove
        }
        return sum
    }

    public fun getTotalWaitPeriod(): Long {
        var sum:Long = 0
        var cloneVector = tripMList.clone() as Vector<TripMInfo>
        for (item in cloneVector) {
            sum += item.waitPeriodMS
        }
        return sum
    }

    public fun getActiveTarificator():Tarificator?{
        return this.activeTarificator
    }
    public fun getGpsPoints(): TripGpsPointList {
        return this.gpsPoints
    }

    /**
     * Holding this monitor keeps other work from interleaving with recalculateActiveTarificator;
     * updateActiveTrip itself takes the lock only inside that recalculation.
     */
    public fun getLock(): Any {
        return this.lock
    }

    public fun getTariff(): TaxometrTariff? {
        return this.tariff
    }

    /**
     * Stores the tracker's counters in the last segment, which must exist, reprices it, and then
     * runs the condition search, which may close this segment and start another.
     */
    public fun updateActiveTrip(dist: Double, distKoef: Double, allDist: Double, allDistKoef: Double,
                                idlePeriod: Long, timeTrip: Long, freeStand: Long, routeNum: Int,
                                timeMove: Long, wairPeriod: Long)
    {
        val activeTripMInfo = this.getActiveTripMInfo()
        activeTripMInfo.dist = dist
        activeTripMInfo.distKoef = distKoef
        activeTripMInfo.allDist = allDist
        activeTripMInfo.allDistKoef = allDistKoef
        activeTripMInfo.idlePeriodMS = idlePeriod
        activeTripMInfo.timeTrip = timeTrip
        activeTripMInfo.freeStand = freeStand
        activeTripMInfo.waitPeriodMS = wairPeriod
        activeTripMInfo.timemove = timeMove
        // The boarding charge is included only while this is the trip's single segment.
        activeTripMInfo.cost = this.calcTripCost(activeTripMInfo, tripMList.size == 1)

        this.recalculateActiveTarificator(false)
    }

    /**
     * Moving to a tariff with a different idx keeps the segments, unless the new tariff has no
     * conditions or reading its condition list throws; in those cases the segments are cleared.
     */
    public fun changeTariff(t: TaxometrTariff?){
        if(this.tariff != null && t != null && t.idx != this.tariff!!.idx){
            try {
                if (t.tariffcondList.size == 0){
                    this.tripMList.clear()
                }
            } catch (e: Exception) {
                this.tripMList.clear()
            }
        }
        this.tariff = t
        // Clearing the active tarificator makes the search below scan all conditions and open a
        // new segment under the new tariff.
        this.activeTarificator = null
        if (t != null) {
            this.recalculateActiveTarificator(false)
        }    // Расчитывается первый тариф
    }


    /**
     * Items are keyed by groupCost; calculateCost passes the segment's groupcost.
     */
    inner class CostItem ( val groupCost:Int,var cost : BigDecimal, var minCost : BigDecimal)

    /**
     * Collects one CostItem per groupCost on top of a base sum.
     */
    inner class CostAccumulator() {

        private val items : MutableList<CostItem>
        private var baseCost :BigDecimal

        init {
            items = ArrayList<CostItem>()
            baseCost = BigDecimal.ZERO
        }

        fun addItem ( ci: CostItem) {
            // Linear lookup by groupCost; when the group is new, the incoming item itself is
            // stored, so later merges change that object.
            val existing =  items.find{it.groupCost == ci.groupCost}
            if (existing != null) {
                existing.cost = existing.cost.add(ci.cost)
                existing.minCost = existing.minCost.max(ci.minCost)
            } else {
                items.add(ci)
            }
        }

        fun sumCosts ( withMinCost : Boolean) : BigDecimal {
            var sum = baseCost;
            for (item in items) {
                // With withMinCost, each group adds max(cost, minCost): cost 80 with minCost 150
                // adds 150, while without it the same group adds 80.
                sum  = if (!withMinCost) sum.add(item.cost) else sum.add(item.cost.max(item.minCost))
            }
            return sum
        }

        fun setBaseCost(bStartKoen: BigDecimal){
            baseCost = bStartKoen
        }
    }
} //class
