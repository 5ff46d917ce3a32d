/*
 * Implements AddressRecord.ICoder by converting strings to and from Base64 over their UTF-8 bytes,
 * with one lazily created shared instance.
 */
package app.settings

import android.util.Base64
import rhen.taxiandroid.protocol.AddressRecord

class Base64Coder : AddressRecord.ICoder {
    override fun decode(input: String): String {
        val raw = Base64.decode(input, Base64.DEFAULT)
        return String(raw, Charsets.UTF_8)
    }

    override fun encode(input: String): String {
        val bytes = input.toByteArray(Charsets.UTF_8)
        // With DEFAULT flags the output wraps long lines and ends with a newline.
        return Base64.encodeToString(bytes, Base64.DEFAULT)
    }

    companion object {
        private var coder: Base64Coder? = null
        fun getInstance(): Base64Coder = coder ?: Base64Coder().apply { coder = this }
    }
}
