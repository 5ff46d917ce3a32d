/*
 * Sends a typed message with a caption to the client; the type byte is stored as an int entry, and
 * of reads the three keys back with defaults.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

data class PacketMessageToClient(
    val type: Byte,
    val message: String,
    val caption: String
) : AbstractPacketUniversal() {

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        // The type is widened to Int for storage, and of narrows it back with toByte.
        out_.putInt(TYPE, type.toInt())
        out_.putString(MESSAGE, message)
        out_.putString(CAPTION, caption)
    }

    companion object {
        private const val TYPE = "t"
        private const val MESSAGE = "m"
        private const val CAPTION = "c"

        /**
         * These type codes run from 0 to 3 and fit in a byte unchanged.
         */
        const val MESSAGE_NOTIFY: Byte = 0
        const val MESSAGE_ERROR: Byte = 1
        const val MESSAGE_INFO: Byte = 2
        const val MESSAGE_GREAT_INFO: Byte = 3

        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketMessageToClient {
            val wrapper = getMapDataWrapper(in_)
            // toByte keeps only the low 8 bits, so a stored 258 would come back as type 2.
            val type = wrapper.getInt(TYPE, 0).toByte()
            val message = wrapper.getString(MESSAGE, "PMN Ошибка")
            val caption = wrapper.getString(CAPTION, "")

            return PacketMessageToClient(type, message, caption)
        }
    }
}
