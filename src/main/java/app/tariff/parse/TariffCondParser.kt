/*
 * Parses a ":"-separated list of tariff conditions into TariffCond objects, each condition being a
 * ";"-separated record. Fields 0 to 4 are required, fields 5 and 6 are not read, and fields 7 to
 * 10 are optional, each with its own guard so a missing one keeps its default. The tarificator
 * text in field 1 goes to TarificatorParser, and the time limits and map region go to their own
 * parsers.
 */
package app.tariff.parse

import rhen.taxiandroid.protocol.MapRayon
import rhen.taxiandroid.protocol.PacketPrefsCommon
import rhen.taxiandroid.protocol.TariffCond
import rhen.taxiandroid.protocol.TimeLimits

object TariffCondParser {

    fun parse(tariffcond: String): ArrayList<TariffCond> {
        val tariffcondλist = ArrayList<TariffCond>()
        try {
            val tarconds = PacketPrefsCommon.split(tariffcond, ":")
            if (tarconds.size > 0) {
                if (tariffcond != "") {
                    for (i in tarconds.indices) {
                        val tariffT = tarconds[i]
                        val tari = PacketPrefsCommon.split(tariffT, ";")
                        val id = tari[0].toInt()
                        val tar = tari[1]
                        val type = tari[2].toInt()
                        // Both prices pass through Float before Double, so "0.1" is stored as
                        // about 0.10000000149 rather than 0.1.
                        val stoiP = tari[3].toFloat()
                        val stoiM = tari[4].toFloat()

                        var intervalsλist: TimeLimits? = null
                        // A missing field 7 leaves null, but a present malformed one gives an
                        // empty TimeLimits, since TimeLimitsParser catches its own errors; field 8
                        // behaves the same with MapRayonParser.
                        try {
                            val interval = tari[7]
                            intervalsλist = TimeLimitsParser.parse(interval)
                        } catch (_: Exception) {
                        }

                        var rayon: MapRayon? = null
                        try {
                            val snayon = tari[8]
                            rayon = MapRayonParser.parse(snayon)
                        } catch (_: Exception) {
                        }

                        var dayType = 1
                        try {
                            dayType = tari[9].toInt()
                        } catch (_: Exception) {
                        }

                        var zone = 0
                        try {
                            zone = tari[10].toInt()
                        } catch (_: Exception) {
                        }

                        // TarificatorParser catches its own errors, so unreadable text here gives
                        // a tarificator with id -1 instead of ending the loop.
                        val t = TarificatorParser.parse(tar)
                        val tariffCond = TariffCond(
                                id,
                                t,
                                type,
                                stoiP.toDouble(),
                                stoiM.toDouble(),
                                rayon,
                                intervalsλist,
                                dayType,
                                zone
                        )
                        tariffcondλist.add(tariffCond)
                    }
                }
            }
        } catch (_: Exception) {
        }
        return tariffcondλist
    }
}
