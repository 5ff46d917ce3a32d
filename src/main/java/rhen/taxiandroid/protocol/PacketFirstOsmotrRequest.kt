/*
 * Carries the photo sizes for one inspection iteration as keyed integers: writeUniversalInternal
 * stores the count under "cnt" and each size under "len_<index>", and of reads the count back and
 * then fetches that many indexed entries in order. For lenPhotoList [120, 340] the keys are cnt=2,
 * len_0=120, len_1=340.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException

/**
 * Подтверждение старта осмотра ТС
 */
data class PacketFirstOsmotrRequest(
    /** Размер передаваемых фото в итерации */
    val lenPhotoList: List<Int>
) : AbstractPacketUniversal() {

    override fun writeUniversalInternal(out_: MapDataWrapper) {
        val cnt = lenPhotoList.size
        out_.putInt(CNT, cnt)
        // Indices run 0 until cnt, so the keys match the ones of reads back; an empty list writes
        // only cnt=0.
        for(i in 0 until cnt)
            out_.putInt("${LEN}_$i", lenPhotoList[i])
    }

    companion object {
        private const val CNT = "cnt"
        private const val LEN = "len"

        /**
         * Разбор потока в объект
         * @param in_ входной поток
         * @return результат разбора
         */
        @Throws(IOException::class)
        fun of(
            in_: DataInputStream
        ): PacketFirstOsmotrRequest
        {
            val pclmdw = getMapDataWrapper(in_)

            val cnt = pclmdw.getInt(CNT, 0)
            val lenPhotoList = ArrayList<Int>()
            // A zero or negative count gives an empty list.
            if (cnt > 0)
                for(i in 0 until cnt)
                    lenPhotoList.add(pclmdw.getInt("${LEN}_$i", 0))

            return PacketFirstOsmotrRequest(
                lenPhotoList
            )
        }
    }
}
