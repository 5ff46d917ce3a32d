/*
 * Parses a "$"-separated tariff record into a TaxometrTariff and supplies the hex decoder that
 * TarificatorParser also uses. Fields 0, 1, 2, 6 and 7 are read. Field 2 holds the conditions text
 * handed to TariffCondParser, and the GPS grid is always left empty.
 */
package app.tariff.parse

import java.math.BigDecimal
import rhen.taxiandroid.protocol.GpsTariffGrid
import rhen.taxiandroid.protocol.PacketPrefsCommon
import rhen.taxiandroid.protocol.Polygon
import rhen.taxiandroid.protocol.TariffingMatrixLine
import rhen.taxiandroid.protocol.tariff.TaxometrTariff

object TaxometrTariffParser {
    private val HEX_DIGITS = "0123456789ABCDEF"

    // Decodes an upper-case hex string into UTF-8 text
    fun decodeHex(hex: String): String {
        // The output has half as many bytes as the input has characters, so an odd trailing
        // character is dropped.
        val res = ByteArray(hex.length / 2)
        try {
            val l = hex.length / 2
            for (i in 0 until l) {
                res[i] = (HEX_DIGITS.indexOf(hex[2 * i]) * 16 + HEX_DIGITS.indexOf(hex[2 * i + 1])).toByte()
            }
        } catch (_: Exception) {
        }
        return String(res)
    }

    fun parseTariff(tariffText: String): TaxometrTariff {
        var id = -1
        var name = "НЕ УКАЗАН"
        var tariffcond = ""
        var delitliAbonenta = BigDecimal.ONE
        var delitPitaniye = BigDecimal.ONE
        try {
            // Fields are assigned in order inside one try, so a failure keeps the defaults for
            // that field and every field after it; only field 7 has its own guard.
            val tariffArray = PacketPrefsCommon.split(tariffText, "$")
            id = tariffArray[0].toInt()
            name = decodeHex(tariffArray[1])
            tariffcond = tariffArray[2]
            delitliAbonenta = BigDecimal(tariffArray[6])
            try {
                delitPitaniye = BigDecimal(tariffArray[7])
            } catch (_: Exception) {
            }
        } catch (_: Exception) {
        }

        // This runs outside the try. If no conditions text was read, it stays the empty string,
        // which yields an empty list.
        val tariffcondλist = TariffCondParser.parse(tariffcond)
        return TaxometrTariff(
                id,
                name,
                tariffcondλist,
                GpsTariffGrid(ArrayList<Polygon>(), ArrayList<TariffingMatrixLine>()),
                delitliAbonenta,
                delitPitaniye,
                BigDecimal.ZERO,
                false
        )
    }
}
