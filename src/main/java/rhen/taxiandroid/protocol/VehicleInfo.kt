/*
 * Reads and writes one vehicle's index and name in a map packet, under keys ending in the list
 * position.
 */
package rhen.taxiandroid.protocol

data class VehicleInfo(val idx: Int, val name: String) {

    companion object {

        /**
         * Keys carry the index with no separator, like DriverInfo. Missing keys give 0 and an
         * empty name.
         */
        fun read(`in`: MapDataWrapper, i: Int): VehicleInfo {
            return VehicleInfo(`in`.getInt("vh_idx" + i, 0), `in`.getString("vh_name" + i, ""))
        }

        /**
         * Uses the same prefixes as read; for example, j=2 writes vh_idx2 and vh_name2.
         */
        fun write(out_: MapDataWrapper, j: Int, t: VehicleInfo) {
            out_.putInt("vh_idx" + j, t.idx)
            out_.putString("vh_name" + j, t.name)
        }
    }
}
