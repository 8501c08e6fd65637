package app.camera;

/**
 * A decoded symbol: its format bit, its text and its four corners as x,y pairs in image pixels.
 */
public final class Detection {
    private static final String[] NAMES = {"ean13", "ean8", "upcA", "upcE", "code128", "code39", "code93", "codabar",
            "itf", "qrCode", "dataMatrix"};

    public final int format;
    public final String text;
    public final float[] corners;
    /** True when the decode is certain enough to report from a single frame. */
    public boolean locked;
    public int score;
    public float center;

    public Detection(int format, String text, float[] corners, boolean locked) {
        this.format = format;
        this.text = text;
        this.corners = corners;
        this.locked = locked;
    }

    /** The name Dart uses for a format bit. */
    public static String formatName(int format) {
        return NAMES[Integer.numberOfTrailingZeros(format)];
    }

    public static int minScoreFor(float center) {
        throw new UnsupportedOperationException("1D scanning: issue 5");
    }
}
