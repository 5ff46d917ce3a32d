/*
 * Frames each packet with a six-byte header: the '{' marker byte, the packet type byte and a
 * four-byte size. writeToStream emits these fields in that order, and of reads them back in the
 * same order. It rejects input whose first byte is not the marker.
 */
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
        out.writeByte('{'.toInt())
        out.writeByte(this.packettype.toInt())
        out.writeInt(this.packetsize)
    }

    companion object {
        @Throws(IOException::class)
        fun readHeaderByte(
            in_: DataInput
        ): Byte {
            return in_.readByte()
        }

        @Suppress("unused")
        @Throws(IOException::class)
        fun of(
            in_: DataInput
        ): PacketHeader {
            val magick = readHeaderByte(in_)
            if (magick.toInt() != '{'.toInt())
                // Thrown before the type and size are read, so only one byte has been consumed.
                throw IOException("Error magick number in input packet")
            val packettype = readHeaderByte(in_)
            val packetsize = in_.readInt()
            return PacketHeader(packettype, packetsize)
        }
    }
}
