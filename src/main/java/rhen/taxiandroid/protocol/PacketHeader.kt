package rhen.taxiandroid.protocol

import java.io.DataInput
import java.io.DataOutput
import java.io.IOException

/**
 * Заголовок пакета
 */

data class PacketHeader(
    /** Тип пакета */
    val packettype: Byte,
    /** Длина пакета */
    val packetsize: Int
) {

    @Throws(IOException::class)
    fun writeToStream(out: DataOutput) {
        writeInternal(out)
    }

    @Throws(IOException::class)
    protected fun writeInternal(out: DataOutput) {
        // Wire layout is one '{' marker byte, one type byte, then a big-endian four-byte size, six
        // bytes in all.
        out.writeByte('{'.toInt())
        out.writeByte(this.packettype.toInt())
        out.writeInt(this.packetsize)
    }

    companion object {
        @Throws(IOException::class)
        fun waitForMagickPacket(
            in_: DataInput
        ): Byte {
            val l_1 = in_.readByte()
            return l_1
        }

        @Suppress("unused")
        @Throws(IOException::class)
        fun of(
            in_: DataInput
        ): PacketHeader {
            val l_2 = waitForMagickPacket(in_)
            // A first byte other than '{' aborts with IOException. No attempt is made to skip
            // ahead to the next marker.
            if (l_2.toInt() != '{'.toInt())
                throw IOException("Error magick number in input packet")
            val l_1 = waitForMagickPacket(in_)
            val l_3 = in_.readInt()
            return PacketHeader(l_1, l_3)
        }
    }
}
