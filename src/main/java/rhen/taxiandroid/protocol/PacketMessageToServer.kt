/*
 * Round-trips a text message, a pozivnoy number and a flag under single-letter keys, with a
 * default for each value on read.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

data class PacketMessageToServer(
    val message: String,
    val pozivnoy: Int,
    val isForDisp: Boolean
) : AbstractPacketUniversal() {

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putString(MESSAGE, message)
        out_.putInt(POZIVNOY, pozivnoy)
        out_.putBool(IS_FOR_DISP, isForDisp)
    }

    companion object {
        private const val MESSAGE = "m"
        private const val POZIVNOY = "p"
        private const val IS_FOR_DISP = "d"

        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketMessageToServer {
            val wrapper = getMapDataWrapper(in_)
            val message = wrapper.getString(MESSAGE, "PMS Error")
            val pozivnoy = wrapper.getInt(POZIVNOY, -1)
            // isForDisp defaults to true here, and pozivnoy defaults to -1, unlike the 0 that
            // PacketLoginRequest uses.
            val isForDisp = wrapper.getBool(IS_FOR_DISP, true)

            return PacketMessageToServer(message, pozivnoy, isForDisp)
        }
    }
}
