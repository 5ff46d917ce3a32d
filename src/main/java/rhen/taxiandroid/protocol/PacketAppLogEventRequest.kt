/*
 * Carries one app log event (an optional order id, a time, a numeric type and a message) as a
 * universal packet whose fields sit in a MapDataWrapper. writeUniversalInternal fills the map, and
 * of rebuilds the object from a stream using the same key constants.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

data class PacketAppLogEventRequest(val orderId: Int?, val time: Long, val type: Int, val message: String) : AbstractPacketUniversal() {

    protected override fun writeUniversalInternal(out_: MapDataWrapper) {
        // A null orderId writes no key at all, and of detects this through the missing-key
        // default.
        orderId?.let { out_.putInt(EVENT_ORDER_ID, it) }
        out_.putLong(EVENT_TIME, time)
        out_.putInt(EVENT_TYPE, type)
        out_.putString(EVENT_MESSAGE, message)
    }

    companion object {
        private const val EVENT_ORDER_ID = "orderId"
        private const val EVENT_TIME = "time"
        private const val EVENT_TYPE = "type"
        private const val EVENT_MESSAGE = "message"

        private const val ORDER_ID_DEFAULT_BY_NULL = -2

        const val TYPE_PAUSE = 1
        const val TYPE_RESUME = 2
        const val TYPE_ADD_TRIP_GPS_POINT = 3

        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketAppLogEventRequest {
            val pkt = AbstractPacketUniversal.getMapDataWrapper(in_)
            val orderIdWithDefaultNull = pkt.getInt(EVENT_ORDER_ID, ORDER_ID_DEFAULT_BY_NULL)
            // A missing key yields -2, which becomes null; a stored -2 likewise comes back as
            // null.
            val orderIdOrNull = if (orderIdWithDefaultNull == ORDER_ID_DEFAULT_BY_NULL) null else orderIdWithDefaultNull
            val time = pkt.getLong(EVENT_TIME, 0)
            val type = pkt.getInt(EVENT_TYPE, 0)
            val message = pkt.getString(EVENT_MESSAGE, "")
            return PacketAppLogEventRequest(orderIdOrNull, time, type, message)
        }


    }
}
