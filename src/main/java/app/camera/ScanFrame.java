package app.camera;

import java.util.ArrayList;
import java.util.Arrays;

/** The 1D line scanner: samples a line through a bar region and runs the 1D decoders on it. */
public final class ScanFrame {
    // Samples per line; longer lines are sampled more sparsely, so there are never more edges
    // than Ean13Scanner's 1203.
    private static final int MAX_SAMPLES = 1200;
    /** EAN-13 left-half parities by leading digit: bit i is set when digit i uses the even (G) set. */
    public static final int[] PARITY_PATTERNS = {0, 52, 44, 28, 50, 38, 14, 42, 26, 22};
    /** The four element widths (space first) of each digit: 0..9 odd (L) set, 10..19 even (G) set. */
    public static final int[][] BAR_WIDTHS = {
            {3, 2, 1, 1}, {2, 2, 2, 1}, {2, 1, 2, 2}, {1, 4, 1, 1}, {1, 1, 3, 2},
            {1, 2, 3, 1}, {1, 1, 1, 4}, {1, 3, 1, 2}, {1, 2, 1, 3}, {3, 1, 1, 2},
            {1, 1, 2, 3}, {1, 2, 2, 2}, {2, 2, 1, 2}, {1, 1, 4, 1}, {2, 3, 1, 1},
            {1, 3, 2, 1}, {4, 1, 1, 1}, {2, 1, 3, 1}, {3, 1, 2, 1}, {2, 1, 1, 3}};

    public AdaptiveImage image;
    /** The format bits asked for; decoders skip, and reportResult drops, the others. */
    public int formatMask;
    public ArrayList results;
    public long deadline;
    public final RegionDetector regions = new RegionDetector();
    /** Lines sampled in this frame; each line starts its samples 5/24 of a step further on. */
    public int phase;
    /** Sampling phase of the frame in 24ths of a step: 12 puts its samples half a step apart. */
    public int phaseOffset;
    /** Width across the line, in pixels, of the box reported around a read. */
    public float lineWidth;
    public final Ean13Scanner tree = new Ean13Scanner(this);
    /** Grey levels along the current line, one per step. */
    public float[] samples = new float[MAX_SAMPLES];
    public int sampleCount;
    /** Where the grey level crosses halfway between neighbouring extremes, in samples. */
    public float[] edgePositions = new float[MAX_SAMPLES];
    public int edgeCount;
    /** True when the even edges go from light to dark. */
    public boolean evenStart;
    /** Pixels per sample step. */
    public float moduleScale;
    public int scanCount;

    // The current line: the point of sample 0 and the step between samples.
    private float originX, originY, stepX, stepY;
    // The edges in the reading direction tried (mirrored: negated and reversed), whether edge 0
    // starts a bar, and the line's ends in the same units.
    private final float[] line = new float[MAX_SAMPLES];
    private boolean mirrored, barFirst;
    private float lineStart, lineEnd;
    private final float[] fit = new float[20], kernel = new float[11], scratch = new float[MAX_SAMPLES];

    /**
     * Samples the line, clipped to the image, averaging 2 * tolerance + 1 pixels across it, and finds
     * its edges. Returns whether there are enough edges for a code.
     */
    public boolean tryLine(float x1, float y1, float x2, float y2, int tolerance) {
        float dx = x2 - x1, dy = y2 - y1, t0 = 0.0f, t1 = 1.0f;
        for (int axis = 0; axis < 2; axis++) {
            float p = axis == 0 ? x1 : y1, d = axis == 0 ? dx : dy, max = axis == 0 ? image.width : image.height;
            if (d == 0.0f) {
                if (p < 0.0f || p > max) {
                    return false;
                }
            } else {
                t0 = Math.max(t0, Math.min(-p / d, (max - p) / d));
                t1 = Math.min(t1, Math.max(-p / d, (max - p) / d));
            }
        }
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        int n = Math.min(MAX_SAMPLES, (int) (length * (t1 - t0)));
        if (n < 36) {
            return false;
        }
        float ux = dx / length, uy = dy / length;
        moduleScale = length * (t1 - t0) / n;
        stepX = ux * moduleScale;
        stepY = uy * moduleScale;
        float shift = ((phase++ * 5 + phaseOffset) % 24) / 24.0f;
        originX = x1 + dx * t0 + stepX * shift;
        originY = y1 + dy * t0 + stepY * shift;
        for (int k = 0; k < n; k++) {
            float x = originX + k * stepX, y = originY + k * stepY, sum = 0.0f;
            for (int j = -tolerance; j <= tolerance; j++) {
                sum += image.sampleBilinear(x - j * uy, y + j * ux);
            }
            samples[k] = sum / (2 * tolerance + 1);
        }
        sampleCount = n;
        findEdges();
        smooth();
        return edgeCount >= 18;
    }

    // Blurs the samples to about a third of the median element width (0.7 to 4 steps), as blurred
    // as Ean13Scanner's sharpest templates, so that sharp frames fit them too.
    private void smooth() {
        float[] t = scratch;
        for (int i = 0; i + 1 < edgeCount; i++) {
            t[i] = edgePositions[i + 1] - edgePositions[i];
        }
        Arrays.sort(t, 0, Math.max(0, edgeCount - 1));
        float sigma = Math.max(0.7f, Math.min(4.0f, edgeCount > 1 ? t[(edgeCount - 1) / 2] * 0.35f : 0.0f));
        int r = (int) Math.ceil(2.5f * sigma);
        float weights = 0.0f;
        for (int j = 0; j <= r; j++) {
            kernel[j] = (float) Math.exp(-j * j / (2.0f * sigma * sigma));
            weights += j == 0 ? kernel[j] : 2.0f * kernel[j];
        }
        for (int i = 0; i < sampleCount; i++) {
            float sum = 0.0f;
            for (int j = -r; j <= r; j++) {
                sum += samples[Math.max(0, Math.min(sampleCount - 1, i + j))] * kernel[Math.abs(j)];
            }
            t[i] = sum / weights;
        }
        System.arraycopy(t, 0, samples, 0, sampleCount);
    }

    // An extreme counts once the level has moved back from it by a tenth of the line's range
    // (at least 8), so noise inside a bar or space makes no edge.
    private void findEdges() {
        float[] s = samples;
        float min = s[0], max = s[0];
        for (int i = 1; i < sampleCount; i++) {
            min = Math.min(min, s[i]);
            max = Math.max(max, s[i]);
        }
        float t = Math.max(8.0f, (max - min) * 0.1f);
        edgeCount = 0;
        // state is 1 while rising towards the extreme ext, -1 while falling, 0 before the first.
        int lo = 0, hi = 0, ext = 0, prev = 0, state = 0;
        for (int i = 1; i < sampleCount; i++) {
            float v = s[i];
            if (state == 0) {
                lo = v < s[lo] ? i : lo;
                hi = v > s[hi] ? i : hi;
                if (s[hi] - s[lo] > t) {
                    state = lo < hi ? 1 : -1;
                    prev = Math.min(lo, hi);
                    ext = Math.max(lo, hi);
                    evenStart = state < 0;
                }
            } else if (state > 0 ? v > s[ext] : v < s[ext]) {
                ext = i;
            } else if (Math.abs(v - s[ext]) > t) {
                addEdge(prev, ext);
                prev = ext;
                ext = i;
                state = -state;
            }
        }
        if (state != 0) {
            addEdge(prev, ext);
        }
    }

    // Adds the first crossing of the level halfway between the extremes a and b.
    private void addEdge(int a, int b) {
        float[] s = samples;
        float mid = (s[a] + s[b]) / 2.0f;
        int k = a;
        while (k + 1 < b && (s[k + 1] - mid) * (s[a] - mid) > 0.0f) {
            k++;
        }
        edgePositions[edgeCount++] = k + (mid - s[k]) / (s[k + 1] - s[k]);
    }

    /**
     * Runs the decoders the mask asks for on the current line. Returns whether the line showed a
     * code: a read, an EAN span that scored, or, on a candidate's early lines, a start pattern.
     */
    public boolean recordLine(boolean early) {
        int before = results.size(), spans = tree.ean13Count + tree.ean8Count;
        boolean started = false;
        if ((formatMask & 7) != 0) {
            tree.processFrame();
        }
        if ((formatMask & 8) != 0) {
            for (int pass = 0; pass < 2; pass++) {
                mirror(pass == 1);
                for (int i = barFirst ? 0 : 1; i < edgeCount; i += 2) {
                    started |= upcE(i);
                }
            }
        }
        return results.size() != before || tree.ean13Count + tree.ean8Count != spans || early && started;
    }

    // Fills line with the edges read forwards or, mirrored, backwards.
    private void mirror(boolean back) {
        int n = edgeCount;
        for (int j = 0; j < n; j++) {
            line[j] = back ? -edgePositions[n - 1 - j] : edgePositions[j];
        }
        mirrored = back;
        barFirst = back ? ((n - 1) & 1) == 0 != evenStart : evenStart;
        lineStart = back ? 1 - sampleCount : 0.0f;
        lineEnd = back ? 0.0f : sampleCount - 1;
    }

    // The space before edge i and after edge j, up to the line's end where there is no edge.
    private float spaceBefore(int i) {
        return i > 0 ? line[i] - line[i - 1] : line[0] - lineStart;
    }

    private float spaceAfter(int j) {
        return j + 1 < edgeCount ? line[j + 1] - line[j] : lineEnd - line[j];
    }

    private void report(int format, String text, int first, int last, int owed, boolean exact) {
        float a = line[first], b = line[last];
        reportResult(this, format, text, mirrored ? -b : a, mirrored ? -a : b, owed, exact);
    }

    // UPC-E: guard 101, six digits of the odd or even set, guard 010101; 51 modules, 34 edges
    // from edge i. The parities give the number system and the check digit.
    private boolean upcE(int i) {
        if (i + 33 >= edgeCount) {
            return false;
        }
        float module = (line[i + 33] - line[i]) / 51.0f;
        if (spaceBefore(i) < module * 3.0f || spaceAfter(i + 33) < module * 3.0f) {
            return false;
        }
        for (int k = 0; k < 9; k++) {
            int j = k < 3 ? i + k : i + 24 + k;
            float w = (line[j + 1] - line[j]) / module;
            if (w < 0.4f || w > 1.8f) {
                return false;
            }
        }
        // The start guard's bars against its space give the ink spread the digit fits expect.
        float skew = Ean13Scanner.estimateSkew(line, i, -1);
        char[] text = new char[8];
        int parity = 0;
        for (int k = 0; k < 6; k++) {
            Ean13Scanner.computeBestFit(line, i + 3 + 4 * k, 1, skew, fit, 20);
            int best = 0;
            for (int c = 1; c < 20; c++) {
                best = fit[c] < fit[best] ? c : best;
            }
            if (fit[best] > 0.6f) {
                return true;
            }
            text[k + 1] = (char) ('0' + best % 10);
            parity |= best / 10 << k;
        }
        // Number system 1 uses the EAN-13 parities (OOOEEE for check 0), number system 0 their
        // inverse.
        int system = -1;
        for (int c = 0; c < 20; c++) {
            int p = c % 10 == 0 ? 56 : PARITY_PATTERNS[c % 10];
            if ((c < 10 ? p ^ 63 : p) == parity) {
                system = c;
            }
        }
        if (system < 0) {
            return true;
        }
        text[0] = (char) ('0' + system / 10);
        text[7] = (char) ('0' + system % 10);
        // The check digit is that of the UPC-A number the six digits stand for.
        String s = new String(text, 1, 6);
        char last = text[6];
        String upcA = text[0] + (last < '3' ? s.substring(0, 2) + last + "0000" + s.substring(2, 5)
                : last == '3' ? s.substring(0, 3) + "00000" + s.substring(3, 5)
                : last == '4' ? s.substring(0, 4) + "00000" + s.charAt(4)
                : s.substring(0, 5) + "0000" + last);
        int sum = system % 10;
        for (int k = 0; k < 11; k++) {
            sum += (upcA.charAt(k) - '0') * ((k & 1) == 0 ? 3 : 1);
        }
        if (sum % 10 == 0) {
            report(8, new String(text), i, i + 33, 0, false);
        }
        return true;
    }

    /**
     * Adds a read of the span start..end (in samples) of the current line, or counts it again for
     * the same format and text. A new read owes `owed` more agreeing lines; an exact read (its
     * check characters verified) is locked at once, another once enough lines agree.
     */
    public static void reportResult(ScanFrame frame, int format, String text, float start, float end, int owed, boolean exact) {
        if ((frame.formatMask & format) == 0) {
            return;
        }
        for (Object item : frame.results) {
            Detection detection = (Detection) item;
            if (detection.format == format && detection.text.equals(text)) {
                detection.score++;
                detection.locked |= exact || detection.score >= Detection.minScoreFor(detection.center);
                return;
            }
        }
        float ax = frame.originX + start * frame.stepX, ay = frame.originY + start * frame.stepY;
        float bx = frame.originX + end * frame.stepX, by = frame.originY + end * frame.stepY;
        // Half the line width across the line, as an offset from the line.
        float h = frame.lineWidth / 2.0f / frame.moduleScale, nx = -frame.stepY * h, ny = frame.stepX * h;
        float[] corners = {ax - nx, ay - ny, bx - nx, by - ny, bx + nx, by + ny, ax + nx, ay + ny};
        Detection detection = new Detection(format, text, corners, exact);
        int w = frame.image.width, ht = frame.image.height;
        float cx = (ax + bx - w) / 2.0f, cy = (ay + by - ht) / 2.0f;
        detection.center = (float) Math.sqrt((cx * cx + cy * cy) / (w * w + ht * ht) * 4.0f);
        detection.score = 1 - owed;
        frame.results.add(detection);
    }
}
