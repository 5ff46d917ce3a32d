/*
 * Carries a client state update as a keyed packet. writeUniversalInternal stores each field under
 * a fixed string key, and the companion's of rebuilds a packet from a stream by reading the same
 * keys. The order record and the shift period are handed to their own write and read methods, so
 * every key must match on both sides.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

data class PacketClientStateChangedRequest(
    var state: Int,
    val statePhotoOsmotr: Int,
    val message: String,
    var isHasNotCompleteOrder: Boolean,
    val dynKoef: Double,
    val gradeDynKoef: Int,
    val photoDelayNote: String,
    var orderRecord: OrderRecord,
    val shiftPeriod: ShiftPeriod?
) : AbstractPacketUniversal() {
    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt("state", state)
        out_.putString("message", message)
        out_.putInt("statePhotoOsmotr", statePhotoOsmotr)
        // The order record is written at index 0 to match OrderRecord.read(mapDataWrapper, 0) in
        // of; if one index changes without the other, the reader looks up different entries.
        orderRecord.write(out_, 0)
        out_.putBool("hasNCOrder", isHasNotCompleteOrder)
        out_.putDouble("dynKoef", dynKoef)
        out_.putInt("gradeDynKoef", gradeDynKoef)
        out_.putString("photoDelayNote", photoDelayNote)
        // Nothing is written when shiftPeriod is null, so on read the result depends entirely on
        // ShiftPeriod.read.
        shiftPeriod?.write(out_)
    }

    /**
     * Substate numbers overlap state numbers: 6 is both CLIENT_STATE_ORDER and
     * CLIENT_SUBSTATE_ORDER_CONFIRM. A raw value therefore has to be read within its own group.
     */
    companion object {
        const val CLIENT_STATE_UNKNOWN = -1
        const val CLIENT_STATE_OK = 0
        const val CLIENT_STATE_NO_SMENA = 1
        const val CLIENT_STATE_BLOCK_PHOTO = 2
        const val CLIENT_STATE_BLOCK_OTHER = 3
        const val CLIENT_STATE_BLOCK_PHOTO_CONFIRM = 4
        const val CLIENT_STATE_BLOCK_FINANCE = 5
        const val CLIENT_STATE_ORDER = 6
        const val CLIENT_STATE_BLOCK_NEEDPHONECONFIRM = 17
        const val CLIENT_STATE_ORDER_CANCEL = 11
        const val CLIENT_STATE_ORDER_TAKEN = 12
        const val CLIENT_STATE_ORDER_PRED_RESERVE_ASK = 13
        const val CLIENT_STATE_ORDER_PRED_RESERVE_OK = 14
        const val CLIENT_STATE_ORDER_PRED_RESERVE_NO = 15
        const val CLIENT_STATE_ORDER_PRED_RESERVE_ASK_TAX = 131
        const val CLIENT_STATE_ORDER_PRED_RESERVE_NO_TAX = 151
        const val CLIENT_STATE_ORDER_CONFIRM_SEND = 121
        const val CLIENT_SUBSTATE_ORDER_CONFIRM = 6
        const val CLIENT_SUBSTATE_ORDER_INPLACE = 7
        const val CLIENT_SUBSTATE_ORDER_TAXOMETER_START = 8
        const val CLIENT_SUBSTATE_ORDER_TAXOMETER_STOP = 9
        const val CLIENT_SUBSTATE_ORDER_TAXOMETER_STARTWAIT = 8

        fun of(in_: DataInputStream): PacketClientStateChangedRequest {
            val mapDataWrapper: MapDataWrapper = AbstractPacketUniversal.getMapDataWrapper(in_)
            // Missing keys fall back to defaults: 0 for numbers, empty strings and false. A packet
            // with no "state" entry therefore reads as CLIENT_STATE_OK (0), not
            // CLIENT_STATE_UNKNOWN.
            return PacketClientStateChangedRequest(
                mapDataWrapper.getInt("state", 0),
                mapDataWrapper.getInt("statePhotoOsmotr", 0),
                mapDataWrapper.getString("message", ""),
                mapDataWrapper.getBool("hasNCOrder", false),
                mapDataWrapper.getDouble("dynKoef", 0.0),
                mapDataWrapper.getInt("gradeDynKoef", 0),
                mapDataWrapper.getString("photoDelayNote", ""),
                OrderRecord.read(mapDataWrapper, 0),
                ShiftPeriod.read(mapDataWrapper)
            )
        }
    }
}
