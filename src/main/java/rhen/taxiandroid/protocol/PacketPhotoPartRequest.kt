/*
 * Sends one slice of photo bytes as raw DataOutput fields rather than a map: two indexes, a
 * length, then the bytes.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.DataOutput

/**
 * One part of an inspection photo: the photo's index, the part's index, then the bytes.
 */
class PacketPhotoPartRequest(val photoIdx: Int, val partIdx: Int, val data: ByteArray) : AbstractPacketSimple() {

    override fun writeInternal(out: DataOutput) {
        out.writeInt(photoIdx)
        out.writeInt(partIdx)
        out.writeInt(data.size)
        out.write(data)
    }

    override fun toString(): String = "PacketPhotoPartRequest [photoIdx=$photoIdx, partIdx=$partIdx, size=${data.size}]"

    companion object {
        fun of(in_: DataInputStream): PacketPhotoPartRequest {
            val photoIdx = in_.readInt()
            val partIdx = in_.readInt()
            // The length prefix sizes the buffer, and readFully then takes exactly that many
            // bytes. For example, a 4096-byte part travels as 12 bytes of ints followed by the
            // 4096 data bytes.
            val data = ByteArray(in_.readInt())
            in_.readFully(data)
            return PacketPhotoPartRequest(photoIdx, partIdx, data)
        }
    }
}
