/*
 * Carries login credentials as a keyed packet. writeUniversalInternal puts the call sign under
 * "poz" along with the password, vehicle id, driver id and pin code, and of reads the same keys
 * back.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

data class PacketCreateSessionRequest(
    val pozyvnoi: Int,
    val password: String,
    val vehicleid: Int,
    val driverid: Int,
    val pincode: String
) : AbstractPacketUniversal() {
    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt("poz", pozyvnoi)
        out_.putString("password", password)
        out_.putInt("vehicleid", vehicleid)
        out_.putInt("driverid", driverid)
        out_.putString("pincode", pincode)
    }

    companion object {
        fun of(in_: DataInputStream): PacketCreateSessionRequest {
            val mapDataWrapper: MapDataWrapper = AbstractPacketUniversal.getMapDataWrapper(in_)
            // Absent keys read as 0 or an empty password, but a missing pincode becomes the string
            // "0" rather than an empty string.
            return PacketCreateSessionRequest(
                mapDataWrapper.getInt("poz", 0),
                mapDataWrapper.getString("password", ""),
                mapDataWrapper.getInt("vehicleid", 0),
                mapDataWrapper.getInt("driverid", 0),
                mapDataWrapper.getString("pincode", "0")
            )
        }
    }
}
