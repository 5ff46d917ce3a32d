/*
 * Carries a success flag and a message as a map-based packet. writeUniversalInternal and of() use
 * the same two keys, so a change to one must be made in the other.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

/**
 * A server reply that says whether the request succeeded, with a message: "s" and "m".
 */
open class AbstractPacketSimpleResponse(val isSuccessful: Boolean, val message: String) : AbstractPacketUniversal() {

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putBool("s", isSuccessful)
        out_.putString("m", message)
    }

    override fun toString(): String {
        return "AbstractPacketSimpleResponse [successful=$isSuccessful, message=$message]"
    }

    companion object {
        @Throws(IOException::class)
        fun of(in_: DataInputStream): AbstractPacketSimpleResponse {
            val pkt = getMapDataWrapper(in_)
            // Missing keys read as a failure with an empty message.
            return AbstractPacketSimpleResponse(pkt.getBool("s", false), pkt.getString("m", ""))
        }
    }
}
