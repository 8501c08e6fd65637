/*
 * Round-trip tests for QR Code reading. symbol asks zxing for a matrix with no margin, using a
 * chosen version, level, mask and character set. read draws it rotated on a grey frame and expects
 * EdgeDetector, searching with mask 512, to return exactly that text with format 512 and its four
 * corners in order. Other tests damage symbols, either through flip before drawing or as bit grids
 * handed straight to CredentialContext.decodeBits, to show that correction works up to each
 * level's limit and stops beyond it. The last tests show that grids and frames with no symbol give
 * nothing.
 */
package app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

import org.junit.Test;

public class QrCodeTest {
    /**
     * Each UTF-8 byte becomes one char, so the writer is handed the UTF-8 bytes one char each; the
     * test expects them read back as the original text.
     */
    private static final String UTF8_AS_BYTES =
            new String("Grüße, 世界".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);

    private static BitMatrix symbol(String text, int version, char level, String charset, int mask) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // valueOf looks up the enum constant named by the char, so 'L', 'M', 'Q' and 'H' work and
        // any other char throws.
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.valueOf(String.valueOf(level)));
        hints.put(EncodeHintType.QR_MASK_PATTERN, mask);
        // Without a quiet zone the width is exactly 17 + 4 × version modules, which read's version
        // label and grid's indexing rely on.
        hints.put(EncodeHintType.MARGIN, 0);
        // In the compact case the version and charset are not passed, and the writer picks the
        // version itself.
        if ("compact".equals(charset)) {
            hints.put(EncodeHintType.QR_COMPACT, true);
        } else {
            hints.put(EncodeHintType.QR_VERSION, version);
            if (charset != null) {
                hints.put(EncodeHintType.CHARACTER_SET, charset);
            }
        }
        return Barcodes.encode(BarcodeFormat.QR_CODE, text, hints);
    }

    // Draws the symbol turned by degrees and checks the one detection: text, format and corners.
    private static void read(String expected, BitMatrix symbol, float module, double degrees) {
        int dimension = symbol.getWidth();
        // 1.42 exceeds √2, so the diagonal fits at any angle, and 12 modules add margin; version 1
        // at 4 px gives 119 + 48 = 167 px.
        int frame = (int) (dimension * module * 1.42f) + 12 * (int) module;
        byte[] pixels = Barcodes.draw(symbol, frame, frame, module, degrees, 0);
        // A frame gets 140 ms; a cold or loaded machine can run out of it, so up to three frames.
        ArrayList<?> found = new ArrayList<>();
        for (int frames = 0; frames < 3 && found.isEmpty(); frames++) {
            found = new EdgeDetector().detectLines(pixels, frame, frame, 512, 0);
        }
        // (dimension - 17) / 4 recovers the version for messages: 21 gives 1, 57 gives 10.
        String label = expected + " v" + (dimension - 17) / 4 + " at " + degrees;
        assertEquals(label, 1, found.size());
        Detection detection = (Detection) found.get(0);
        assertEquals(label, expected, detection.text);
        assertEquals(512, detection.format);
        double cos = Math.cos(Math.toRadians(degrees));
        double sin = Math.sin(Math.toRadians(degrees));
        // Order matters here: corner i must match reported pair i, within 1.5 modules.
        for (int i = 0; i < 4; i++) {
            // corners run (0,0), (d,0), (d,d), (0,d) in modules from the symbol's centre
            double u = (i == 1 || i == 2 ? 0.5 : -0.5) * dimension * module;
            double v = (i >= 2 ? 0.5 : -0.5) * dimension * module;
            double x = frame / 2.0 + u * cos - v * sin;
            double y = frame / 2.0 + u * sin + v * cos;
            double off = Math.hypot(detection.corners[i * 2] - x, detection.corners[i * 2 + 1] - y);
            assertTrue(label + " corner " + i + " off by " + off, off < 1.5 * module);
        }
    }

    /**
     * Inverts every module in the width x height block whose top-left module is at (left, top).
     */
    private static void flip(BitMatrix symbol, int left, int top, int width, int height) {
        for (int y = top; y < top + height; y++) {
            for (int x = left; x < left + width; x++) {
                symbol.flip(x, y);
            }
        }
    }

    @Test
    public void readsVersionsLevelsAndModes() {
        // text, version, level, charset (ECI) or "compact" (mixed segments, own version), module
        // pixels, degrees
        Object[][] cases = {
                {"01234567890123456789", 1, 'L', null, 4f, 0.0},
                {"HELLO WORLD $%*+-./:", 2, 'M', null, 4f, 12.0},
                {"Grüße, 世界 ok", 3, 'Q', "UTF-8", 4f, 90.0},
                {"日本語の漢字漾", 4, 'H', "Shift_JIS", 4f, 200.0},
                {"Grüße", 5, 'L', null, 3f, 33.0},
                {UTF8_AS_BYTES, 6, 'M', null, 3f, 0.0},
                {"ALPHANUMERIC 31415926535897932384", 7, 'Q', null, 3f, 270.0},
                {"mixed text 31415926535897932384 END", 0, 'M', "compact", 4f, 135.0},
                {"https://example.com/q?id=0123456789", 8, 'H', null, 3f, 45.0},
                {"9780201633610 ｶﾀｶﾅ 日本", 9, 'M', "Shift_JIS", 3f, 180.0},
                {"Version ten 1234567890 ÄÖÜ", 10, 'L', "ISO-8859-1", 3f, 7.0},
                {"Version ten, high 日本", 10, 'H', "UTF-8", 3f, 300.0},
        };
        // The mask is i % 8, so cases 0 to 7 cover masks 0 to 7 and the last four reuse 0 to 3.
        for (int i = 0; i < cases.length; i++) {
            Object[] c = cases[i];
            String text = (String) c[0];
            BitMatrix symbol = symbol(text, (Integer) c[1], (Character) c[2], (String) c[3], i % 8);
            // The byte-string case is expected back as the UTF-8 text it was made from.
            read(text.equals(UTF8_AS_BYTES) ? "Grüße, 世界" : text, symbol, (Float) c[4], (Double) c[5]);
        }
    }

    @Test
    public void readsDamagedSymbolsWithinCapacity() {
        // A corner of the first format copy, modules beside the top-right finder and, from version
        // 7, two bits of one version copy are flipped.
        for (int version : new int[]{2, 7}) {
            for (char level : "LMQH".toCharArray()) {
                // The version number doubles as the mask, 2 or 7.
                BitMatrix symbol = symbol("Damaged " + level + version, version, level, null, version);
                int d = symbol.getWidth();
                flip(symbol, 0, 8, 4, 1);
                // Damage grows with the level: a 2x2 block (4 modules) for L, 3x3 (9) for M, and
                // 4x4 (16) for Q and H.
                int square = level == 'L' ? 2 : level == 'M' ? 3 : 4;
                // The block covers columns d - 1 - square to d - 2, from row 9 down; for version 2
                // (d = 25) at level L that is columns 22 and 23, rows 9 and 10.
                flip(symbol, d - 1 - square, 9, square, square);
                if (version >= 7) {
                    flip(symbol, d - 11, 0, 1, 2);
                }
                read("Damaged " + level + version, symbol, 4f, 20.0);
            }
        }
    }

    /**
     * Copies the symbol into a row-major grid, inverting every module in columns left to right
     * from row top down to the bottom edge and marking exactly those as uncertain. Every cell of
     * uncertain is written, so a reused array holds only this call's marks.
     */
    private static boolean[] grid(BitMatrix symbol, int left, int top, int right, boolean[] uncertain) {
        int d = symbol.getWidth();
        boolean[] bits = new boolean[d * d];
        for (int y = 0; y < d; y++) {
            for (int x = 0; x < d; x++) {
                boolean damaged = x >= left && x <= right && y >= top;
                bits[y * d + x] = symbol.get(x, y) ^ damaged;
                uncertain[y * d + x] = damaged;
            }
        }
        return bits;
    }

    @Test
    public void correctsOnlyWithinTheLevelsLimits() {
        // Version 1-L keeps 3 of its 7 EC codewords to detect misreads: it fixes 2 wrong
        // codewords (rows 13-20 of the last column pair), not 3 (rows 9-20).
        BitMatrix small = symbol("limit", 1, 'L', null, 0);
        boolean[] unused = new boolean[21 * 21];
        assertEquals("limit", CredentialContext.decodeBits(grid(small, 19, 13, 20, unused), null, 21));
        assertNull(CredentialContext.decodeBits(grid(small, 19, 9, 20, unused), null, 21));
        // Too many wrong codewords for errors alone pass as erasures when marked uncertain.
        BitMatrix symbol = symbol("uncertain", 2, 'H', null, 3);
        boolean[] uncertain = new boolean[25 * 25];
        boolean[] bits = grid(symbol, 9, 13, 24, uncertain);
        // Columns 9 to 24 from row 13 down invert 16 × 12 = 192 modules; without uncertain marks
        // decoding fails, while the same bits with the marks decode.
        assertNull(CredentialContext.decodeBits(bits, null, 25));
        assertEquals("uncertain", CredentialContext.decodeBits(bits, uncertain, 25));
    }

    @Test
    public void aGridWhoseDataHoldsNoSegmentGivesNothing() {
        // A real symbol's format copies (level M, mask 1: even rows) and every other module dark
        // on even rows: all data codewords are 0, a valid block whose first mode is the terminator.
        BitMatrix symbol = symbol("format", 1, 'M', null, 1);
        boolean[] bits = new boolean[21 * 21];
        for (int y = 0; y < 21; y++) {
            for (int x = 0; x < 21; x++) {
                // Keeps both format copies from the real symbol: row and column 8 inside the
                // top-left 9x9, row 8 right of column 12, and column 8 below row 12. Every other
                // module is dark exactly on even rows.
                boolean format = (x == 8 || y == 8) && (x < 9 && y < 9 || x > 12 || y > 12);
                bits[y * 21 + x] = format ? symbol.get(x, y) : y % 2 == 0;
            }
        }
        assertNull(CredentialContext.decodeBits(bits, null, 21));
    }

    @Test
    public void imagesWithoutASymbolGiveNothing() {
        byte[] pixels = new byte[200 * 200];
        for (int i = 0; i < pixels.length; i++) {
            // Builds an irregular pattern from index arithmetic, using the same two grey levels
            // that draw uses.
            pixels[i] = (byte) ((i * 7919 % 997) % 3 == 0 ? 30 : 220);
        }
        assertTrue(new EdgeDetector().detectLines(pixels, 200, 200, 512, 0).isEmpty());
        // A frame of zero bytes, one uniform level throughout, must give nothing as well.
        assertTrue(new EdgeDetector().detectLines(new byte[200 * 200], 200, 200, 512, 0).isEmpty());
    }
}
