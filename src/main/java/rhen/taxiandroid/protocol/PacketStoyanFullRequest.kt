package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

/**
 * Asks for the stands screen state; the reply is PacketStoyanFullResponse.
 */
class PacketStoyanFullRequest : AbstractPacketUniversal() {

    override fun toString(): String = "PacketStoyanFullRequest []"

    companion object {
        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketStoyanFullRequest {
            getMapDataWrapper(in_)
            return PacketStoyanFullRequest()
        }
    }
}
