/*
 * Sends a client event for one order as a universal packet that holds an event name string and an
 * order id. writeUniversalInternal stores them under the keys event and orderid, and of reads the
 * same keys back from a stream.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

data class PacketClientEventRequest(val event: String, val orderid: Int) : AbstractPacketUniversal() {

    /**
     * These key names must match the ones read in of, or the values fall back to defaults.
     */
    protected override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putString("event", event)
        out_.putInt("orderid", orderid)
    }


    companion object {

        /**
         * Event name values; the field takes any string, so a name not listed here is still
         * written and read unchanged.
         */
        const val DO_ORDERCONFIRM = "do_OrderConfirm"
        const val DO_ORDERTAKE = "do_OrderTake"
        const val DO_CHECKBLOCK = "do_CheckBlock"
        const val DO_PREDVARCONFIRM = "do_PredvarConfirm"
        const val DO_PREDVARCONFIRMTAX = "do_PredvarConfirmTax"

        const val DO_PREDVARSUCCESS = "do_PredvarSuccess"
        const val DO_PREDVARSUCCESSTAX = "do_PredvarSuccessTax"

        const val DO_PREDVARCANCEL = "do_PredvarCancel"
        const val DO_PREDVARCANCELTAX = "do_PredvarCancelTax"

        const val DO_ORDERCONFIRMSEND = "do_OrderConfirmSend"
        const val DO_ORDERCONFIRMDELIVERED = "do_OrderConfirmDelivered"

        const val EVENT_ARRIVED = "event_Arrived"
        const val EVENT_TAXSTART = "event_TaxStart"
        const val EVENT_TAXSTARTWAIT = "event_TaxStartWait"
        const val EVENT_TAXSTOP = "event_TaxStop"
        const val DO_ORDERCANCEL = "do_OrderCancel"
        const val DO_ORDERRESTORE = "do_OrderRestore"
        const val DO_EXIT = "do_Exit"


        @Throws(IOException::class)
        fun of(`in_`: DataInputStream): PacketClientEventRequest {
            val pkt = AbstractPacketUniversal.getMapDataWrapper(`in_`)
            // Missing keys give order id 0 and an empty event name.
            val orderid = pkt.getInt("orderid", 0)
            return PacketClientEventRequest(pkt.getString("event", ""), orderid)
        }
    }
}
