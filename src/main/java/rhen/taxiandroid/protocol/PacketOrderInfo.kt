/*
 * Wraps one OrderRecord, writing it through OrderRecord.write(out_, 0) and reading it back through
 * OrderRecord.read(wrapper, 0), so the two directions mirror each other.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

data class PacketOrderInfo(val orderRecord: OrderRecord) : AbstractPacketUniversal() {

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        orderRecord.write(out_, 0)
    }

    companion object {
        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketOrderInfo {
            val wrapper = getMapDataWrapper(in_)
            return PacketOrderInfo(OrderRecord.read(wrapper, 0))
        }
    }
}
