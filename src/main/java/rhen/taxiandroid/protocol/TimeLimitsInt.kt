/*
 * One numbered interval between two dates, tested by comparing epoch milliseconds.
 */
package rhen.taxiandroid.protocol

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
data class TimeLimitsInt(
        val idx: Int,
        val timeBegin: java.util.Date,
        val timeEnd: java.util.Date
) : java.io.Serializable {
    /**
     * Both ends are inclusive, so d equal to timeBegin or timeEnd matches; if timeBegin is after
     * timeEnd, nothing matches.
     */
    fun getIsBetween(d: java.util.Date): Boolean {
        return d.time >= timeBegin.time && d.time <= timeEnd.time
    }
}
