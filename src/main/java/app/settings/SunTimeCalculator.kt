/*
 * getSunrise and getSunset both call compute, which runs one chain of solar formulas and differs
 * only in the starting hour guess and in which side of the hour angle it takes. The day of year
 * comes from the date read in the given time zone, and the result is that calendar date at 00:00
 * UTC plus the computed UT hours.
 */
package app.settings

import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.tan

/**
 * Sunrise and sunset at a point for the calendar day of a date in a time zone (the almanac
 * algorithm, official zenith 90°50'). The times are instants on that day's UT clock; null when the
 * sun does not rise or set there that day.
 */
class SunTimeCalculator {

    fun getSunrise(latitude: Double, longitude: Double, date: Date, timeZone: TimeZone): Date? =
        compute(latitude, longitude, date, timeZone, true)

    fun getSunset(latitude: Double, longitude: Double, date: Date, timeZone: TimeZone): Date? =
        compute(latitude, longitude, date, timeZone, false)

    private fun compute(latitude: Double, longitude: Double, date: Date, timeZone: TimeZone, rising: Boolean): Date? {
        val day = Calendar.getInstance(timeZone)
        day.time = date
        val lngHour = longitude / 15
        // t is the day of year plus a guessed event time: 6 h local for sunrise, 18 h for sunset,
        // shifted by longitude in hours; e.g. longitude 37.5 gives lngHour 2.5 and a sunrise t of
        // day + 0.1458.
        val t = day.get(Calendar.DAY_OF_YEAR) + ((if (rising) 6.0 else 18.0) - lngHour) / 24
        val m = 0.9856 * t - 3.289
        val l = norm(m + 1.916 * sin(rad(m)) + 0.020 * sin(rad(2 * m)) + 282.634, 360.0)
        var ra = norm(deg(atan(0.91764 * tan(rad(l)))), 360.0)
        // Moves the right ascension into the same 90° quadrant as l, then into hours; e.g. l = 100
        // gives an atan result normalised to about 280.9, so 280.9 + 90 - 270 = 100.9°, or 6.73 h.
        ra = (ra + floor(l / 90) * 90 - floor(ra / 90) * 90) / 15
        val sinDec = 0.39782 * sin(rad(l))
        val cosDec = cos(asin(sinDec))
        val cosH = (cos(rad(90.833)) - sinDec * sin(rad(latitude))) / (cosDec * cos(rad(latitude)))
        // cosH above 1 means the sun never rises there that day, below -1 that it never sets.
        if (cosH > 1 || cosH < -1) return null
        val h = (if (rising) 360 - deg(acos(cosH)) else deg(acos(cosH))) / 15
        val ut = norm(h + ra - 0.06571 * t - 6.622 - lngHour, 24.0)

        val result = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        result.clear()
        result.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
        // Seconds are truncated; e.g. ut 5.25 adds 18900 s, giving 05:15:00 UTC.
        result.add(Calendar.SECOND, (ut * 3600).toInt())
        return result.time
    }

    private fun rad(d: Double) = Math.toRadians(d)
    private fun deg(r: Double) = Math.toDegrees(r)
    /**
     * Kotlin's % keeps the sign of v, so the range is added back before the second %: norm(-30.0,
     * 360.0) gives 330.0.
     */
    private fun norm(v: Double, range: Double) = ((v % range) + range) % range
}
