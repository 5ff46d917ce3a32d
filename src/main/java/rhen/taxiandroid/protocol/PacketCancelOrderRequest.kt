/*
 * Asks for an order to be cancelled, sending its id under the key orderId in a universal packet
 * map, which of reads back.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

data class PacketCancelOrderRequest(val orderId: Int) : AbstractPacketUniversal() {

    protected override fun writeUniversalInternal(out_: MapDataWrapper) = out_.putInt("orderId", orderId);


    companion object {
        @Throws(IOException::class)
        fun of(`in_`: DataInputStream): PacketCancelOrderRequest {
            val pkt = AbstractPacketUniversal.getMapDataWrapper(`in_`)
            // A missing key gives id 0.
            val orderId = pkt.getInt("orderId", 0)
            return PacketCancelOrderRequest(orderId)
        }
    }
}
