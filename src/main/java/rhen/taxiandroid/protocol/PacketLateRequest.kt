/*
 * Reports being late for an order: the order id is written under the key "orderId", and of reads
 * it back from the same key.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

/**
 * Опоздание
 */
data class PacketLateRequest(
    /** Id заказа */
    val orderId: Int
) : AbstractPacketUniversal() {

    override fun writeUniversalInternal(out_: MapDataWrapper
    ) {
        out_.putInt("orderId", orderId)
    }

    companion object {

        /**
         * Разбор потока в объект
         * @param in_ входной поток
         * @return результат разбора
         */
        @Throws(IOException::class)
        fun of(
            in_: DataInputStream
        ): PacketLateRequest
        {
            val pclmdw = getMapDataWrapper(in_)

            // If the key is missing, the id falls back to 0.
            val orderId = pclmdw.getInt("orderId", 0)

            return PacketLateRequest(orderId)
        }
    }
}
