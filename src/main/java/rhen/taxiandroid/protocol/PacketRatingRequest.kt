/*
 * Sends an order id and a rating as two ints under "orderId" and "rating" in a map-based packet.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

/**
 * The driver's rating of a finished order.
 */
data class PacketRatingRequest(val orderId: Int, val rating: Int) : AbstractPacketUniversal() {

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt("orderId", orderId)
        out_.putInt("rating", rating)
    }

    companion object {
        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketRatingRequest {
            val pkt = getMapDataWrapper(in_)
            // Missing keys read as order -1 and rating 0, the same keys as on write.
            return PacketRatingRequest(pkt.getInt("orderId", -1), pkt.getInt("rating", 0))
        }
    }
}
