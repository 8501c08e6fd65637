/*
 * Test helpers that build synthetic camera frames. encode asks zxing's MultiFormatWriter for a
 * module matrix, and draw samples that matrix at every pixel centre of a grey frame stored one
 * byte per pixel, rotated when asked.
 */
package app.camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Map;

/** Test images: symbols drawn by a served encoder onto grey frames. */
public final class Barcodes {
    private Barcodes() {}

    /** The symbol's modules (zxing keeps a QR Code's quiet zone unless MARGIN is 0); a 1D code is one row. */
    public static BitMatrix encode(BarcodeFormat format, String text, Map<EncodeHintType, ?> hints) {
        try {
            // A width and height of 0 ask for no scaling, so each matrix cell stays one module.
            return new MultiFormatWriter().encode(text, format, 0, 0, hints);
        } catch (WriterException e) {
            // The exception is rethrown unchecked, so callers need no throws clause, and text that
            // a format cannot hold fails the calling test.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Draws the symbol centred on a light width x height frame at {@code module} pixels per module,
     * turned by {@code degrees} about the frame centre. A one-row (1D) symbol is drawn
     * {@code barHeight} modules tall. Dark modules are 30, light ones 220.
     */
    public static byte[] draw(BitMatrix symbol, int width, int height, float module, double degrees, int barHeight) {
        // A 1D code's single row is stretched to barHeight modules; a 2D symbol keeps its own rows
        // and ignores barHeight.
        int rows = symbol.getHeight() == 1 ? barHeight : symbol.getHeight();
        double cos = Math.cos(Math.toRadians(degrees));
        double sin = Math.sin(Math.toRadians(degrees));
        byte[] pixels = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // These are pixel-centre offsets from the frame centre. For a 20-module symbol at
                // module 5 on a 200-wide frame with no turn, x = 50 gives u = 0.1 (column 0) and x
                // = 49 gives u = -0.1 (outside), so the symbol spans x = 50 to 149.
                double dx = x + 0.5 - width / 2.0;
                double dy = y + 0.5 - height / 2.0;
                // Inverse rotation into symbol coordinates, in modules from the symbol's corner.
                double u = (dx * cos + dy * sin) / module + symbol.getWidth() / 2.0;
                double v = (-dx * sin + dy * cos) / module + rows / 2.0;
                // Anything outside the symbol's extent stays light, which forms the quiet zone; a
                // 1D code always reads row 0, whatever v is.
                boolean dark = u >= 0 && v >= 0 && u < symbol.getWidth() && v < rows
                        && symbol.get((int) u, symbol.getHeight() == 1 ? 0 : (int) v);
                pixels[y * width + x] = (byte) (dark ? 30 : 220);
            }
        }
        return pixels;
    }
}
