/*
 * Each test writes a packet with writeToStream into a byte buffer and reads it back with
 * PacketFabric.read, which has to find the packet type in the bytes alone. The result is then
 * compared by equals, or by hashing in a set. The cases are a universal packet, a list of GPS
 * points, an old login, and a text longer than 64 KiB.
 */
package rhen.taxiandroid.protocol

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

/** Packets written with writeToStream come back through PacketFabric as the same packet. */
class PacketFabricTest {

    private fun roundTrip(p: Packet): Packet {
        val buf = ByteArrayOutputStream()
        p.writeToStream(DataOutputStream(buf))
        return PacketFabric.read(DataInputStream(ByteArrayInputStream(buf.toByteArray())))
    }

    @Test
    fun universalPacket() {
        val p = PacketMessageToClient(PacketMessageToClient.MESSAGE_INFO, "Заказ снят", "Диспетчер")
        assertEquals(p, roundTrip(p))
    }

    @Test
    fun simplePacket() {
        val p = PacketListGPSPointRequest(listOf(GPSPointRecord(1000L, 37.6, 55.7, 12.5f, 0L), GPSPointRecord(2000L, 37.7, 55.8, 0f, 0L)))
        assertEquals(p, roundTrip(p))
    }

    @Test
    fun oldLoginBelowVersion4HasNoFlagOnTheWire() {
        val p = PacketLoginOLDRequest(3, 17, "1.0", 0, "start", false)
        assertEquals(p, roundTrip(p))
    }

    @Test
    fun aRoundTrippedPointHashesAsTheOriginal() {
        val p = GPSPointRecord(1000L, 37.6, 55.7, 12.5f, 1_700_000_000_000L)
        val back = (roundTrip(PacketListGPSPointRequest(listOf(p))) as PacketListGPSPointRequest).gpsPoints[0]
        // A hash set looks up by hashCode before equals, so the point read back must hash the same
        // as the original, including its last field.
        assertTrue(hashSetOf(p).contains(back))
    }

    @Test
    fun universalPacketWithValueOver64KiB() {
        // Each repeat is 12 Cyrillic letters of two UTF-8 bytes each plus 2 spaces, 26 bytes in
        // all. 5000 repeats come to 130 000 bytes, beyond the 65 535 that
        // DataOutputStream.writeUTF can hold.
        val p = PacketMessageToClient(PacketMessageToClient.MESSAGE_NOTIFY, "длинный текст ".repeat(5000), "c")
        assertEquals(p, roundTrip(p))
    }
}
