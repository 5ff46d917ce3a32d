/*
 * Carries one token string as a packet, read from a stream by of() and written by
 * writeUniversalInternal.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

data class PacketFCMTokenRequest(
        val token: String
) : AbstractPacketUniversal() {
    companion object {
        /**
         * Reading and writing both use this one key, so they stay in step.
         */
        private const val TOKEN = "token"

        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketFCMTokenRequest {
            val data_ = getMapDataWrapper(in_)
            // If the key is absent, the default is used rather than an error being raised.
            val token = data_.getString(TOKEN, "")
            return PacketFCMTokenRequest(token)
        }

    }

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putString(TOKEN, token)
    }
}
