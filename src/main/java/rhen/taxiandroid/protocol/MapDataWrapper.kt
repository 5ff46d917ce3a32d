/*
 * Stores typed values as strings in a mutable map that the caller supplies, and puts write into
 * that same map, so the caller sees them. Each getter parses the string back and returns the given
 * default when the key is absent or the text does not parse.
 */
package rhen.taxiandroid.protocol

import java.math.BigDecimal
import java.math.BigInteger
import java.util.Date

class MapDataWrapper(private val map: MutableMap<String, String>) {

    private fun getValueOrNull(key: String): String? = map[key]

    operator fun contains(key: String) = map.containsKey(key)

    fun getBigDecimal(key: String, defaultValue: BigDecimal): BigDecimal = getValueOrNull(key)?.toBigDecimalOrNull() ?: defaultValue

    fun getBigInteger(key: String, defaultValue: BigInteger): BigInteger = getValueOrNull(key)?.toBigIntegerOrNull() ?: defaultValue

    /**
     * Any stored text other than "1", including "0" or an empty string, reads as false rather than
     * as the default.
     */
    fun getBool(key: String, defaultValue: Boolean): Boolean = getValueOrNull(key)?.let { it == "1" } ?: defaultValue

    /**
     * An empty string, as written for a null date, counts as missing; any other value is read as
     * epoch milliseconds.
     */
    fun getDateTime(key: String, defaultValue: Date): Date = getValueOrNull(key)?.takeIf { it.isNotEmpty() }?.toLongOrNull()?.let(::Date) ?: defaultValue

    fun getDouble(key: String, defaultValue: Double): Double = getValueOrNull(key)?.toDoubleOrNull() ?: defaultValue

    fun getInt(key: String, defaultValue: Int): Int = getValueOrNull(key)?.toIntOrNull() ?: defaultValue

    fun getLong(key: String, defaultValue: Long): Long = getValueOrNull(key)?.toLongOrNull() ?: defaultValue

    fun getString(key: String, defaultValue: String): String = getValueOrNull(key) ?: defaultValue

    fun putBigDecimal(key: String, value: BigDecimal) {
        // Plain notation keeps exponents out of the stored text, for example 1E+3 is stored as
        // "1000".
        val s = value.toPlainString()
        map[key] = s
    }

    fun putBigInteger(key: String, value: BigInteger) {
        val s = value.toString()
        map[key] = s
    }

    fun putBool(key: String, value: Boolean) {
        map[key] = if (value) "1" else "0"
    }

    fun putDateTime(key: String, value: Date?) {
        // A null date is stored as an empty string, which getDateTime then reads as its default.
        val s = value?.time?.toString() ?: ""
        map[key] = s
    }

    fun putDouble(key: String, value: Double) {
        map[key] = value.toString()
    }

    fun putInt(key: String, value: Int) {
        map[key] = value.toString()
    }

    fun putLong(key: String, value: Long) {
        map[key] = value.toString()
    }

    fun putString(key: String, value: String?) {
        map[key] = value ?: ""
    }

    override fun toString(): String = map.toString()
}
