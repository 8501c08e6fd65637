package app.camera;

import static com.google.zxing.BarcodeFormat.EAN_13;
import static com.google.zxing.BarcodeFormat.UPC_E;
import static org.junit.Assert.assertEquals;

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

    // Copies modules from..to (counted from the first bar) of b into a.
    private static BitMatrix splice(BitMatrix a, BitMatrix b, int from, int to) {
        int i = 0, j = 0;
        while (!a.get(i, 0)) i++;
        while (!b.get(j, 0)) j++;
        for (int x = from; x < to; x++) {
            if (a.get(i + x, 0) != b.get(j + x, 0)) a.flip(i + x, 0);
        }
        return a;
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
}
