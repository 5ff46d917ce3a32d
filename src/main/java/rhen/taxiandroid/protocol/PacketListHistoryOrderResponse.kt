/*
 * Rebuilds a history order list from a universal packet. of() parses the key-value map, reads the
 * count under countOrd, and then reads that many order records by index 0 to count minus 1.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

class PacketListHistoryOrderResponse(
    orders: List<OrderRecord> = ArrayList()
) : AbstractPacketListOrders(orders) {

    override fun toString(): String {
        return "PacketListHistoryOrderResponse [orders=$orders]"
    }


    companion object {
        fun of(in_: DataInputStream): PacketListHistoryOrderResponse {
            val mapDataWrapper = getMapDataWrapper(in_)
            // With the fallback of 0, the packet ends up with no orders.
            val countOrd = mapDataWrapper.getInt("countOrd", 0)
            val orders = ArrayList<OrderRecord>()
            for (i in 0 until countOrd) {
                orders.add(OrderRecord.read(mapDataWrapper, i))
            }
            return PacketListHistoryOrderResponse(orders)
        }
    }

}
