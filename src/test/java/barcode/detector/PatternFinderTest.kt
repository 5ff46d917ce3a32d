/*
 * Runs PatternFinder.detect on a PDF417 symbol drawn by ZXing's writer and on a blank image. The
 * symbol must give exactly one result with all eight corner slots filled, and the blank image must
 * give none.
 */
package barcode.detector

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.BitMatrix
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.pdf417.PDF417Writer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PatternFinderTest {

    private fun bitmap(m: BitMatrix): BinaryBitmap {
        // Set modules become opaque black and clear ones -1, which is opaque white in ARGB. Pixel
        // index it maps to column it % width and row it / width.
        val pixels = IntArray(m.width * m.height) { if (m.get(it % m.width, it / m.width)) 0xFF000000.toInt() else -1 }
        return BinaryBitmap(HybridBinarizer(RGBLuminanceSource(m.width, m.height, pixels)))
    }

    @Test
    fun findsStartAndStopPatterns() {
        val code = PDF417Writer().encode("ORDER 12345, LENINA 1", BarcodeFormat.PDF_417, 600, 200)
        val result = PatternFinder.detect(bitmap(code), null, false)
        assertEquals(1, result.points.size)
        val corners = result.points[0] as Array<*>
        // slots 0..3 from the start guard, 4..7 from the stop guard
        corners.forEach { assertNotNull(it) }
    }

    @Test
    fun findsNothingWithoutBarcode() {
        val result = PatternFinder.detect(bitmap(BitMatrix(600, 200)), null, false)
        assertTrue(result.points.isEmpty())
    }
}
