/*
 * Carries one stand index under "stoyanIdx" in a map-based packet; of() reads it back under the
 * same key.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

/**
 * Asks for the free orders of a stand (-1: of all stands); the reply is PacketListFreeOrdersResponse.
 */
data class PacketListFreeOrdersRequest(val stoyanIdx: Int) : AbstractPacketUniversal() {

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt("stoyanIdx", stoyanIdx)
    }

    companion object {
        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketListFreeOrdersRequest {
            val pkt = getMapDataWrapper(in_)
            // A missing key reads as -1, so the request asks for the free orders of all stands.
            return PacketListFreeOrdersRequest(pkt.getInt("stoyanIdx", -1))
        }
    }
}
