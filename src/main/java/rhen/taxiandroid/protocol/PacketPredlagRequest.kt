/*
 * Sends an OrderRecord and the answer timeout in one map-based packet. The order's fields go under
 * OrderRecord's keys for index 0, next to "timeOut".
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

/**
 * An order offered to the driver by the server, with the seconds left to answer.
 */
data class PacketPredlagRequest(val orderRecord: OrderRecord, val timeOut: Int) : AbstractPacketUniversal() {

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        orderRecord.write(out_, 0)
        out_.putInt("timeOut", timeOut)
    }

    companion object {
        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketPredlagRequest {
            val pkt = getMapDataWrapper(in_)
            // OrderRecord is read at the same index 0 it was written at, and the two must agree. A
            // missing timeout reads as 0.
            return PacketPredlagRequest(OrderRecord.read(pkt, 0), pkt.getInt("timeOut", 0))
        }
    }
}
