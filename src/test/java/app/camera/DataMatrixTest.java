/*
 * These are round-trip tests for the Data Matrix reader. read encodes text with zxing, checks that
 * the writer chose the intended size, draws the symbol rotated on a frame scaled to fit, and
 * expects EdgeDetector, searching only with mask 1024, to return exactly that text with format
 * 1024 and corners near the drawn ones. The remaining tests check that a solid dark square gives
 * no result, and that BitStreamDecoder throws on streams that stop inside a segment.
 */
package app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Dimension;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

import org.junit.Test;

public class DataMatrixTest {
    /** Draws text as a rows x cols symbol turned by degrees and reads it back from the frame. */
    private static void read(String text, int rows, int cols, double degrees, Object... hints) {
        // The hints arrive as alternating key and value pairs, which are collected into the hint
        // map passed to the writer.
        Map<EncodeHintType, Object> map = new EnumMap<>(EncodeHintType.class);
        for (int i = 0; i < hints.length; i += 2) {
            map.put((EncodeHintType) hints[i], hints[i + 1]);
        }
        BitMatrix symbol = Barcodes.encode(BarcodeFormat.DATA_MATRIX, text, map);
        // The writer picks the size from the text and hints, so this confirms each case really
        // gets its intended rows x cols (height is rows, width is columns) before anything is
        // read.
        assertEquals(rows + "x" + cols, symbol.getHeight() + "x" + symbol.getWidth());
        // The division is integer division, done before max: 10 modules give 12 px per module, 22
        // give 5, 20 give 6, and 48 or 64 fall to the floor of 4.
        float module = Math.max(4, 120 / Math.max(rows, cols));
        // 1.5 times the longest side exceeds any rectangle's diagonal, so the symbol fits at every
        // angle, and 60 px add margin; the 10x10 case gives 180 + 60 = 240.
        int size = (int) (Math.max(rows, cols) * module * 1.5f) + 60;
        byte[] pixels = Barcodes.draw(symbol, size, size, module, degrees, 0);
        // A cold or busy JVM can reach the detector's 140 ms deadline, so it gets five tries.
        ArrayList<?> found = new ArrayList<>();
        for (int i = 0; i < 5 && found.isEmpty(); i++) {
            found = new EdgeDetector().detectLines(pixels, size, size, 1024, 0);
        }
        // Exactly one result is expected, carrying the same 1024 bit the search was limited to and
        // the full text.
        assertEquals(text, 1, found.size());
        Detection d = (Detection) found.get(0);
        assertEquals(1024, d.format);
        assertEquals(text, d.text);
        // Every corner of the drawn symbol has a reported corner within a module of it.
        double cos = Math.cos(Math.toRadians(degrees));
        double sin = Math.sin(Math.toRadians(degrees));
        // Corners in symbol space run top-left, top-right, bottom-right, bottom-left. Each one is
        // turned the same way draw turns the symbol and matched to the nearest reported corner, so
        // the reported order is not checked.
        for (int corner = 0; corner < 4; corner++) {
            double u = (corner == 1 || corner == 2 ? 0.5 : -0.5) * cols * module;
            double v = (corner < 2 ? -0.5 : 0.5) * rows * module;
            double x = size / 2.0 + u * cos - v * sin;
            double y = size / 2.0 + u * sin + v * cos;
            double nearest = Double.MAX_VALUE;
            for (int k = 0; k < 4; k++) {
                nearest = Math.min(nearest, Math.hypot(d.corners[2 * k] - x, d.corners[2 * k + 1] - y));
            }
            assertTrue(text + " corner " + corner + " off by " + nearest, nearest < module);
        }
    }

    @Test
    public void readsSquareSymbolsUpToTwoByTwoRegions() {
        // Digit pairs fill the 10x10 symbol exactly.
        read("123456", 10, 10, 0);
        // 17 degrees is not a multiple of 90, so the module grid is sampled at an angle.
        read("Hello, World! 123456 abcDEF", 22, 22, 17);
        // C40 with punctuation, a control character and an upper-shifted letter; 2x2 regions.
        read("ABCDEFGH.IJ:KLMN\tOP!QRS\u00c9TUV@WXYZ", 48, 48, 200,
                EncodeHintType.MIN_SIZE, new Dimension(48, 48));
        // i % 96 keeps every char within 160 to 255; for example, i = 95 gives 255 and i = 96
        // gives 160 again.
        StringBuilder bytes = new StringBuilder();
        for (int i = 0; i < 260; i++) {
            bytes.append((char) (160 + i % 96));
        }
        // Base 256 with a two-codeword length, 4x4 regions and two interleaved blocks.
        read(bytes.toString(), 64, 64, 90);
    }

    @Test
    public void readsRectangularSymbol() {
        // Two regions side by side; upper shift and a digit pair in ASCII.
        read("Gr\u00f6sse 42", 8, 32, 0, EncodeHintType.DATA_MATRIX_SHAPE, SymbolShapeHint.FORCE_RECTANGLE);
        // MIN_SIZE takes width then height, so Dimension(48, 16) asks for 16 rows by 48 columns.
        read("DATA MATRIX 16X48 RECTANGLE", 16, 48, 160, EncodeHintType.DATA_MATRIX_SHAPE,
                SymbolShapeHint.FORCE_RECTANGLE, EncodeHintType.MIN_SIZE, new Dimension(48, 16));
    }

    @Test
    public void readsEveryEncodation() {
        read("AIMAIMAIM", 14, 14, 0);
        // Text with shifted capitals, a comma and an upper-shifted letter.
        read("abcdefghAbcdefgh,ijklm\u00e9nopq", 20, 20, 30);
        // A turn of 270 degrees means the symbol is read on its side.
        read("ABC*DEF\rGHI>123 456 789", 18, 18, 270);
        read(".A.C1.3.DATA.123DATA.123DATA", 20, 20, 45);
        // Base 256 whose zero length runs to the end of the symbol.
        read("\u00e9\u00e8\u00ea", 12, 12, 120);
        // The compact encoding with a UTF-8 character set must give back the CJK characters
        // themselves, not their raw bytes.
        read("Gr\u00fc\u00dfe \u6771\u4eac", 18, 18, 0, EncodeHintType.DATA_MATRIX_COMPACT, true,
                EncodeHintType.CHARACTER_SET, "UTF-8");
        // GS1: the leading FNC1 gives no text, the later one a group separator.
        read("0101234567890128\u001d10ABC123", 12, 26, 0, EncodeHintType.DATA_MATRIX_COMPACT, true,
                EncodeHintType.GS1_FORMAT, true);
    }

    @Test
    public void findsNothingWithoutSymbol() {
        // setRegion over the whole matrix makes every module dark, giving a solid 100 px square
        // turned 10 degrees that has edges but no module pattern.
        BitMatrix square = new BitMatrix(20, 20);
        square.setRegion(0, 0, 20, 20);
        byte[] pixels = Barcodes.draw(square, 200, 200, 5, 10, 0);
        assertTrue(new EdgeDetector().detectLines(pixels, 200, 200, 1024, 0).isEmpty());
    }

    @Test
    public void streamEndingInsideSegmentThrows() {
        // Upper shift, ECI, Base 256 length and Base 256 data cut short.
        int[][] streams = {{66, 235}, {241}, {66, 231}, {231, 48, 8}};
        // Each of these four truncated streams must make decode throw IndexOutOfBoundsException
        // rather than return partial text.
        for (int[] stream : streams) {
            assertThrows(IndexOutOfBoundsException.class, () -> new BitStreamDecoder(stream).decode());
        }
    }
}
