/*
 * Describes a district and maps it to and from MapDataWrapper entries whose keys end in an
 * underscore followed by a caller-chosen suffix.
 */
package rhen.taxiandroid.protocol

data class District(
    val idx: Int,
    val name: String,
    val isDefault: Boolean
	) {

    companion object {
        private val DISTRICT_IDX = "DISTRICT_IDX"
        private val DISTRICT_NAME = "DISTRICT_NAME"
        private val DISTRICT_IS_DEFAULT = "DISTRICT_IS_DEFAULT"

        /**
         * Returns null only if one of the reads throws. Missing keys fall back to index 0, an
         * empty name and not default.
         */
        fun readUniversalInternal(`in`: MapDataWrapper, j: String): District? {
            var res: District? = null
            try {
                val idx = `in`.getInt(DISTRICT_IDX + "_" + j, 0)
                val name = `in`.getString(DISTRICT_NAME + "_" + j, "")
                // isDefault is true only when getInt returns exactly 1.
                val isDefault = `in`.getInt(DISTRICT_IS_DEFAULT + "_" + j, 0) == 1
                res = District(
                    idx,
                    name,
                    isDefault)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return res
        }

        /**
         * A null district writes nothing. The suffix "2" gives the keys DISTRICT_IDX_2,
         * DISTRICT_NAME_2 and DISTRICT_IS_DEFAULT_2.
         */
        fun writeUniversalInternal(out_: MapDataWrapper, j: String, t: District?) {
            if (t != null) {
                try {
                    out_.putInt(DISTRICT_IDX + "_" + j, t.idx)
                    out_.putString(DISTRICT_NAME + "_" + j, t.name)
                    out_.putBool(DISTRICT_IS_DEFAULT + "_" + j, t.isDefault)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
    }
}
