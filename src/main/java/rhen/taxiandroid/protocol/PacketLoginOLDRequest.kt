package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.DataOutput

data class PacketLoginOLDRequest(
    val protocolVersion: Int,
    val pozivnoy: Int,
    val version: String,
    val password: Int = 0,
    val mtEvent: String,
    val needOpenSmena: Boolean
) : AbstractPacketSimple() {

    /**
     * The write order is the wire layout that of() reads back, with needOpenSmena written before
     * mtEvent from protocol version 4 on.
     */
    override fun writeInternal(out: DataOutput) {
        out.writeInt(protocolVersion)
        out.writeInt(pozivnoy)
        out.writeUTF(version)
        out.writeInt(password)

        if (protocolVersion >= 4) {
            out.writeBoolean(needOpenSmena)
        }
        out.writeUTF(mtEvent)
    }

    companion object {
        fun of(in_: DataInputStream): PacketLoginOLDRequest {
            val protocolVersion = in_.readInt()
            val pozivnoy = in_.readInt()
            val version = in_.readUTF()
            val password = in_.readInt()

            // the flag is only present from protocol version 4 on
            var needOpenSmena = false
            if (protocolVersion >= 4) {
                needOpenSmena = in_.readBoolean()
            }
            // mtEvent comes after the optional flag, so it is read last whatever the protocol
            // version.
            val mtEvent = in_.readUTF()
            return PacketLoginOLDRequest(
                protocolVersion, pozivnoy, version, password, mtEvent, needOpenSmena)
        }
    }
}
