package app.camera;

import java.util.ArrayList;

/** The 1D line scanner: samples a line through a bar region and runs the 1D decoders on it. */
public final class ScanFrame {
    public static final int[] PARITY_PATTERNS = new int[10];
    public static final int[][] BAR_WIDTHS = new int[10][];

    public AdaptiveImage image;
    public int searchFlags;
    public int formatMask;
    public ArrayList results;
    public long deadline;
    public final RegionDetector regions = new RegionDetector();
    public int phase;
    public int phaseOffset;
    public float lineWidth;
    public final Ean13Scanner tree = new Ean13Scanner(this);
    public float[] samples = new float[0];
    public int sampleCount;
    public float[] edgePositions = new float[0];
    public int edgeCount;
    public boolean evenStart;
    public float moduleScale;
    public int scanCount;

    public boolean tryLine(float x1, float y1, float x2, float y2, int tolerance) {
        throw new UnsupportedOperationException("1D scanning: issue 5");
    }

    public boolean recordLine(boolean early) {
        throw new UnsupportedOperationException("1D scanning: issue 5");
    }

    public static void reportResult(ScanFrame frame, int format, String text, float start, float end, int type, boolean exact) {
        throw new UnsupportedOperationException("1D scanning: issue 5");
    }
}
