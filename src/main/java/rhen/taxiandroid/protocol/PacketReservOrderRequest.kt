/*
 * Sends an order id and a flag saying whether to take or return it, keyed the same way on write
 * and on read.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

/**
 * Takes (isTake) or gives back a reservation order; the reply is AbstractPacketSimpleResponse.
 */
data class PacketReservOrderRequest(val orderId: Int, val isTake: Boolean) : AbstractPacketUniversal() {

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt("orderId", orderId)
        out_.putBool("isTake", isTake)
    }

    companion object {
        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketReservOrderRequest {
            val pkt = getMapDataWrapper(in_)
            // A missing flag reads as false, so a packet without it returns the order rather than
            // taking it.
            return PacketReservOrderRequest(pkt.getInt("orderId", -1), pkt.getBool("isTake", false))
        }
    }
}
