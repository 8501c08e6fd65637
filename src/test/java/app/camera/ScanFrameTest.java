package app.camera;

import static com.google.zxing.BarcodeFormat.CODABAR;
import static com.google.zxing.BarcodeFormat.CODE_128;
import static com.google.zxing.BarcodeFormat.CODE_39;
import static com.google.zxing.BarcodeFormat.CODE_93;
import static com.google.zxing.BarcodeFormat.EAN_13;
import static com.google.zxing.BarcodeFormat.ITF;
import static com.google.zxing.BarcodeFormat.UPC_E;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ScanFrameTest {
    private static final List<String> NONE = Collections.emptyList();

    private static BitMatrix code(BarcodeFormat format, String text) {
        return Barcodes.encode(format, text, null);
    }

    // Decodes the symbol drawn on a frame with room for a quiet zone; "format:text" per result.
    private static List<String> read(BitMatrix symbol, float module, double degrees, int mask) {
        int w = (int) (symbol.getWidth() * module * 1.3f) + 80, h = w * 3 / 4;
        ArrayList results = new EdgeDetector().detectLines(Barcodes.draw(symbol, w, h, module, degrees, 40), w, h, mask, 0);
        List<String> read = new ArrayList<>();
        for (Object item : results) {
            read.add(Detection.formatName(((Detection) item).format) + ":" + ((Detection) item).text);
        }
        return read;
    }

    // Copies modules from..to of b into a, counted from the first bar (when negative, from the end).
    private static BitMatrix splice(BitMatrix a, BitMatrix b, int from, int to) {
        int i = base(a, from < 0), j = base(b, from < 0);
        for (int x = from; x < to; x++) {
            if (a.get(i + x, 0) != b.get(j + x, 0)) a.flip(i + x, 0);
        }
        return a;
    }

    private static int base(BitMatrix m, boolean end) {
        int x = end ? m.getWidth() : 0;
        while (!m.get(end ? x - 1 : x, 0)) x += end ? -1 : 1;
        return x;
    }

    private static void assertReads(Object[][] cases) {
        for (Object[] c : cases) {
            BitMatrix symbol = code((BarcodeFormat) c[0], (String) c[1]);
            for (int turned = 0; turned < 2; turned++) {
                assertEquals(c[1] + " turned " + turned, Collections.singletonList(c[3]),
                        read(symbol, turned == 0 ? 3.0f : 2.5f, turned * 30.0, (Integer) c[2]));
            }
        }
    }

    @Test
    public void readsEanAndUpcUprightAndTurned() {
        assertReads(new Object[][] {
                {EAN_13, "4006381333931", 5, "ean13:4006381333931"},
                {EAN_13, "0036000291452", 5, "upcA:036000291452"},
                {EAN_13, "0036000291452", 1, "ean13:0036000291452"},
                {BarcodeFormat.EAN_8, "96385074", 2, "ean8:96385074"},
                {UPC_E, "01234565", 8, "upcE:01234565"},
                {UPC_E, "12345670", 8, "upcE:12345670"}});
    }

    @Test
    public void reportsNoWrongCheckDigitNoFormatLeftOutAndNothingOnABlankFrame() {
        // The check digit of 5901234123457 on 400638133393, and digit 5 of 0523456 in 01234565.
        assertEquals(NONE, read(splice(code(EAN_13, "4006381333931"), code(EAN_13, "5901234123457"), 85, 92), 3.0f, 0.0, 15));
        assertEquals(NONE, read(splice(code(UPC_E, "01234565"), code(UPC_E, "0523456"), 3, 10), 3.0f, 0.0, 15));
        assertEquals(NONE, read(code(EAN_13, "4006381333931"), 3.0f, 0.0, 14));
        byte[] blank = new byte[320 * 240];
        java.util.Arrays.fill(blank, (byte) 200);
        assertEquals(NONE, new EdgeDetector().detectLines(blank, 320, 240, 511, 0));
    }

    @Test
    public void givesUpACandidateAfterThreeFailedLines() {
        // Six thick bars: a bar region, but too few edges on any line for a code.
        BitMatrix bars = new BitMatrix(12, 1);
        for (int x = 0; x < 12; x += 2) bars.set(x, 0);
        EdgeDetector detector = new EdgeDetector();
        assertEquals(NONE, detector.detectLines(Barcodes.draw(bars, 320, 240, 16.0f, 0.0, 5), 320, 240, 511, 0));
        int[] counts = detector.searcher.regions.candidateCounts;
        int candidates = Math.min(counts[0], 8) + Math.min(counts[1], 3);
        // Three lines a candidate, then the ten lines across the frame.
        assertTrue(candidates > 0 && detector.searcher.phase <= 3 * candidates + 10);
    }

    private static final Object[][] OTHERS = {
            {CODE_128, "Hello-128 abc", 16, "code128:Hello-128 abc"},
            {CODE_128, "x\u0001Y1234567890", 16, "code128:x\u0001Y1234567890"},
            {CODE_39, "CODE39 TEST", 32, "code39:CODE39 TEST"},
            {CODE_39, "Code39 ok!", 32, "code39:Code39 ok!"},
            {CODE_93, "Code93 ok!", 64, "code93:Code93 ok!"},
            {CODABAR, "C12-34$5:6/7.8+9D", 128, "codabar:C12-34$5:6/7.8+9D"},
            {ITF, "00012345678905", 256, "itf:00012345678905"}};

    @Test
    public void readsCode128Code39Code93CodabarAndItfUprightAndTurned() {
        assertReads(OTHERS);
    }

    @Test
    public void reportsNoWrongCheckValueAndNoFormatLeftOut() {
        // The last data symbol of "...abd" before the check symbol and stop of "...abc".
        assertEquals(NONE, read(splice(code(CODE_128, "Hello-128 abc"), code(CODE_128, "Hello-128 abd"), -35, -24), 3.0f, 0.0, 511));
        // "T" of "...TEST" swapped for the "U" of "...TESU" before the two checks and the stop.
        assertEquals(NONE, read(splice(code(CODE_93, "CODE93 TEST"), code(CODE_93, "CODE93 TESU"), -37, -28), 3.0f, 0.0, 511));
        for (Object[] c : OTHERS) {
            assertEquals(NONE, read(code((BarcodeFormat) c[0], (String) c[1]), 3.0f, 0.0, 511 & ~(Integer) c[2]));
        }
    }
}
