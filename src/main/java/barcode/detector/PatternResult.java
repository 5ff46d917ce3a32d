/*
 * Holds what PatternFinder.detect returns: the matrix that was searched, possibly a rotated copy,
 * and the list of eight-point corner arrays found in it.
 */
package barcode.detector;

import com.google.zxing.common.BitMatrix;

import java.util.List;

public final class PatternResult {
    private final BitMatrix bits;
    private final List points;

    public PatternResult(BitMatrix bits, List points) {
        this.bits = bits;
        this.points = points;
    }

    public BitMatrix getBits() {
        return bits;
    }

    public List getPoints() {
        return points;
    }
}
