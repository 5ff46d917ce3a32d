/*
 * Sends one integer type code under "type" in a map-based packet, and of() reads it back under the
 * same key.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

/**
 * Asks for the details of a block state or takes the promised payment; the reply is PacketClientStateAddInfoPhotoOsmotrResponse for TYPE_PHOTOOSMOTR, else AbstractPacketSimpleResponse.
 */
data class PacketClientStateAddInfoRequest(val type: Int) : AbstractPacketUniversal() {

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt("type", type)
    }

    companion object {
        /**
         * These are the three codes the type field takes. When the key is missing, of() falls back
         * to 0, which is none of them.
         */
        const val TYPE_PHOTOOSMOTR = 1
        const val TYPE_CREDIT = 2
        const val TYPE_CREDIT_TAKE = 3

        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketClientStateAddInfoRequest {
            val pkt = getMapDataWrapper(in_)
            return PacketClientStateAddInfoRequest(pkt.getInt("type", 0))
        }
    }
}
