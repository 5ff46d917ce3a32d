package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

/**
 * This packet may be sent by terminal to signal that status has been changed.
 */
data class PacketTerminalStateChanged(val state: Byte
) : AbstractPacketUniversal() {

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt("s", state.toInt())
    }

    companion object {

        const val STATE_IDLE: Byte = 0
        const val STATE_TAXOMETERSTARTEDNMIN: Byte = 10

        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketTerminalStateChanged {
            val content = AbstractPacketUniversal.getMapDataWrapper(in_)
            // The state travels as an int under "s" and is narrowed to Byte here. A missing key
            // gives STATE_IDLE (0).
            return PacketTerminalStateChanged(content.getInt("s", 0).toByte())
        }
    }
}
