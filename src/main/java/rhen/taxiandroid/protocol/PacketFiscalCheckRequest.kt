/*
 * Asks for a fiscal receipt for one order. The order identifier and the recreate flag are written
 * under the keys "UUID" and "RECREATE", and of reads them back under the same keys, falling back
 * to an empty string and false.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

/**
 * Запрос фискального чека
 */

data class PacketFiscalCheckRequest(
    /** Идентификатор заказа */
    val uuid: String,
    /** true - пересоздать */
    val isRecreate: Boolean
) : AbstractPacketUniversal() {

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putString(FISCAL_UUID, uuid)
        // The order of these two writes does not matter to of, which looks each value up by its
        // key.
        out_.putBool(FISCAL_RECREATE, isRecreate)
    }

    companion object {
        private const val FISCAL_UUID = "UUID"
        private const val FISCAL_RECREATE = "RECREATE"

        /**
         * Разбор потока в объект
         * @param in_ входной поток
         * @return результат разбора
         */
        @Throws(IOException::class)
        fun of(
            in_: DataInputStream
        ): PacketFiscalCheckRequest
        {
            val pclmdw = getMapDataWrapper(in_)

            val uuid = pclmdw.getString(FISCAL_UUID, "")
            val isRecreate = pclmdw.getBool(FISCAL_RECREATE, false)

            return PacketFiscalCheckRequest(
                uuid,
                isRecreate
            )
        }
    }
}
