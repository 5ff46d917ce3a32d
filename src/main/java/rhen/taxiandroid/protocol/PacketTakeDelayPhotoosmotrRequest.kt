/*
 * Carries a single boolean flag in the universal packet format. writeUniversalInternal stores it
 * under the "flagvalue" key, and of reads it back from a stream. A packet that lacks the key
 * decodes with the flag set to false.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

data class PacketTakeDelayPhotoosmotrRequest(val isFlagvalue: Boolean) : AbstractPacketUniversal() {

    override fun writeUniversalInternal(content: MapDataWrapper) {
        content.putBool(PacketTakeDelayPhotoosmotrRequest.Companion.FLAGVALUE, isFlagvalue)
    }

    companion object {

        private val FLAGVALUE = "flagvalue"

        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketTakeDelayPhotoosmotrRequest {
            val content = AbstractPacketUniversal.getMapDataWrapper(in_)

            return PacketTakeDelayPhotoosmotrRequest(content.getBool(PacketTakeDelayPhotoosmotrRequest.Companion.FLAGVALUE, false))
        }
    }

}
