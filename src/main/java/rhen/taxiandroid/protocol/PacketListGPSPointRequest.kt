/*
 * Serializes a list of GPS point records as a simple packet by writing an int count and then each
 * record in turn; of() reads that same layout back in the same order.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.DataOutput

data class PacketListGPSPointRequest(
    val gpsPoints: List<GPSPointRecord>
) : AbstractPacketSimple() {

    override fun writeInternal(out: DataOutput) {
        out.writeInt(gpsPoints.size)
        for (point in gpsPoints) {
            GPSPointRecord.write(out, point)
        }
    }

    companion object {
        fun of(in_: DataInputStream): PacketListGPSPointRequest {
            // A count of zero or less gives an empty range and an empty list.
            val size = in_.readInt()
            val points = ArrayList<GPSPointRecord>()
            for (i in 0 until size) {
                points.add(GPSPointRecord.read(in_))
            }
            return PacketListGPSPointRequest(points)
        }
    }
}
