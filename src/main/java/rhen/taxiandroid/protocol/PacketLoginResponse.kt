/*
 * Round-trips a login result made of two flags and a text message: writeUniversalInternal stores
 * each value under its own key, and of reads those keys back from a DataInputStream.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

data class PacketLoginResponse(
    val isClosedSmena: Boolean,
    val isSuccessful: Boolean,
    val message: String
) : AbstractPacketUniversal() {

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putBool(CLOSED_SMENA, isClosedSmena)
        out_.putBool(SUCCESSFUL, isSuccessful)
        out_.putString(MESSAGE, message)
    }

    companion object {
        private const val CLOSED_SMENA = "closedSmena"
        private const val SUCCESSFUL = "successful"
        private const val MESSAGE = "message"

        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketLoginResponse {
            val wrapper = getMapDataWrapper(in_)
            // Both flags are read with false as the default and the message with an empty string.
            val isClosedSmena = wrapper.getBool(CLOSED_SMENA, false)
            val isSuccessful = wrapper.getBool(SUCCESSFUL, false)
            val message = wrapper.getString(MESSAGE, "")

            return PacketLoginResponse(isClosedSmena, isSuccessful, message)
        }
    }
}
