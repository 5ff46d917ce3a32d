/*
 * Holds one GPS fix and moves it to and from a binary stream. write puts deviceTime, longitude,
 * latitude and speed in that fixed order, 28 bytes in all, and read takes them back in the same
 * order, setting gpsTime to 0 because the stream does not carry it.
 */
package rhen.taxiandroid.protocol

import java.io.DataInput
import java.io.DataOutput
import java.util.Objects

data class GPSPointRecord(
    val deviceTime: Long,
    val longitude: Double,
    val latitude: Double,
    val speed: Float,
    val gpsTime: Long
) {
    // gpsTime is not part of equality nor of the hash code
    override fun equals(other: Any?): Boolean =
        other is GPSPointRecord && deviceTime == other.deviceTime && longitude == other.longitude &&
                latitude == other.latitude && speed == other.speed

    override fun hashCode(): Int = Objects.hash(deviceTime, longitude, latitude, speed)

    companion object {
        fun read(in_: DataInput): GPSPointRecord {
            val deviceTime = in_.readLong()
            val longitude = in_.readDouble()
            val latitude = in_.readDouble()
            val speed = in_.readFloat()
            return GPSPointRecord(deviceTime, longitude, latitude, speed, 0L)
        }

        fun write(out: DataOutput, point: GPSPointRecord) {
            out.writeLong(point.deviceTime)
            out.writeDouble(point.longitude)
            out.writeDouble(point.latitude)
            out.writeFloat(point.speed)
        }
    }

}
