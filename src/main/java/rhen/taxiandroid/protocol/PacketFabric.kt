/*
 * Maps every packet class to a one-byte type code, and every code to the reader that rebuilds its
 * packet. Both maps are filled once in init and only read afterwards. On sending, getPacketType
 * gives the header's code. On receiving, read takes the header, slices off exactly packetsize
 * bytes and hands them to the registered of().
 */
package rhen.taxiandroid.protocol

import java.io.ByteArrayInputStream
import java.io.DataInput
import java.io.DataInputStream
import java.io.IOException

/**
 * The one registry of packet types: each packet class has one type byte, written into the header
 * by Packet.writeToStream, and one reader (its of()) chosen by that byte on receipt. Client and
 * stand-in server share it, so the numbers only have to agree here.
 */
object PacketFabric {

    /**
     * Class to code, used when writing. The key is the exact runtime class, so every subclass that
     * goes on the wire needs its own entry.
     */
    private val types = HashMap<Class<out Packet>, Byte>()
    /**
     * Code to reader, used when receiving. Each reader sees only its packet's body bytes, never
     * the header.
     */
    private val readers = HashMap<Byte, (DataInputStream) -> Packet>()

    /**
     * Fills both maps in one call so they stay inverse to each other. type is cut to a byte, so
     * 128 becomes -128, and reusing a code replaces that code's reader.
     */
    private fun <T : Packet> reg(type: Int, cls: Class<T>, reader: (DataInputStream) -> T) {
        types[cls] = type.toByte()
        readers[type.toByte()] = reader
    }

    /**
     * These numbers are part of the wire format and both ends must use the same ones, so never
     * change or reuse a number. A new packet takes the next free number, now 50.
     */
    init {
        reg(1, PacketLoginOLDRequest::class.java, PacketLoginOLDRequest::of)
        reg(2, PacketLoginOLDResponse::class.java, PacketLoginOLDResponse::of)
        reg(3, PacketLoginRequest::class.java, PacketLoginRequest::of)
        reg(4, PacketLoginResponse::class.java, PacketLoginResponse::of)
        reg(5, PacketCreateSessionRequest::class.java, PacketCreateSessionRequest::of)
        reg(6, PacketCreateSessionResponse::class.java, PacketCreateSessionResponse::of)
        reg(7, PacketPrefsCommon::class.java, PacketPrefsCommon::of)
        reg(8, PacketClientStateChangedRequest::class.java, PacketClientStateChangedRequest::of)
        reg(9, PacketClientEventRequest::class.java, PacketClientEventRequest::of)
        reg(10, PacketMessageToClient::class.java, PacketMessageToClient::of)
        reg(11, PacketMessageToServer::class.java, PacketMessageToServer::of)
        reg(12, PacketOrderInfo::class.java, PacketOrderInfo::of)
        reg(13, PacketOrderInfoAdd::class.java, PacketOrderInfoAdd::of)
        reg(14, PacketPredlagRequest::class.java, PacketPredlagRequest::of)
        reg(15, PacketPredlagResponseAcc::class.java, PacketPredlagResponseAcc::of)
        reg(16, AbstractPacketSimpleResponse::class.java, AbstractPacketSimpleResponse::of)
        reg(17, PacketStoyanFullResponse::class.java, PacketStoyanFullResponse::of)
        reg(18, PacketEkipListOnStoyanResponse::class.java, PacketEkipListOnStoyanResponse::of)
        reg(19, PacketListFreeOrdersResponse::class.java, PacketListFreeOrdersResponse::of)
        reg(20, PacketListHistoryOrderResponse::class.java, PacketListHistoryOrderResponse::of)
        reg(21, PacketListReservationOrderResponse::class.java, PacketListReservationOrderResponse::of)
        reg(22, PacketListHistoryMessageResponse::class.java, PacketListHistoryMessageResponse::of)
        reg(23, PacketCancelOrderRequest::class.java, PacketCancelOrderRequest::of)
        reg(24, PacketLateRequest::class.java, PacketLateRequest::of)
        reg(25, PacketChangeFlagForAuto::class.java, PacketChangeFlagForAuto::of)
        reg(26, PacketTerminalStateChanged::class.java, PacketTerminalStateChanged::of)
        reg(27, PacketListGPSPointRequest::class.java, PacketListGPSPointRequest::of)
        reg(28, PacketAppLogEventRequest::class.java, PacketAppLogEventRequest::of)
        reg(29, PacketTripFinishedInfoRequest::class.java, PacketTripFinishedInfoRequest::of)
        reg(30, PacketFiscalCheckRequest::class.java, PacketFiscalCheckRequest::of)
        reg(31, PacketFiscalCheckResponse::class.java, PacketFiscalCheckResponse::of)
        reg(32, PacketFCMTokenRequest::class.java, PacketFCMTokenRequest::of)
        reg(33, PacketFirstOsmotrRequest::class.java, PacketFirstOsmotrRequest::of)
        reg(34, PacketFinishOsmotrRequest::class.java, PacketFinishOsmotrRequest::of)
        reg(35, PacketTakeDelayPhotoosmotrRequest::class.java, PacketTakeDelayPhotoosmotrRequest::of)
        reg(36, PacketClientStateAddInfoPhotoOsmotrResponse::class.java, PacketClientStateAddInfoPhotoOsmotrResponse::of)
        reg(37, PacketStoyanFullRequest::class.java, PacketStoyanFullRequest::of)
        reg(38, PacketStoyanActionRequest::class.java, PacketStoyanActionRequest::of)
        reg(39, PacketEkipListOnStoyanRequest::class.java, PacketEkipListOnStoyanRequest::of)
        reg(40, PacketListFreeOrdersRequest::class.java, PacketListFreeOrdersRequest::of)
        reg(41, PacketListHistoryOrderRequest::class.java, PacketListHistoryOrderRequest::of)
        reg(42, PacketListReservationOrderRequest::class.java, PacketListReservationOrderRequest::of)
        reg(43, PacketListHistoryMessageRequest::class.java, PacketListHistoryMessageRequest::of)
        reg(44, PacketClientStateAddInfoRequest::class.java, PacketClientStateAddInfoRequest::of)
        reg(45, PacketTakeFreeOrderRequest::class.java, PacketTakeFreeOrderRequest::of)
        reg(46, PacketReservOrderRequest::class.java, PacketReservOrderRequest::of)
        reg(47, PacketPredlagResponse::class.java, PacketPredlagResponse::of)
        reg(48, PacketRatingRequest::class.java, PacketRatingRequest::of)
        reg(49, PacketPhotoPartRequest::class.java, PacketPhotoPartRequest::of)
    }

    /**
     * Looks up the exact class, not a supertype. PacketPredlagResponseAcc gets 15, not the 16 of
     * its parent, and an unregistered subclass throws IllegalArgumentException instead of
     * borrowing its parent's code.
     */
    fun getPacketType(p: Packet): Byte =
        types[p.javaClass] ?: throw IllegalArgumentException("No packet type for " + p.javaClass.name)

    /**
     * Reads one whole packet: the header, then packetsize body bytes, which go to the of() of the
     * class registered for the header's type.
     */
    @Throws(IOException::class)
    fun read(in_: DataInput): Packet = read(PacketHeader.of(in_), in_)

    /**
     * Serves callers that have already read the header. The reader lookup comes before any body
     * read, so an unknown type throws IOException with the body still unread in the stream.
     */
    @Throws(IOException::class)
    fun read(header: PacketHeader, in_: DataInput): Packet {
        val reader = readers[header.packettype] ?: throw IOException("Unknown packet type " + header.packettype)
        // The body is buffered whole, so a reader that reads less than packetsize cannot spill
        // into the next packet, and one that reads more gets EOFException. A negative packetsize
        // throws NegativeArraySizeException here.
        val body = ByteArray(header.packetsize)
        in_.readFully(body)
        return reader(DataInputStream(ByteArrayInputStream(body)))
    }
}
