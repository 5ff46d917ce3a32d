/*
 * Turns a text of "="-separated points into a MapRayon. Each point is "+"-separated; X and Y are
 * its second and third fields, and the first field is not read.
 */
package app.tariff.parse

import rhen.taxiandroid.protocol.MapRayon
import rhen.taxiandroid.protocol.MapRayonPoint
import rhen.taxiandroid.protocol.PacketPrefsCommon

internal object MapRayonParser {

    fun parse(tl: String): MapRayon {
        var maprayon = MapRayon(ArrayList())
        try {
            val rayons = PacketPrefsCommon.split(tl, "=")
            // Text of zero or one character yields the empty MapRayon.
            if (tl.length > 1) {
                // Points collect in a local list, so one malformed point discards every point and
                // the empty MapRayon is returned.
                val rayonPoints = ArrayList<MapRayonPoint>()
                for (i in rayons.indices) {
                    val point = rayons[i]
                    val P1 = PacketPrefsCommon.split(point, "+")
                    val X = P1[1].toDouble()
                    val Y = P1[2].toDouble()
                    rayonPoints.add(MapRayonPoint(X, Y))
                }
                maprayon = MapRayon(rayonPoints)
            }
        } catch (_: Exception) {
        }
        return maprayon
    }
}
