/*
 * Sends one numbered flag with a true or false value as a universal packet; of rebuilds it from a
 * stream using the same two keys.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

data class PacketChangeFlagForAuto(val flagtype: Int, val isFlagvalue: Boolean) : AbstractPacketUniversal() {

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putBool(FLAGVALUE, isFlagvalue)
        out_.putInt(FLAGTYPE, flagtype)
    }


    companion object {
        private val FLAGVALUE = "mofa"
        private val FLAGTYPE = "flagtype"

        const val FLAGTYPE_MEETORDER = 0
        const val FLAGTYPE_PREDVARPREDLAG = 1


        @Throws(IOException::class)
        fun of(`in_`: DataInputStream): PacketChangeFlagForAuto {
            val pkt = AbstractPacketUniversal.getMapDataWrapper(`in_`)
            // A missing flagtype reads as 0, the same as FLAGTYPE_MEETORDER, and a missing value
            // reads as false.
            val flagtype = pkt.getInt(FLAGTYPE, 0)
            val flagvalue = pkt.getBool(FLAGVALUE, false)
            return PacketChangeFlagForAuto(flagtype, flagvalue)
        }
    }
}
