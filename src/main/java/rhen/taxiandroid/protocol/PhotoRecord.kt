/*
 * Reads and writes one photo's fields under keys suffixed with "_" and the caller's index j, so
 * several photos share one map.
 */
package rhen.taxiandroid.protocol

/**
 * One photo of the inspection: the hint shown to the driver, whether the dispatcher accepted the
 * last shot (null: not checked yet) and the reason of a rejection.
 */
data class PhotoRecord(val hint: String, val isAccepted: Boolean?, val rejectionReason: String) {

    companion object {
        private const val HINT = "PHOTO_HINT"
        private const val ACCEPTED = "PHOTO_ACCEPTED"
        private const val REJECTION = "PHOTO_REJECTION"

        /**
         * A missing accepted key reads as null, so "not checked" stays apart from "rejected".
         */
        fun readUniversalInternal(`in`: MapDataWrapper, j: String): PhotoRecord {
            val accepted = if (`in`.contains(ACCEPTED + "_" + j)) `in`.getBool(ACCEPTED + "_" + j, false) else null
            return PhotoRecord(`in`.getString(HINT + "_" + j, ""), accepted, `in`.getString(REJECTION + "_" + j, ""))
        }

        fun writeUniversalInternal(out_: MapDataWrapper, j: String, t: PhotoRecord) {
            out_.putString(HINT + "_" + j, t.hint)
            // Null is written by leaving the key out, which is the only form readUniversalInternal
            // turns back into null. For example, isAccepted=null with j="2" writes only
            // PHOTO_HINT_2 and PHOTO_REJECTION_2.
            if (t.isAccepted != null) out_.putBool(ACCEPTED + "_" + j, t.isAccepted)
            out_.putString(REJECTION + "_" + j, t.rejectionReason)
        }
    }
}
