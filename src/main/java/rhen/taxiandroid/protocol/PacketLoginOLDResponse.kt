/*
 * Login reply for the older login exchange, sent as a simple packet. It holds a success flag, a
 * text message and the closedSmena flag. The default message tells the user their program version
 * is outdated and should be updated, for example by restarting.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.DataOutput

data class PacketLoginOLDResponse(
    val closedSmena: Boolean, // смена не открыта
    val successful: Boolean,
    val message : String = "У Вас устаревшая версия программы. Следует установить обновленную версию. Попробуйте перезапустить программу для автоматического обновления"
) : AbstractPacketSimple() {

    /**
     * The wire order is successful, message, closedSmena, which differs from the constructor
     * order. of() reads in this wire order and then passes the values into the constructor
     * positions.
     */
    override fun writeInternal(out: DataOutput) {
        out.writeBoolean(successful)
        out.writeUTF(message)
        out.writeBoolean(closedSmena)
    }

    companion object {
        fun of(in_: DataInputStream): PacketLoginOLDResponse {
            val ok = in_.readBoolean()
            val message = in_.readUTF()
            val closedSmena = in_.readBoolean()
            return PacketLoginOLDResponse(closedSmena, ok, message)
        }
    }
}
