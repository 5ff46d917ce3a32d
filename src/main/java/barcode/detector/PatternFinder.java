/*
 * Finds start and stop guard patterns in a binarized image by matching the widths of pixel runs
 * along rows to fixed proportions. findAllPatterns calls locatePatterns, which runs findPattern
 * for the start scheme and then, from the start's top-right corner, for the stop scheme.
 * findPattern tests rows with findRunBounds, which scores each window of runs with patternError.
 * Each hit is an eight-point corner array added to a list, and detect repeats the search once on a
 * copy rotated by 180 degrees if the first pass finds nothing.
 */
package barcode.detector;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Finds start and stop guard patterns of barcodes row by row.
 */
public abstract class PatternFinder {

    /**
     * Relative widths of alternating runs, black first: eight runs for the start pattern, nine for
     * the stop pattern.
     */
    private static final int[] startWidths = new int[]{8, 1, 1, 1, 1, 1, 1, 3};
    private static final int[] stopWidths = new int[]{7, 1, 1, 3, 1, 1, 1, 2, 1};
    /**
     * Result slots for findPattern's top-left, top-right, bottom-left and bottom-right corners:
     * start corners go to 0, 4, 1, 5 and stop corners to 6, 2, 7, 3.
     */
    private static final int[] firstIndexes = new int[]{0, 4, 1, 5};
    private static final int[] secondIndexes = new int[]{6, 2, 7, 3};

    private static void placeByIndex(ResultPoint[] dst, ResultPoint[] src, int[] ind) {
        for (int i = 0; i < ind.length; i++)
            dst[ind[i]] = src[i];
    }

    /**
     * The returned matrix is the one that was searched, which is a rotated copy after a retry, so
     * the points are in its coordinates; the list may be empty.
     */
    public static PatternResult detect(BinaryBitmap image, Map hints, boolean tryHarder) throws NotFoundException {
        BitMatrix matrix = image.getBlackMatrix();
        List points = findAllPatterns(tryHarder, matrix);

        // retry on the rotated image
        if (points.isEmpty()) {
            matrix = matrix.clone();
            matrix.rotate180();
            points = findAllPatterns(tryHarder, matrix);
        }

        return new PatternResult(matrix, points);
    }

    /**
     * Without tryHarder the first hit ends the search. Otherwise a hit restarts the search at the
     * stop's top-right corner, or at the start's when no stop was found. A miss right after a hit
     * jumps to 5 rows below the lowest bottom corner so far, and any other miss ends the loop.
     */
    private static List findAllPatterns(boolean tryHarder, BitMatrix matrix) {
        int maxI = matrix.getHeight();

        List patterns = new ArrayList();

        boolean prewResultPointCenter = false;
        int jSkip = 0;

        for (int i = 0; i < maxI; ) {
            ResultPoint points[] = locatePatterns(matrix, i, jSkip);
            if ((points[0] != null) || (points[3] != null)) {
                patterns.add(points);
                if (!tryHarder)
                    break;
                prewResultPointCenter = true;
                // findPattern sets all four corners or none, so an empty slot 2 means a start was
                // found and slot 4 is set.
                if (points[2] != null) {
                    jSkip = (int) points[2].getX();
                    i = (int) points[2].getY();
                } else {
                    jSkip = (int) points[4].getX();
                    i = (int) points[4].getY();
                }
            } else if (prewResultPointCenter) {
                // continue below the lowest pattern found so far
                for (ResultPoint[] cur : (List<ResultPoint[]>) patterns) {
                    if (cur[1] != null)
                        i = (int) Math.max(i, cur[1].getY());
                    if (cur[3] != null)
                        i = Math.max(i, (int) cur[3].getY());
                }
                i += 5;
                jSkip = 0;
                prewResultPointCenter = false;
            } else {
                break;
            }
        }
        return patterns;
    }

    /**
     * Counts alternating run lengths on row y, from x up to len, into buff, which is cleared first
     * and must be as long as scheme. Returns the start and end of the first window that scores
     * below 0.42, or null. The end is the first pixel past the window, or len - 1 if the row ends
     * inside it.
     */
    private static int[] findRunBounds(BitMatrix matrix, int x, int y, int len, boolean toUp, int scheme[], int buff[]) {
        Arrays.fill(buff, 0, buff.length, 0);

        // Backs up over at most 3 black pixels, never past column 0, so a start point inside the
        // first bar still reaches its left edge.
        int maxNoisePixels = 3;
        int k = 0;
        //find beginning of piece of line
        while (matrix.get(x, y) && x > 0 && k++ < maxNoisePixels) {
            x--;
        }

        int colorI = 0;
        int xstart = x;

        for (; x < len; x++) {
            if (matrix.get(x, y) != toUp)
                buff[colorI]++;
            else {
                // A failed window drops its first black and white runs and moves xstart past them,
                // so the window stays black-first and the new run fills the second-to-last slot.
                if (colorI == buff.length - 1) {
                    if (patternError(buff, scheme, 0.8f) < 0.42f) {
                        return new int[]{xstart, x};
                    }

                    // Shift counters left by two
                    xstart += buff[0] + buff[1];
                    System.arraycopy(buff, 2, buff, 0, buff.length - 2);
                    buff[buff.length - 2] = 0;
                    buff[buff.length - 1] = 0;
                    colorI--;
                } else {
                    colorI++;
                }
                buff[colorI] = 1;
                toUp = !toUp;
            }

        }
        if (colorI == buff.length - 1 && patternError(buff, scheme, 0.8f) < 0.42f) {
            return new int[]{xstart, x - 1};
        }

        return null;
    }

    /**
     * y is the start row; returns four corners, all null if the guard spans fewer than 10 rows.
     */
    private static ResultPoint[] findPattern(BitMatrix matrix, int height, int width, int y, int searchedXFrom, int[] scheme) {
        ResultPoint[] points = new ResultPoint[4];
        int scanLineStart = y;
        int scanLineStride = 5;
        int buff[] = new int[scheme.length];
        boolean foundFirstLine = false;

        // Probes every fifth row until one matches, then steps up one row at a time, from the same
        // searchedXFrom, to the topmost matching row.
        while (scanLineStart < height) {
            int scanLine[] = findRunBounds(matrix, searchedXFrom, scanLineStart, width, false, scheme, buff);
            if (scanLine != null) {
                // move up while the pattern is still found
                while (scanLineStart > 0) {
                    int scanLine1[] = findRunBounds(matrix, searchedXFrom, scanLineStart - 1, width, false, scheme, buff);
                    if (scanLine1 == null)
                        break;
                    scanLine = scanLine1;
                    scanLineStart--;
                }
                points[0] = new ResultPoint(scanLine[0], scanLineStart);
                points[1] = new ResultPoint(scanLine[1], scanLineStart);
                foundFirstLine = true;
                break;
            } else {
                scanLineStart += scanLineStride;
            }
        }

        int scanLineEnd = scanLineStart + 1;
        if (foundFirstLine) {
            // Each lower row is searched from the last matched left edge, and both of its edges
            // must stay within 4 pixels of the previous match.
            int centerX[] = new int[]{(int) points[0].getX(), (int) points[1].getX()};

            int tolerance = 5;
            int maxMiddleLines = 25;
            int skippedLines = 0;
            for (; scanLineEnd < height; scanLineEnd++) {
                int scanLine2[] = findRunBounds(matrix, centerX[0], scanLineEnd, width, false, scheme, buff);
                if (scanLine2 != null && Math.abs(centerX[0] - scanLine2[0]) < tolerance
                        && Math.abs(centerX[1] - scanLine2[1]) < tolerance) {
                    centerX = scanLine2;
                    skippedLines = 0;
                } else {
                    if (skippedLines > maxMiddleLines)
                        break;
                    skippedLines++;
                }
            }
            // Up to 26 consecutive misses are tolerated; this steps back to the last matched row,
            // e.g. match at 40, misses on 41 to 66, break at 67, so 67 - 27 = 40.
            scanLineEnd -= skippedLines + 1;
            points[2] = new ResultPoint(centerX[0], scanLineEnd);
            points[3] = new ResultPoint(centerX[1], scanLineEnd);
        }

        // Corners are kept only if the bottom row minus the top row is at least 10; when nothing
        // matched, scanLineStart is already at or past height, so the check clears them.
        if (scanLineEnd - scanLineStart < 10) {
            Arrays.fill(points, null);
        }

        return points;
    }

    private static ResultPoint[] locatePatterns(BitMatrix matrix, int y, int searchedXFrom) {
        int height = matrix.getHeight();
        int width = matrix.getWidth();
        ResultPoint points[] = new ResultPoint[8];

        ResultPoint[] p = findPattern(matrix, height, width, y, searchedXFrom, startWidths);
        placeByIndex(points, p, firstIndexes);

        if (points[4] != null) {
            searchedXFrom = (int) points[4].getX();
            y = (int) points[4].getY();
        }

        p = findPattern(matrix, height, width, y, searchedXFrom, stopWidths);
        placeByIndex(points, p, secondIndexes);

        return points;
    }

    /**
     * Scales scheme to the run total and returns the summed deviation per pixel. It returns
     * infinity if there are fewer pixels than scheme units, or if any run deviates by more than
     * tolerance units. E.g. {17,2,2,2,2,2,2,5} against the start scheme gives unit 34/17 = 2 and
     * limit 1.6; the deviations are 1 and 1, so the score is 2/34 ≈ 0.06.
     */
    private static float patternError(int[] pattern, int[] scheme, float tolerance) {
        int len = pattern.length;
        int total = 0;
        int schemeWidth = 0;
        for (int i = 0; i < len; i++) {
            total += pattern[i];
            schemeWidth += scheme[i];
        }
        if (total < schemeWidth) {
            return Float.POSITIVE_INFINITY;
        }

        float unitBarWidth = (float) total / (float) schemeWidth;
        tolerance *= unitBarWidth;

        float totalVariance = 0.0f;
        for (int x = 0; x < len; x++) {
            int width = pattern[x];
            float scaledSchemeWidth = scheme[x] * unitBarWidth;
            float variance = width > scaledSchemeWidth ? width - scaledSchemeWidth : scaledSchemeWidth - width;
            if (variance > tolerance)
                return Float.POSITIVE_INFINITY;

            totalVariance += variance;
        }
        return totalVariance / (float) total;
    }

}
