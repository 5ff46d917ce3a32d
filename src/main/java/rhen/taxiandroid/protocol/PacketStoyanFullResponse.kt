/*
 * Carries the whole stands screen in one map-based packet, and of() rebuilds it. Stands and
 * free-order entries are written as one run of StoyanRecord indexes. The counts sc and fc tell the
 * reader where the run splits. The distance records follow under their own count dc, keyed from 1.
 * The three getters expose the private check-in fields.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

/**
 * The stands screen state: the stands, whether and where the crew is checked in, the free-order
 * entries (idx -1, one per district), the nearest free-order distance per district and the count
 * of preliminary orders nearby.
 */
class PacketStoyanFullResponse(
    val stoyanList: List<StoyanRecord>,
    private val checkedOnStoyan: Boolean,
    private val currentStoyanId: Int,
    private val currentStoyanPosition: Int,
    val freeOrderStoyans: List<StoyanRecord>,
    val nearestDistances: List<FreeNearstOrderDistanceRecord>,
    val nearbyPredvarCount: Int
) : AbstractPacketUniversal() {

    fun isCheckedOnStoyan(): Boolean = checkedOnStoyan

    fun getCurrentStoyanId(): Int = currentStoyanId

    fun getCurrentStoyanPosition(): Int = currentStoyanPosition

    /**
     * Stands and free-order entries share one numbering of StoyanRecord keys: the stands take
     * 0 until sc, the free-order entries follow them.
     */
    override fun writeUniversalInternal(out_: MapDataWrapper) {
        // Both counts go out before the records, since of() needs sc to know where the stands end.
        // For example, 3 stands and 2 free-order entries use StoyanRecord indexes 0 to 2 and 3 to
        // 4, with sc=3 and fc=2.
        out_.putInt("sc", stoyanList.size)
        out_.putInt("fc", freeOrderStoyans.size)
        (stoyanList + freeOrderStoyans).forEachIndexed { i, r -> StoyanRecord.write(out_, i, r) }
        out_.putBool("chk", checkedOnStoyan)
        out_.putInt("cur", currentStoyanId)
        out_.putInt("pos", currentStoyanPosition)
        out_.putInt("dc", nearestDistances.size)
        // Distance records are keyed by the strings "1" to dc, not from 0 like the stand records;
        // of() reads the same 1..dc range.
        nearestDistances.forEachIndexed { i, r -> FreeNearstOrderDistanceRecord.writeUniversalInternal(out_, (i + 1).toString(), r) }
        out_.putInt("npc", nearbyPredvarCount)
    }

    override fun toString(): String {
        return "PacketStoyanFullResponse [stoyanList=$stoyanList, checkedOnStoyan=$checkedOnStoyan, " +
                "currentStoyanId=$currentStoyanId, currentStoyanPosition=$currentStoyanPosition, " +
                "freeOrderStoyans=$freeOrderStoyans, nearestDistances=$nearestDistances, nearbyPredvarCount=$nearbyPredvarCount]"
    }

    companion object {
        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketStoyanFullResponse {
            val pkt = getMapDataWrapper(in_)
            // Missing counts read as 0, so an empty body gives empty lists.
            val sc = pkt.getInt("sc", 0)
            val fc = pkt.getInt("fc", 0)
            val stoyans = ArrayList<StoyanRecord>()
            for (i in 0 until sc) stoyans.add(StoyanRecord.read(pkt, i))
            val free = ArrayList<StoyanRecord>()
            for (i in sc until sc + fc) free.add(StoyanRecord.read(pkt, i))
            val distances = ArrayList<FreeNearstOrderDistanceRecord>()
            for (i in 1..pkt.getInt("dc", 0)) distances.add(FreeNearstOrderDistanceRecord.readUniversalInternal(pkt, i.toString()))
            // A missing current stand reads as -1, and a missing check-in flag reads as false.
            return PacketStoyanFullResponse(stoyans, pkt.getBool("chk", false), pkt.getInt("cur", -1),
                pkt.getInt("pos", 0), free, distances, pkt.getInt("npc", 0))
        }
    }
}
