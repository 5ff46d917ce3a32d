package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

/**
 * Подтверждение завершения осмотра ТС
 */
data class PacketFinishOsmotrRequest(
    /** Размер передаваемого фото */
    val lenPhoto: Int
) : AbstractPacketUniversal() {

    override fun writeUniversalInternal(out_: MapDataWrapper
    ) {
        // The key must match the one read back in of().
        out_.putInt("lenPhoto", lenPhoto)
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
        ): PacketFinishOsmotrRequest
        {
            val pclmdw = getMapDataWrapper(in_)

            // A missing lenPhoto key reads as 0, so an absent field looks the same as a
            // zero-length photo.
            val lenPhoto = pclmdw.getInt("lenPhoto", 0)

            return PacketFinishOsmotrRequest(lenPhoto)
        }
    }
}
