/*
 * Sends the id of the chosen free order and the arrival minutes as two ints in a map-based packet.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

/**
 * Takes a free order with the minutes to arrive; the reply is AbstractPacketSimpleResponse.
 */
data class PacketTakeFreeOrderRequest(val orderId: Int, val minutes: Int) : AbstractPacketUniversal() {

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt("orderId", orderId)
        out_.putInt("minutes", minutes)
    }

    companion object {
        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketTakeFreeOrderRequest {
            val pkt = getMapDataWrapper(in_)
            // Missing keys read as order -1 and 0 minutes, under the same keys used on write.
            return PacketTakeFreeOrderRequest(pkt.getInt("orderId", -1), pkt.getInt("minutes", 0))
        }
    }
}
