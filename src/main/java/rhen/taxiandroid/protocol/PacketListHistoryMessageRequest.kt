/*
 * An empty map-based request: it writes no fields, and of() reads the map but uses none of it.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

/**
 * Asks for the message history; the reply is PacketListHistoryMessageResponse.
 */
class PacketListHistoryMessageRequest : AbstractPacketUniversal() {

    /**
     * A data class needs at least one property, so this plain class writes its own toString.
     */
    override fun toString(): String = "PacketListHistoryMessageRequest []"

    companion object {
        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketListHistoryMessageRequest {
            getMapDataWrapper(in_)
            return PacketListHistoryMessageRequest()
        }
    }
}
