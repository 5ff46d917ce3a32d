/*
 * A success-and-message response that also carries a list of PhotoRecord entries.
 * writeUniversalInternal lets the base class write its part, then stores the list count and each
 * record under 1-based index keys through PhotoRecord; of reverses this from a stream.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

class PacketClientStateAddInfoPhotoOsmotrResponse(val photoHintList: List<PhotoRecord>, isSuccessful: Boolean, message: String) : AbstractPacketSimpleResponse(isSuccessful, message) {

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        super.writeUniversalInternal(out_)
        out_.putInt(COUNT, photoHintList.size)
        // Record i goes under suffix i, so a list of 3 uses 1, 2 and 3 while taking items 0 to 2;
        // an empty list writes count 0 and no records.
        for (i in 1..photoHintList.size) {
            PhotoRecord.writeUniversalInternal(out_, Integer.toString(i), photoHintList[i - 1])
        }
    }

    override fun toString(): String {
        return "PacketClientStateAddInfoBaseRequest [" +
                "message=" + message +
                ", successful=" + isSuccessful +
                "photoHintList" + photoHintList +
                "]"
    }

    companion object {
        private val COUNT = "count"

        @Throws(IOException::class)
        fun of(`in_`: DataInputStream): PacketClientStateAddInfoPhotoOsmotrResponse {
            val pkt = AbstractPacketUniversal.getMapDataWrapper(`in_`)
            val cnt = pkt.getInt(COUNT, 0)

            val arrayList = ArrayList<PhotoRecord>()
            for (i in 1..cnt) {
                arrayList.add(PhotoRecord.readUniversalInternal(pkt, Integer.toString(i)))
            }

            // Success and message come from the keys s and m, defaulting to false and a fixed
            // fallback text.
            return PacketClientStateAddInfoPhotoOsmotrResponse(arrayList, pkt.getBool("s", false), pkt.getString("m", "APSR Ошибка"))
        }
    }

}
