/*
 * Base for binary packets: a subclass serializes its body through writeInternal, and writeToStream
 * frames that body with a PacketHeader that carries the type from PacketFabric and the body
 * length.
 */
package rhen.taxiandroid.protocol

import java.io.ByteArrayOutputStream
import java.io.DataInput
import java.io.DataOutput
import java.io.DataOutputStream
import java.io.IOException

abstract class Packet {



    fun readFromStream(`in_`: DataInput) = Unit


    @Throws(IOException::class)
    protected abstract fun writeInternal(out_: DataOutput)


    override fun toString(): String {
        return "Packet []"
    }

    /**
     * Buffers the body first because the header needs its byte count; header plus body then reach
     * out_ in one write, so a 12-byte body is preceded by a header stating 12.
     */
    @Throws(IOException::class)
    fun writeToStream(`out_`: DataOutput) {
        val outStream: ByteArrayOutputStream = ByteArrayOutputStream()
        try {
            this.writeInternal(DataOutputStream(outStream))

            val packetType = PacketFabric.getPacketType(this)
            val packetHeader = PacketHeader(packetType, outStream.size())

            val buf =ByteArrayOutputStream()
            try {
                packetHeader.writeToStream(DataOutputStream(buf))
                buf.write(outStream.toByteArray())
                `out_`.write(buf.toByteArray())
            } finally {
                buf.close()
            }
        } finally {
            outStream.close()
        }
    }



    companion object {
        const val PACKETMAGICK: Byte = 123
    }
}
