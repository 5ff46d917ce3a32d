/*
 * Reuses the parent's success and message fields under its own packet code.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

/**
 * The server's reply to the driver's answer on an offered order.
 */
class PacketPredlagResponseAcc(isSuccessful: Boolean, message: String) : AbstractPacketSimpleResponse(isSuccessful, message) {

    companion object {
        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketPredlagResponseAcc {
            val pkt = getMapDataWrapper(in_)
            // Reads the same "s" and "m" keys as the parent but builds this class, which the
            // parent's of() would not.
            return PacketPredlagResponseAcc(pkt.getBool("s", false), pkt.getString("m", ""))
        }
    }
}
