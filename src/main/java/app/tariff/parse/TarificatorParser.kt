/*
 * Builds a Tarificator from a "^"-separated text. Field 0 is an id, field 1 a hex-encoded name,
 * fields 2 to 7 decimals, field 8 is not read, and fields 9 to 12 are an integer, a hex-encoded
 * string and two more decimals. Parsing never throws: anything not read keeps its default.
 * Constructor arguments that the text does not carry get fixed values.
 */
package app.tariff.parse

import java.math.BigDecimal
import rhen.taxiandroid.protocol.PacketPrefsCommon
import rhen.taxiandroid.protocol.Tarificator

internal object TarificatorParser {
    fun parse(text: String): Tarificator {
        var id = -1
        var name = ""
        var poezdka = BigDecimal.ZERO
        var posadWoKm = BigDecimal.ZERO
        var posadSKm = BigDecimal.ZERO
        var minWoKm = BigDecimal.ZERO
        var minSKm = BigDecimal.ZERO
        var minSostKm = BigDecimal.ZERO
        var gorodSostProc = 0
        var reserv1 = ""
        var reserv2 = BigDecimal.ZERO
        var reserv3 = BigDecimal.ZERO
        // Fields are read in order; after the first failure the rest keep their defaults
        try {
            val tarificator = PacketPrefsCommon.split(text, "^")
            id = tarificator[0].toInt()
            // Id and name share the outermost try, so if the id fails the name stays empty too.
            name = TaxometrTariffParser.decodeHex(tarificator[1])
            reserv1 = ""

            // Each decimal sits one level deeper than the one before it. For "5^^100^x", id is 5,
            // name is empty and poezdka is 100. Every later field keeps its default because "x" is
            // not a number.
            try {
                poezdka = BigDecimal(tarificator[2])
                reserv1 = ""
                try {
                    posadWoKm = BigDecimal(tarificator[3])
                    reserv1 = ""
                    try {
                        posadSKm = BigDecimal(tarificator[4])
                        reserv1 = ""
                        try {
                            minWoKm = BigDecimal(tarificator[5])
                            reserv1 = ""
                            try {
                                minSKm = BigDecimal(tarificator[6])
                                reserv1 = ""
                                try {
                                    minSostKm = BigDecimal(tarificator[7])
                                    // The last four fields share one try. A bad integer leaves all
                                    // four at their defaults, while a bad reserv2 keeps the
                                    // integer and reserv1 that were already set.
                                    try {
                                        gorodSostProc = tarificator[9].toInt()
                                        reserv1 = TaxometrTariffParser.decodeHex(tarificator[10])
                                        reserv2 = BigDecimal(tarificator[11])
                                        reserv3 = BigDecimal(tarificator[12])
                                    } catch (_: Exception) {
                                    }
                                } catch (_: Exception) {
                                }
                            } catch (_: Exception) {
                            }
                        } catch (_: Exception) {
                        }
                    } catch (_: Exception) {
                    }
                } catch (_: Exception) {
                }
            } catch (_: Exception) {
            }
        } catch (_: Exception) {
        }

        // BigDecimal.ONE, 0 and the final BigDecimal.ZERO are fixed here and are not read from the
        // text.
        val t = Tarificator(
                id,
                name,
                poezdka,
                posadWoKm,
                posadSKm,
                minWoKm,
                minSKm,
                minSostKm,
                gorodSostProc,
                reserv1,
                BigDecimal.ONE,
                reserv2,
                reserv3,
                0,
                BigDecimal.ZERO
        )
        return t
    }
}
