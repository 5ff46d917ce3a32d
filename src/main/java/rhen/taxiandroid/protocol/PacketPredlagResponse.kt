/*
 * Carries an order id, an accept flag and the arrival minutes under three keys that are written
 * and read in the same packet.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

/**
 * The driver's answer on an offered order, with the minutes to arrive; the reply is PacketPredlagResponseAcc.
 */
data class PacketPredlagResponse(val orderId: Int, val isAccepted: Boolean, val minutes: Int) : AbstractPacketUniversal() {

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt("orderId", orderId)
        out_.putBool("isAccepted", isAccepted)
        out_.putInt("minutes", minutes)
    }

    companion object {
        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketPredlagResponse {
            val pkt = getMapDataWrapper(in_)
            // Missing keys read as order -1, a refusal and 0 minutes, so an empty body never reads
            // as an acceptance.
            return PacketPredlagResponse(pkt.getInt("orderId", -1), pkt.getBool("isAccepted", false), pkt.getInt("minutes", 0))
        }
    }
}
