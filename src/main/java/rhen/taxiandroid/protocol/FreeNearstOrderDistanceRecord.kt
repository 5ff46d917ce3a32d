/*
 * Pairs a district index with an optional nearest-order distance and maps both to suffixed
 * MapDataWrapper keys, leaving out the distance key when the distance is null.
 */
package rhen.taxiandroid.protocol

data class FreeNearstOrderDistanceRecord (
    val idxDistrict:Int,
    val distance: Double?
)
{
    companion object {
        private val DISTRICT_IDX = "DISTRICT_IDX"
        private val NEAREST_ORDER_DISTANCE = "NEAREST_ORDER_DISTANCE"

        fun readUniversalInternal(`in`: MapDataWrapper, j: String): FreeNearstOrderDistanceRecord {
            val idxDistrict = `in`.getInt(DISTRICT_IDX + "_" + j, 0)
            // Whether the key is present, not its value, decides null: a missing key yields null
            // rather than the 0.0 default.
            val distance = if(`in`.contains(NEAREST_ORDER_DISTANCE + "_" + j))
                `in`.getDouble(NEAREST_ORDER_DISTANCE + "_" + j, 0.0)
                else null
            return FreeNearstOrderDistanceRecord(
                idxDistrict,
                distance)
        }

        /**
         * A null record writes nothing, and a null distance writes only the district index.
         */
        fun writeUniversalInternal(out_: MapDataWrapper, j: String, t: FreeNearstOrderDistanceRecord?) {
            if (t != null) {
                try {
                    out_.putInt(DISTRICT_IDX + "_" + j, t.idxDistrict)
                    if(t.distance != null)
                        out_.putDouble(NEAREST_ORDER_DISTANCE + "_" + j, t.distance)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
    }
}
