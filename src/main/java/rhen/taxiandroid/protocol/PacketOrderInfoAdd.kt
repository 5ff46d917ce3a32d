/*
 * Holds one OrderRecord and serializes it exactly as PacketOrderInfo does, through
 * OrderRecord.write and OrderRecord.read with 0, so only the packet class tells the two apart.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

data class PacketOrderInfoAdd(val orderRecord: OrderRecord) : AbstractPacketUniversal() {

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        orderRecord.write(out_, 0)
    }

    companion object {
        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketOrderInfoAdd {
            val wrapper = getMapDataWrapper(in_)
            return PacketOrderInfoAdd(OrderRecord.read(wrapper, 0))
        }
    }
}
