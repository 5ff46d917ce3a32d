/*
 * An empty map-based request: nothing is written, and of() only reads the map body and drops it.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

/**
 * Asks for the reservation (preliminary) orders; the reply is PacketListReservationOrderResponse.
 */
class PacketListReservationOrderRequest : AbstractPacketUniversal() {

    /**
     * A data class needs a property, and this class has none, so its toString is written out here.
     */
    override fun toString(): String = "PacketListReservationOrderRequest []"

    companion object {
        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketListReservationOrderRequest {
            getMapDataWrapper(in_)
            return PacketListReservationOrderRequest()
        }
    }
}
