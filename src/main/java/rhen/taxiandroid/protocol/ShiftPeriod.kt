/*
 * Stores a shift's start and end as epoch milliseconds under two fixed keys of a MapDataWrapper.
 * read undoes write, returning null unless both keys are present.
 */
package rhen.taxiandroid.protocol

import java.util.Date

data class ShiftPeriod(
    val startTime: Date,
    val endTime: Date
) {
    fun write(content: MapDataWrapper) {
        content.putLong(PARAM_START_TIME, startTime.time)
        content.putLong(PARAM_END_TIME, endTime.time)
    }

    companion object {
        private const val PARAM_START_TIME = "startTime"
        private const val PARAM_END_TIME = "endTime"

        fun read(content: MapDataWrapper): ShiftPeriod? {
            // The 0 defaults never take effect because both keys are checked first.
            return (if (content.contains(PARAM_START_TIME) && content.contains(PARAM_END_TIME))
                ShiftPeriod(
                    Date(content.getLong(PARAM_START_TIME, 0)),
                    Date(content.getLong(PARAM_END_TIME, 0))
                )
            else
                null)
        }
    }
}
