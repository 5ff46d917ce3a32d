/*
 * Carries the session creation reply: a return code, a session key and three lists flattened into
 * numbered keys. Each list is written as a count key followed by entries at indices 1 through
 * count. of reads the count first and then exactly that many entries, so both sides must agree on
 * the keys and on numbering from 1. Vehicle and driver entries are delegated by index to
 * VehicleInfo and DriverInfo, while package names are stored directly as strings.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream

data class PacketCreateSessionResponse(
    val retcode: Int,
    val sessionkey: String,
    val vehicles: List<VehicleInfo> = ArrayList(),
    val drivers: List<DriverInfo> = ArrayList(),
    val trackedApps: List<String>
) : AbstractPacketUniversal() {
    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt("retcode", retcode)
        out_.putString("sessionkey", sessionkey)
        // The count goes first and indices start at 1: with two vehicles, "vehiclesCnt" is 2 and
        // VehicleInfo.write is called with i = 1 and then 2.
        out_.putInt("vehiclesCnt", vehicles.size)
        var i = 1
        for (vehicleInfo in vehicles) {
            VehicleInfo.write(out_, i, vehicleInfo)
            i++
        }
        out_.putInt("driversCnt", drivers.size)
        var driverIdx = 1
        for (driverInfo in drivers) {
            DriverInfo.write(out_, driverIdx, driverInfo)
            driverIdx++
        }
        // Package names go under "pkgn" plus the index, so two apps produce "pkgc" = 2, "pkgn1"
        // and "pkgn2".
        out_.putInt(PROP_PACKAGE_CNT, trackedApps.size)
        val it = trackedApps.iterator()
        var appIdx = 1
        while (it.hasNext()) {
            val packageName = it.next()
            out_.putString(PROP_PACKAGE_NAME + appIdx, packageName)
            appIdx++
        }
    }

    companion object {
        const val RETCODE_UNKNOWN = 0
        const val RETCODE_OK = 1
        const val RETCODE_WRONG_POZ_PSW = 2
        const val RETCODE_WRONG_PINCODE = 3
        const val RETCODE_NEED_AUTH = 4
        const val RETCODE_OTHER_ERR = 5
        private const val PROP_PACKAGE_NAME = "pkgn"
        private const val PROP_PACKAGE_CNT = "pkgc"
        fun of(in_: DataInputStream): PacketCreateSessionResponse {
            val mapDataWrapper: MapDataWrapper = AbstractPacketUniversal.getMapDataWrapper(in_)
            // A missing retcode reads as 0, which equals RETCODE_UNKNOWN.
            val retcode: Int = mapDataWrapper.getInt("retcode", 0)
            val sessionkey: String = mapDataWrapper.getString("sessionkey", "")
            val vehicles: ArrayList<VehicleInfo> =
                ArrayList<VehicleInfo>()
            val vehiclesCnt: Int = mapDataWrapper.getInt("vehiclesCnt", 0)
            // The loop runs i from 1 up to and including vehiclesCnt. A missing, zero or negative
            // count skips it and leaves the list empty.
            if (1 <= vehiclesCnt) {
                var i: Int = 1
                while (true) {
                    vehicles.add(VehicleInfo.read(mapDataWrapper, i))
                    if (i == vehiclesCnt) {
                        break
                    }
                    i++
                }
            }
            val drivers: ArrayList<DriverInfo> =
                ArrayList<DriverInfo>()
            val driversCnt: Int = mapDataWrapper.getInt("driversCnt", 0)
            // This uses the same inclusive 1..count loop as vehicles, so "driversCnt" must match
            // the number of indices that DriverInfo.write produced.
            if (1 <= driversCnt) {
                var driverIdx: Int = 1
                while (true) {
                    drivers.add(DriverInfo.read(mapDataWrapper, driverIdx))
                    if (driverIdx == driversCnt) {
                        break
                    }
                    driverIdx++
                }
            }
            val trackedApps: ArrayList<String> = ArrayList<String>()
            val trackedAppsCnt: Int = mapDataWrapper.getInt(PROP_PACKAGE_CNT, 0)
            if (1 <= trackedAppsCnt) {
                var appIdx: Int = 1
                while (true) {
                    // A missing name entry yields an empty string, which is still added, so the
                    // list length always equals the count read.
                    val packageName: String = mapDataWrapper.getString(PROP_PACKAGE_NAME + appIdx, "")
                    trackedApps.add(packageName)
                    if (appIdx == trackedAppsCnt) {
                        break
                    }
                    appIdx++
                }
            }
            return PacketCreateSessionResponse(retcode, sessionkey, vehicles, drivers, trackedApps)
        }
    }
}
