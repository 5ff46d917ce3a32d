/*
 * Parses a ":"-separated list of ";"-separated trip records into a Vector of TripMInfo. Fields 0
 * to 6 and field 9 are required. Field 6 goes through TarificatorParser, which never throws.
 * Fields 7, 8 and 10 to 13 each sit in their own try, so a missing or bad one keeps its fallback.
 */
package app.tariff.parse

import java.math.BigDecimal
import java.util.Calendar
import java.util.Vector
import rhen.taxiandroid.protocol.PacketPrefsCommon
import rhen.taxiandroid.protocol.TripMInfo

object TripMInfoListParser {
    fun parse(tripMList: String): Vector<TripMInfo> {
        val tripMapInfoList = Vector<TripMInfo>()
        // A malformed entry stops parsing; entries read so far are returned
        try {
            val trips = PacketPrefsCommon.split(tripMList, ":")
            // Input of zero or one character yields an empty Vector.
            if (tripMList.length > 1) {
                for (trp in trips) {
                    val trip = PacketPrefsCommon.split(trp, ";")
                    val idtmap = trip[0].toInt()
                    val cost = BigDecimal(trip[1])
                    val latitude = trip[2].toDouble()
                    val longitude = trip[3].toDouble()
                    val sTime = trip[4].toLong()
                    val fTime = trip[5].toLong()
                    val tariff = TarificatorParser.parse(trip[6])
                    // This is taken once per record. When both date fields fall back, dateOff and
                    // dateSys hold this same Date instance.
                    val dateOn = Calendar.getInstance().time
                    var dateOff = dateOn
                    try {
                        dateOff = PacketPrefsCommon.stringToDate(trip[7])
                    } catch (_: Exception) {
                    }

                    var dateSys = dateOn
                    try {
                        dateSys = PacketPrefsCommon.stringToDate(trip[8])
                    } catch (_: Exception) {
                    }

                    // Unlike the fields around it, status has no fallback, so a record without a
                    // valid field 9 is never added.
                    val status = trip[9].toLong()
                    var opened = -1
                    try {
                        opened = trip[10].toInt()
                    } catch (_: Exception) {
                    }

                    var owner = 1
                    try {
                        owner = trip[11].toInt()
                    } catch (_: Exception) {
                    }

                    var priceext = 0
                    try {
                        priceext = trip[12].toInt()
                    } catch (_: Exception) {
                    }

                    var discount = 0L
                    try {
                        // The discount is read as Int and then widened, so a value beyond Int
                        // range, such as 3000000000, falls back to 0.
                        discount = trip[13].toInt().toLong()
                    } catch (_: Exception) {
                    }

                    // The final argument is always 0 and is not read from the text.
                    val tripInfo = TripMInfo(
                            idtmap,
                            cost,
                            latitude,
                            longitude,
                            sTime,
                            fTime,
                            tariff,
                            dateOff,
                            dateSys,
                            status,
                            opened,
                            owner,
                            priceext,
                            discount,
                            0
                    )
                    tripMapInfoList.addElement(tripInfo)
                }
            }
        } catch (_: Exception) {
        }
        return tripMapInfoList
    }
}
