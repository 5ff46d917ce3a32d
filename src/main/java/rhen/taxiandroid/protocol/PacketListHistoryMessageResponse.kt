/*
 * Carries history message records in the keyed map format of a universal packet. The count goes
 * under countMsg, and each record is written and read by its index. This lets of() rebuild the
 * list from one parsed map.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

data class PacketListHistoryMessageResponse(
    val messages: List<MessageRecord>
) : AbstractPacketUniversal() {

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt("countMsg", messages.size)
        for ((i, message) in messages.withIndex()) {
            MessageRecord.write(out_, i, message)
        }
    }

    companion object {
        fun of(in_: DataInputStream): PacketListHistoryMessageResponse {
            val mapDataWrapper = getMapDataWrapper(in_)
            // 0 is the fallback count for this key, so the result is an empty message list rather
            // than an error.
            val countMsg = mapDataWrapper.getInt("countMsg", 0)
            val messages = ArrayList<MessageRecord>()

            for (i in 0 until countMsg) {
                messages.add(MessageRecord.read(mapDataWrapper, i))
            }
            return PacketListHistoryMessageResponse(messages)
        }
    }
}
