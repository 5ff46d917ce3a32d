/*
 * Serializes and parses a finished-trip report in the universal key/value packet format.
 * writeUniversalInternal writes the scalar fields under fixed keys. It writes each list as a count
 * key followed by per-element entries, which TripMInfo and RoutePartGpsData write under 1-based
 * index strings. of reverses this: it reads each count first and then each indexed element.
 * Missing keys fall back to defaults, so a packet without lists decodes with empty ones.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException
import java.util.ArrayList
import java.util.Date
import java.util.Vector

data class PacketTripFinishedInfoRequest(
        val orderId: Int,
        val cost: String,
        val distance: String,
        val allDistance: String,
        val idlePeriod: String,
        val timeTrip: String,
        val tariffId: Int,
        val tariffName: String,
        val startTime: Date,
        val endTime: Date,
        val freeStand: String,
        val tripMInfo: Vector<TripMInfo>,
        val costFix: String,
        val costTax: String,
        val timeMove: String,
        val waitPeriod: String,
        val summgpstariffgrid: String,
        val uuid: String,
        val routePartGpsDataList: List<RoutePartGpsData>
) : AbstractPacketUniversal() {

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putString("cost", this@PacketTripFinishedInfoRequest.cost)
        out_.putString("dist", this@PacketTripFinishedInfoRequest.distance)
        out_.putString("allDist", this@PacketTripFinishedInfoRequest.allDistance)
        out_.putString("idle", this@PacketTripFinishedInfoRequest.idlePeriod)
        out_.putString("timeTrip", this@PacketTripFinishedInfoRequest.timeTrip)
        out_.putInt("tariffid", tariffId)
        out_.putString("tariffname", this@PacketTripFinishedInfoRequest.tariffName)
        out_.putInt("orderid", orderId)
        out_.putDateTime("start", startTime)
        out_.putDateTime("end", endTime)
        out_.putString("freestand", this@PacketTripFinishedInfoRequest.freeStand)
        // The count must come first so that of knows how many indexed entries to read. For three
        // elements, the loop passes the prefixes "1", "2" and "3".
        out_.putInt(PacketTripFinishedInfoRequest.Companion.TRIPMINFO_CNT, tripMInfo.size)
        // For an empty vector, 1..0 is an empty range, so only a count of 0 is written.
        for (i in 1..tripMInfo.size) {
            val tripMInfo = tripMInfo.elementAt(i - 1)
            TripMInfo.Companion.writeUniversalInternal(out_, i.toString(), tripMInfo)
        }

        out_.putString("costfix", this@PacketTripFinishedInfoRequest.costFix)
        out_.putString("costtax", this@PacketTripFinishedInfoRequest.costTax)
        out_.putString("timemove", this@PacketTripFinishedInfoRequest.timeMove)
        out_.putString("timemove", this@PacketTripFinishedInfoRequest.timeMove)
        out_.putString("waitPeriod", this@PacketTripFinishedInfoRequest.waitPeriod)
        out_.putString("summgpstariffgrid", this@PacketTripFinishedInfoRequest.summgpstariffgrid)
        out_.putString("uuid", this@PacketTripFinishedInfoRequest.uuid)
        // Route parts use the same count-then-indexed scheme as tripMInfo, under their own count
        // key, so the two lists do not clash.
        out_.putInt(PacketTripFinishedInfoRequest.Companion.ROUTE_PART_DATA_CNT, routePartGpsDataList.size)
        for (i in 1..routePartGpsDataList.size) {
            val rpgd = routePartGpsDataList[i - 1]
            RoutePartGpsData.Companion.writeUniversalInternal(out_, i.toString(), rpgd)
        }
    }

    companion object {

        /**
         * These count keys are shared by the writer and the reader, so both sides agree on where
         * each list length is stored.
         */
        private val TRIPMINFO_CNT = "TRIPMINFO_CNT"
        private val ROUTE_PART_DATA_CNT = "ROUTE_PART_DATA_CNT"

        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketTripFinishedInfoRequest {
            val content = AbstractPacketUniversal.getMapDataWrapper(in_)
            val cost = content.getString("cost", "0")
            val dist = content.getString("dist", "0")
            val allDist = content.getString("allDist", "0")
            val idle = content.getString("idle", "0")
            val timeTrip = content.getString("timeTrip", "0")
            val tariffid = content.getInt("tariffid", 0)
            val tariffName = content.getString("tariffname", "")
            // Unlike the other integers, which default to 0, a missing order id decodes as -1.
            val orderid = content.getInt("orderid", -1)
            // Missing start or end timestamps default to the moment of parsing, not to any time
            // taken from the trip.
            val start = content.getDateTime("start", Date())
            val end = content.getDateTime("end", Date())
            val freeStand = content.getString("freestand", "0")
            // If the count key is absent, the count is 0 and the loop below does not run.
            val TripMInfoCNT = content.getInt(PacketTripFinishedInfoRequest.Companion.TRIPMINFO_CNT, 0)
            val tripMInfo = Vector<TripMInfo>()
            for (i in 1..TripMInfoCNT) {
                val tmi = TripMInfo.Companion.readUniversalInternal(content, i.toString())
                // Entries whose reader returns null are dropped, so the vector can be shorter than
                // the stored count.
                if (tmi != null) {
                    tripMInfo.addElement(tmi)
                }
            }

            val costFix = content.getString("costfix", "0")
            val costTax = content.getString("costtax", "0")
            val timeMove = content.getString("timemove", "0")
            val waitPeriod = content.getString("waitPeriod", "0")
            val summgpstariffgrid = content.getString("summgpstariffgrid", "0")
            val uuid = content.getString("uuid", "")
            val routePartDataCnt = content.getInt(PacketTripFinishedInfoRequest.Companion.ROUTE_PART_DATA_CNT, 0)
            val list = ArrayList<RoutePartGpsData>()
            for (i in 1..routePartDataCnt) {
                val rpgd = RoutePartGpsData.Companion.readUniversalInternal(content, i.toString())
                // As with tripMInfo, null entries are skipped, so the list size can be less than
                // routePartDataCnt.
                if (rpgd != null) {
                    list.add(rpgd)
                }
            }


            // The arguments are positional and most of them are Strings, so a swapped pair would
            // still compile. The order must match the constructor, which starts with orderid and
            // not cost.
            return PacketTripFinishedInfoRequest(orderid, cost, dist, allDist, idle, timeTrip,
                    tariffid, tariffName, start, end, freeStand, tripMInfo, costFix, costTax, timeMove,
                    waitPeriod, summgpstariffgrid, uuid, list)
        }
    }

}
