/*
 * Writes a packet as a string key/value map on a DataOutput and reads such a map back into a
 * MapDataWrapper. Subclasses fill the map in writeUniversalInternal. writeInternal first writes
 * the entries small enough for writeUTF, then, behind a marker entry, writes the rest as
 * length-prefixed UTF-8 blocks. getMapDataWrapper reads them back in that same order.
 */
package rhen.taxiandroid.protocol

import java.io.ByteArrayOutputStream
import java.io.DataInput
import java.io.DataOutput
import java.io.IOException
import kotlin.text.Charsets

abstract class AbstractPacketUniversal : Packet() {

    companion object {

        // Marks that values too long for writeUTF follow as length-prefixed byte blocks
        private const val LONG_STR_MARKER = "###haslong###"

        /**
         * Reads a count and then that many key/value pairs. If the marker key appears among them,
         * a second count follows with key, length and bytes triples, and these overwrite any keys
         * of the same name.
         */
        fun getMapDataWrapper(`in`: DataInput): MapDataWrapper {
            val res = HashMap<String, String>()
            val count = `in`.readInt()
            for (i in 0 until count) {
                val key = `in`.readUTF()
                val `val` = `in`.readUTF()
                res.put(key, `val`)
            }
            if (res.containsKey(LONG_STR_MARKER)) {
                val countLong = `in`.readInt()
                for (i in 0 until countLong) {
                    val key = `in`.readUTF()
                    val lenVal = `in`.readInt()
                    val buf = readBlock(`in`, lenVal)
                    val `val` = String(buf, Charsets.UTF_8)
                    res.put(key, `val`)
                }
            }
            return MapDataWrapper(res)
        }

        // Reads the block in chunks so memory grows only with the bytes actually received
        private fun readBlock(`in`: DataInput, len: Int): ByteArray {
            if (len < 0) {
                throw IOException("Invalid block length: $len")
            }
            // Both the buffer capacity and the chunk are capped at 8192. A length of 0 returns an
            // empty array without reading, and a length of 20000 reads chunks of 8192, 8192 and
            // 3616.
            val res = ByteArrayOutputStream(minOf(len, 8192))
            val chunk = ByteArray(minOf(len, 8192))
            var remaining = len
            while (remaining > 0) {
                val n = minOf(remaining, chunk.size)
                `in`.readFully(chunk, 0, n)
                res.write(chunk, 0, n)
                remaining -= n
            }
            return res.toByteArray()
        }
    }

    /**
     * Counts the bytes writeUTF would emit: 1 for U+0001..U+007F, 3 above U+07FF, and 2 otherwise,
     * including U+0000. For example, "aé€" gives 1+2+3 = 6.
     */
    private fun serializedUtfSize(s: String): Int {
        var strlen = s.length
        var utflen = 0
        var c: Int

        /* use charAt instead of copying String to char array */
        for (i in 0 until strlen) {
            c = s[i].code
            if (c in 0x0001..0x007F) {
                utflen++
            } else if (c > 0x07FF) {
                utflen += 3
            } else {
                utflen += 2
            }
        }
        return utflen
    }

    @Throws(IOException::class)
    override fun writeInternal(out_: DataOutput) {
        val strMap = HashMap<String, String>()
        writeUniversalInternal(MapDataWrapper(strMap))

        val resMapStr = HashMap<String, String>()
        val resMapLong = HashMap<String, String>()
        for ((k, v) in strMap) {
            val serUtfSize = serializedUtfSize(v)
            // writeUTF throws on encodings over 65535 bytes, and a value of exactly 65535 bytes
            // also goes to the long section here.
            if (serUtfSize < 65535) {
                resMapStr.put(k, v)
            } else {
                resMapLong.put(k, v)
            }
        }
        if (!resMapLong.isEmpty()) {
            // The marker is added after the split so that the reader knows the long section
            // follows; its value is never read.
            resMapStr.put(AbstractPacketUniversal.LONG_STR_MARKER, "1")
        }
        out_.writeInt(resMapStr.size)
        for ((k, v) in resMapStr) {
            out_.writeUTF(k)
            out_.writeUTF(v)
        }
        if (!resMapLong.isEmpty()) {
            out_.writeInt(resMapLong.size)
            for ((k, v) in resMapLong) {
                out_.writeUTF(k)
                // These are standard UTF-8 bytes, not modified UTF-8, and they match the
                // String(buf, UTF_8) decode on read.
                val vv = v.toByteArray(Charsets.UTF_8)
                out_.writeInt(vv.size)
                out_.write(vv)
            }
        }
    }

    protected open fun writeUniversalInternal(out_: MapDataWrapper) {
    }
}
