/*
 * Turns a packet holding a list of integer ekips into key-value data in a MapDataWrapper and back.
 * The companion's of() reads it from a stream, and writeUniversalInternal writes the list out.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

data class PacketEkipListOnStoyanResponse(
        val ekips: List<Int>
): AbstractPacketUniversal() {
    companion object {
        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketEkipListOnStoyanResponse {
            val data_ = getMapDataWrapper(in_)
            // If the count is missing, it defaults to 0 and the list is empty. A missing entry
            // reads as 0, so c=2 with only p0=7 gives [7, 0].
            val count = data_.getInt("c", 0)
            val ekips = ArrayList<Int>()
            for (i in (0 until count)) {
                ekips.add(data_.getInt("p$i", 0))
            }

            return PacketEkipListOnStoyanResponse(ekips)

        }

    }
    // Count goes under "c", each entry under "p<index>"
    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt("c", ekips.size)
        ekips.forEachIndexed { index, ekip -> out_.putInt("p$index", ekip) }
    }
}
