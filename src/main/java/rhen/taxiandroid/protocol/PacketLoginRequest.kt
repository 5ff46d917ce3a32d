/*
 * Carries login fields as keyed entries: writeUniversalInternal puts each field into a
 * MapDataWrapper under a fixed string key, and the companion's of builds a wrapper from a
 * DataInputStream and reads the same keys back, passing a default value to each get call. The list
 * of tracked apps travels as one count entry followed by one numbered name entry per app, and both
 * directions have to use the same key constants.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

data class PacketLoginRequest(
    var pozivnoy: Int,
    var version: String,
    var mtEvent: String,
    var sessionkey: String,
    var isNeedOpenSmena: Boolean,
    val protocolVersion: Int,
    val foundTrackedApps: List<String>
) : AbstractPacketUniversal() {

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt(PROTOCOL_VERSION, protocolVersion)
        out_.putInt(POZIVNOY, pozivnoy)
        out_.putString(VERSION, version)
        out_.putString(MT_EVENT, mtEvent)
        out_.putBool(NEED_OPEN_SMENA, isNeedOpenSmena)
        out_.putString(SESSION_KEY, sessionkey)

        // The count is written ahead of the names so that of knows how many numbered keys to read;
        // an empty list writes 0 and no name entries.
        out_.putInt(PROP_PACKAGE_CNT, foundTrackedApps.size)
        var idx = 1
        for (item in foundTrackedApps) {
            // Keys are 1-based because idx++ yields the old value before incrementing, so three
            // apps are stored under pkgn1, pkgn2 and pkgn3.
            out_.putString(PROP_PACKAGE_NAME + (idx++), item)
        }
    }

    companion object {
        private const val POZIVNOY = "pozivnoy"
        private const val VERSION = "verion"
        private const val MT_EVENT = "mtEvent"
        private const val NEED_OPEN_SMENA = "needOpenSmena"
        private const val SESSION_KEY = "sessionKey"
        private const val PROTOCOL_VERSION = "protocolVersion"

        private const val PROP_PACKAGE_NAME = "pkgn"
        private const val PROP_PACKAGE_CNT = "pkgc"

        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketLoginRequest {
            val wrapper = getMapDataWrapper(in_)
            // The protocol version is read with -1 as the default, while the other ints here use
            // 0.
            val protocolVersion = wrapper.getInt(PROTOCOL_VERSION, -1)
            val pozivnoy = wrapper.getInt(POZIVNOY, 0)
            val version = wrapper.getString(VERSION, "")
            val mtEvent = wrapper.getString(MT_EVENT, "nop")
            val isNeedOpenSmena = wrapper.getBool(NEED_OPEN_SMENA, false)
            val sessionKey = wrapper.getString(SESSION_KEY, "")

            val res = arrayListOf<String>()
            val trackedAppsCnt = wrapper.getInt(PROP_PACKAGE_CNT, 0)
            // The range 1..trackedAppsCnt matches the writer's 1-based keys, and a count of 0 or
            // less gives an empty range, which leaves the list empty.
            for (idx in 1..trackedAppsCnt) {
                res.add(wrapper.getString(PROP_PACKAGE_NAME + idx, ""))
            }

            return PacketLoginRequest(pozivnoy, version, mtEvent, sessionKey, isNeedOpenSmena, protocolVersion, res)
        }
    }
}
