/*
 * Result record for one decoded symbol. It holds a fixed format bit, text and corners, plus lock
 * state, an agreeing-line score and a centre distance that ScanFrame.reportResult sets and then
 * updates as more scan lines read the same text.
 */
package app.camera;

/**
 * A decoded symbol: its format bit, its text and its four corners as x,y pairs in image pixels.
 */
public final class Detection {
    /**
     * Indexed by the position of a format's single bit, so ScanFrame's masks 8 to 256 are upcE to
     * itf.
     */
    private static final String[] NAMES = {"ean13", "ean8", "upcA", "upcE", "code128", "code39", "code93", "codabar",
            "itf", "qrCode", "dataMatrix"};

    public final int format;
    public final String text;
    public final float[] corners;
    /** True when the decode is certain enough to report from a single frame. */
    public boolean locked;
    /** Scan lines of this frame that read this text; minScoreFor(center) of them lock a 1D read. */
    public int score;
    /** Distance of the symbol's centre from the image centre in half diagonals: 0 centre, 1 corner. */
    public float center;

    public Detection(int format, String text, float[] corners, boolean locked) {
        this.format = format;
        this.text = text;
        this.corners = corners;
        this.locked = locked;
    }

    /** The name Dart uses for a format bit. */
    public static String formatName(int format) {
        // format must have exactly one bit set. Example: 16 has four trailing zeros and names
        // "code128".
        return NAMES[Integer.numberOfTrailingZeros(format)];
    }

    /** Agreeing scan lines that make a 1D read certain: one more away from the image centre. */
    public static int minScoreFor(float center) {
        return center < 0.5f ? 2 : 3;
    }
}
