/*
 * An empty map-based request whose of() reads the map body and ignores its contents.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

/**
 * Asks for the driver's order history; the reply is PacketListHistoryOrderResponse.
 */
class PacketListHistoryOrderRequest : AbstractPacketUniversal() {

    /**
     * With no properties this cannot be a data class, so toString is written by hand.
     */
    override fun toString(): String = "PacketListHistoryOrderRequest []"

    companion object {
        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketListHistoryOrderRequest {
            getMapDataWrapper(in_)
            return PacketListHistoryOrderRequest()
        }
    }
}
