/*
 * Immutable pair of a log message and its millisecond time, returned in LogDatabase batches;
 * equality and hash use both fields.
 */
package app.logging

class LogEntry(
    val message: String,
    val time: Long
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LogEntry) return false

        if (message != other.message) return false
        if (time != other.time) return false

        return true
    }

    override fun hashCode(): Int {
        var result = message.hashCode()
        result = 31 * result + time.hashCode()
        return result
    }

    override fun toString(): String {
        return "Message(message=$message, time=$time)"
    }


}
