/*
 * Sends an action code and a stand index as two ints in a map-based packet; the codes are the
 * constants in its companion.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

/**
 * An action of the crew on a stand; the server answers by pushing a fresh PacketStoyanFullResponse.
 */
data class PacketStoyanActionRequest(val action: Int, val stoyanIdx: Int) : AbstractPacketUniversal() {

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt("action", action)
        out_.putInt("stoyanIdx", stoyanIdx)
    }

    companion object {
        /**
         * The action codes run from 1 to 4. For missing keys, of() falls back to action 0 and
         * stand -1, so an empty body names none of these actions.
         */
        const val ACTION_CHECK_IN = 1
        const val ACTION_CHECK_OUT = 2
        const val ACTION_FINISH_SET = 3
        const val ACTION_FINISH_CLEAR = 4

        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketStoyanActionRequest {
            val pkt = getMapDataWrapper(in_)
            return PacketStoyanActionRequest(pkt.getInt("action", 0), pkt.getInt("stoyanIdx", -1))
        }
    }
}
