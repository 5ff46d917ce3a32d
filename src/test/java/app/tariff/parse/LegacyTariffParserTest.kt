/*
 * Checks that TaxometrTariffParser.parseTariff splits a text tariff into its header, its
 * conditions, each condition's tarificator, time window and district, and that a malformed field
 * stops only the part it belongs to. Names inside the text are written as hex-encoded UTF-8 built
 * with hex, and the time-window checks use fixed instants from at.
 */
package app.tariff.parse

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.math.BigDecimal
import java.util.Calendar

/** The legacy text tariff ($ tariff, : conditions, ; fields, ^ tarificator, * | time windows, = + district points). */
class LegacyTariffParserTest {

    /**
     * Encodes a string as uppercase hex of its UTF-8 bytes, two digits per byte, so each Cyrillic
     * letter, at two bytes, becomes four hex digits.
     */
    private fun hex(s: String) = s.toByteArray(Charsets.UTF_8).joinToString("") { "%02X".format(it) }

    /**
     * Returns a Date on the day the window in limits covers, at the given hour with zero minutes
     * and seconds; the milliseconds keep whatever the current time had.
     */
    private fun at(hour: Int) = Calendar.getInstance().apply { set(2024, Calendar.FEBRUARY, 1, hour, 0, 0) }.time

    @Test
    fun everyPartOfATariffLandsInItsField() {
        // The asserts below read the caret-separated fields back in order as name, costkm 20,
        // costidle 120, costposad 100, mincost 150, ratio 1, minSpeed 5, an unchecked 0,
        // maxFreeStandTime 180, the caption, costChangeRoute 50 and timeMoveCost 2.
        val tarificator = "1^${hex("Город")}^20^120^100^150^1^5^0^180^${hex("Город %dv%")}^50^2"
        // One window from 08:00 to 20:00 on the day at() uses, so at(12) falls inside it and
        // at(21) after it.
        val limits = "1|01.02.2024 08.00.00|01.02.2024 20.00.00"
        // Four corners joined by '=' that span 37.5 to 37.7 and 55.7 to 55.8, so the point 37.6,
        // 55.75 lies inside and 37.6, 55.85 lies above.
        val rayon = "0+37.5+55.7=0+37.7+55.7=0+37.7+55.8=0+37.5+55.8"
        // Fields are separated by ';' and conditions by ':'. The first condition reads back as idx
        // 7, tarificator, priority 3, fromkm 2.5, fromtime 10, two fields left as x, window,
        // district, groupCost 4 and routeNum 1. The second ends after fromtime and gets groupCost
        // 1 and routeNum 0.
        val conds = "7;$tarificator;3;2.5;10;x;x;$limits;$rayon;4;1:8;2^${hex("Ночь")}^30;0;0;0"
        // Header fields are separated by '$': index 3, the hex name, the conditions, three fields
        // left as x, and then 10 and 5, which read back as baseRound and finishRound.
        val t = TaxometrTariffParser.parseTariff("3$${hex("Межгород")}$$conds\$x\$x\$x$10$5")

        assertEquals(3, t.idx)
        assertEquals("Межгород", t.name)
        assertEquals(BigDecimal(10), t.baseRound)
        assertEquals(BigDecimal(5), t.finishRound)
        assertEquals(2, t.tariffcondList.size)
        val c = t.tariffcondList[0]
        assertEquals(listOf(7, 3, 4, 1), listOf(c.idx, c.priority, c.groupCost, c.routeNum))
        assertEquals(2.5, c.fromkm, 0.0)
        assertEquals(10.0, c.fromtime, 0.0)
        val f = c.tarificator
        assertEquals("Город", f.name)
        assertEquals(listOf(20, 120, 100, 150, 1, 5, 50, 2).map { BigDecimal(it) },
            listOf(f.costkm, f.costidle, f.costposad, f.mincost, f.ratio, f.minSpeed, f.costChangeRoute, f.timeMoveCost))
        assertEquals(180, f.maxFreeStandTime)
        assertEquals("Город %dv%", f.taxCaption)
        assertTrue(c.timelimits!!.getIsBetween(at(12)))
        assertFalse(c.timelimits!!.getIsBetween(at(21)))
        assertTrue(c.maprayon!!.getIsInner(37.6, 55.75))
        assertFalse(c.maprayon!!.getIsInner(37.6, 55.85))

        val plain = t.tariffcondList[1]
        assertEquals("Ночь", plain.tarificator.name)
        assertEquals(BigDecimal(30), plain.tarificator.costkm)
        assertNull(plain.timelimits)
        assertNull(plain.maprayon)
        assertEquals(listOf(1, 0), listOf(plain.groupCost, plain.routeNum))
    }

    @Test
    fun aBadFieldKeepsWhatCameBeforeIt() {
        // In good, costidle is zz, the window's dates are bad and the district's first point lacks
        // a coordinate. In broken, fromkm is x.
        val good = "1;9^${hex("A")}^15^zz^7;0;0;0;x;x;1|bad|bad;0+37.5=0+37.7+55.7;2;0"
        val broken = "2;9^${hex("B")}^15;0;x;0"
        val after = "3;9^${hex("C")}^15;0;0;0"
        // The last header field is zz where finishRound's number stands.
        val t = TaxometrTariffParser.parseTariff("4$${hex("Х")}$$good:$broken:$after\$x\$x\$x\$zz")

        assertEquals("Х", t.name)
        assertEquals("a bad divisor leaves both at one", listOf(BigDecimal.ONE, BigDecimal.ONE), listOf(t.baseRound, t.finishRound))
        // broken ends the list, so after, with idx 3, is never read even though it is well formed.
        assertEquals("a bad required field ends the list", listOf(1), t.tariffcondList.map { it.idx })
        val c = t.tariffcondList[0]
        assertEquals(BigDecimal(15), c.tarificator.costkm)
        assertEquals("the fields after a bad amount stay zero", listOf(BigDecimal.ZERO, BigDecimal.ZERO),
            listOf(c.tarificator.costidle, c.tarificator.costposad))
        assertTrue("a bad time window gives none", c.timelimits!!.timeIntList.isEmpty())
        assertTrue("one bad point drops the district", c.maprayon!!.pointList.isEmpty())
        assertEquals(2, c.groupCost)
    }
}
