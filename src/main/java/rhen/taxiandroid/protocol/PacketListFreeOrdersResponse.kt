/*
 * Carries a list of free orders. of decodes it from the "countOrd" count followed by one
 * OrderRecord per index, each read through OrderRecord.read. The list itself is held by
 * AbstractPacketListOrders, and this class adds decoding and toString.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

/**
 * Список свободных заказов
 */
class PacketListFreeOrdersResponse (
    /** Свободные заказы */
    orders: List<OrderRecord> = ArrayList()
) : AbstractPacketListOrders(
    orders
) {
    override fun toString ( ): String {
        return "PacketListFreeOrdersResponse [orders=" + orders + "]"
    }

    companion object {
        /**
         * Разбор потока в объект
         * @param in_ входной поток
         * @return результат разбора
         */
        @Throws(IOException::class)
        fun of (
            in_: DataInputStream
        ): PacketListFreeOrdersResponse
        {
            val pclmdw = getMapDataWrapper (in_)

            val countOrd = pclmdw.getInt ("countOrd", 0)

            val orders = ArrayList <OrderRecord> ( )
            // With countOrd 0 or below the loop does not run and the list is empty.
            for ( o in 0 until countOrd )
                orders.add (OrderRecord.read(pclmdw, o))

            return PacketListFreeOrdersResponse(
                orders
            )
        }
    }
}
