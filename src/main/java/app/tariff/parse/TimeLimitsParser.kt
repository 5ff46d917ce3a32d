/*
 * Parses "*"-separated time intervals into a TimeLimits. Each interval is "|"-separated into an
 * integer type and two dates.
 */
package app.tariff.parse

import java.util.ArrayList
import rhen.taxiandroid.protocol.PacketPrefsCommon
import rhen.taxiandroid.protocol.TimeLimits
import rhen.taxiandroid.protocol.TimeLimitsInt

internal object TimeLimitsParser {
    fun parse(tl: String): TimeLimits {
        var timelimit = TimeLimits(ArrayList())
        try {
            val reg = PacketPrefsCommon.split(tl, "*")
            // Input of zero or one character gives the empty TimeLimits.
            if (tl.length > 1) {
                // Entries collect in a local list, so one malformed entry discards all of them and
                // the empty TimeLimits is returned.
                val listreg = ArrayList<TimeLimitsInt>()
                for (t in reg) {
                    val di = PacketPrefsCommon.split(t, "|")
                    val typeInt = di[0].toInt()
                    val dateInt1 = PacketPrefsCommon.stringToDate(di[1])
                    val dateInt2 = PacketPrefsCommon.stringToDate(di[2])
                    listreg.add(TimeLimitsInt(typeInt, dateInt1, dateInt2))
                }
                timelimit = TimeLimits(listreg)
            }
        } catch (_: Exception) {
        }
        return timelimit
    }
}
