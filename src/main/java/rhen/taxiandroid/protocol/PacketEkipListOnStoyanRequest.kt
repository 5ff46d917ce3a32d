/*
 * Carries a stand index under the key "stoyanIdx". of() reads it back, so writing and reading must
 * keep the same key.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

/**
 * Asks for the crews on a stand; the reply is PacketEkipListOnStoyanResponse.
 */
data class PacketEkipListOnStoyanRequest(val stoyanIdx: Int) : AbstractPacketUniversal() {

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt("stoyanIdx", stoyanIdx)
    }

    companion object {
        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketEkipListOnStoyanRequest {
            val pkt = getMapDataWrapper(in_)
            // A missing index reads as -1, the same default PacketListFreeOrdersRequest uses.
            return PacketEkipListOnStoyanRequest(pkt.getInt("stoyanIdx", -1))
        }
    }
}
