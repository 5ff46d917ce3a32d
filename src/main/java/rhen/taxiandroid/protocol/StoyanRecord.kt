/*
 * Moves a record through a MapDataWrapper using short key prefixes followed by the position num_,
 * so many records can share one map. read and write must be given the same num_.
 */
package rhen.taxiandroid.protocol

data class StoyanRecord(
    val idx: Int,
    val name: String,
    var ekipCount: Int,
    val orderCount: Int,
    val color: Int,
    val isFinishRayon: Boolean,
    val idxDistrict: Int
) {

    // Swaps the lowest and the third byte of the stored color
    val colorRGB: Int
        get() {
            // For example, 0xAA112233 gives 0x332211, so the top byte is dropped.
            return ((color and 0xff) shl 16) + (color and 0xff00) + ((color and 0xff0000) shr 16)
        }

    companion object {

        fun read(in_: MapDataWrapper, num_: Int): StoyanRecord {
            // A missing key falls back to a default instead of failing, so an absent entry reads
            // as index -1, name "err" and zero counts.
            val idx = in_.getInt("i$num_", -1)
            val name = in_.getString("n$num_", "err")
            val ekipCount = in_.getInt("ec$num_", 0)
            val orderCount = in_.getInt("oc$num_", 0)
            val color = in_.getInt("co$num_", 0)
            val isFinishRayon = in_.getBool("fr$num_", false)
            val idxDistrict = in_.getInt("idd$num_", -1)
            return StoyanRecord(idx, name, ekipCount, orderCount, color, isFinishRayon, idxDistrict)
        }

        fun write(out_: MapDataWrapper, num_: Int, r: StoyanRecord) {
            out_.putInt("i$num_", r.idx)
            out_.putString("n$num_", r.name)
            out_.putInt("ec$num_", r.ekipCount)
            out_.putInt("oc$num_", r.orderCount)
            out_.putInt("co$num_", r.color)
            out_.putBool("fr$num_", r.isFinishRayon)
            out_.putInt("idd$num_", r.idxDistrict)
        }

    }

}
