/*
 * Reads 1D barcodes from one sampled line at a time. tryLine clips the line to the image, averages
 * grey levels across it, finds edges at half-level crossings between extremes, and then blurs the
 * samples. recordLine then runs Ean13Scanner on those samples, and the decoders here on the edge
 * list, once in each reading direction through the shared line array. Every read goes through
 * reportResult, which merges repeat reads of one format and text into results and decides when a
 * read locks. image, formatMask, results, lineWidth and phaseOffset are never assigned here, so
 * the caller sets them before trying lines.
 */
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
    // Code 128: the six element widths of values 0..105 and of the stop's start (106).
    private static final float[][] CODE128 = widths("212222222122222221121223121322131222122213122312132212221213"
            + "221312231212112232122132122231113222123122123221223211221132221231213212223112312131"
            + "311222321122321221312212322112322211212123212321232121111323131123131321112313132113"
            + "132311211313231113231311112133112331132131113123113321133121313121211331231131213113"
            + "213311213131311123311321331121312113312311332111314111221411431111111224111422121124"
            + "121421141122141221112214112412122114122411142112142211241211221114413111241112134111"
            + "111242121142121241114212124112124211411212421112421211212141214121412121111143111341"
            + "131141114113114311411113411311113141114131311141411131211412211214211232233111");
    // Code 93: 0-9, A-Z, "-. $/+%" (36..42), the shifts ($) (%) (/) (+) (43..46) and the start (47).
    private static final float[][] CODE93 = widths("131112111213111312111411121113121212121311111114131211141111"
            + "211113211212211311221112221211231111112113112212112311122112132111111123111222111321"
            + "121122131121212112212211211122211221221121222111112122112221122121123111121131311112"
            + "311211321111112131113121211131121221312111311121122211111141");
    /**
     * The index of each character matches its entry in CODE39. '*' is at 39, which is the start
     * and stop the decoder looks for.
     */
    private static final String CODE39_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. *$/+%";
    // Code 39: the wide elements of each character, its first element the highest of nine bits.
    private static final int[] CODE39 = {0x034, 0x121, 0x061, 0x160, 0x031, 0x130, 0x070, 0x025, 0x124, 0x064,
            0x109, 0x049, 0x148, 0x019, 0x118, 0x058, 0x00D, 0x10C, 0x04C, 0x01C, 0x103, 0x043, 0x142, 0x013,
            0x112, 0x052, 0x007, 0x106, 0x046, 0x016, 0x181, 0x0C1, 0x1C0, 0x091, 0x190, 0x0D0, 0x085, 0x184,
            0x0C4, 0x094, 0x0A8, 0x0A2, 0x08A, 0x02A};
    /**
     * A to D sit at 16 to 19, the only values codabar accepts as start or stop.
     */
    private static final String CODABAR_CHARS = "0123456789-$:/.+ABCD";
    // Codabar: the wide elements of each character, its first element the highest of seven bits.
    private static final int[] CODABAR = {0x03, 0x06, 0x09, 0x60, 0x12, 0x42, 0x21, 0x24, 0x30, 0x48,
            0x0C, 0x18, 0x45, 0x51, 0x54, 0x15, 0x1A, 0x29, 0x0B, 0x0E};
    // The two wide of five elements of each digit, as matchPattern gives them (ITF).
    private static final int[] TWO_OF_FIVE = {6, 17, 9, 24, 5, 20, 12, 3, 18, 10};

    public AdaptiveImage image;
    /** The format bits asked for; decoders skip, and reportResult drops, the others. */
    public int formatMask;
    /**
     * Holds Detection objects, which reportResult searches and extends.
     */
    public ArrayList results;
    public long deadline;
    public final RegionDetector regions = new RegionDetector();
    /** Lines sampled in this frame; each line starts its samples 5/24 of a step further on. */
    public int phase;
    /** Sampling phase of the frame in 24ths of a step: 12 puts its samples half a step apart. */
    public int phaseOffset;
    /** Width across the line, in pixels, of the box reported around a read. */
    public float lineWidth;
    /**
     * Reads samples and sampleCount of this frame after tryLine.
     */
    public final Ean13Scanner eanScanner = new Ean13Scanner(this);
    /** Grey levels along the current line, one per step. */
    public float[] samples = new float[MAX_SAMPLES];
    public int sampleCount;
    /** Where the grey level crosses halfway between neighbouring extremes, in samples. */
    public float[] edgePositions = new float[MAX_SAMPLES];
    /**
     * tryLine needs at least 18 for a line to count.
     */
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
    /**
     * fit has one entry per BAR_WIDTHS digit. kernel holds the blur's half-width up to ceil(2.5 *
     * 4) = 10. scratch takes the sorted gaps and then the blurred samples.
     */
    private final float[] fit = new float[20], kernel = new float[11], scratch = new float[MAX_SAMPLES];
    private final PatternMatcher matcher = new PatternMatcher(this);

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
                // t0 and t1 narrow to the part of the line inside 0..max on both axes. When the
                // line misses the image, t1 falls below t0, n turns negative and the 36-sample
                // check rejects it.
                t0 = Math.max(t0, Math.min(-p / d, (max - p) / d));
                t1 = Math.min(t1, Math.max(-p / d, (max - p) / d));
            }
        }
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        // Roughly one sample per pixel, capped at 1200. Example: a clipped length of 3000 pixels
        // gives 1200 samples and a moduleScale of 2.5.
        int n = Math.min(MAX_SAMPLES, (int) (length * (t1 - t0)));
        if (n < 36) {
            return false;
        }
        float ux = dx / length, uy = dy / length;
        moduleScale = length * (t1 - t0) / n;
        stepX = ux * moduleScale;
        stepY = uy * moduleScale;
        // Multiplying by 5, which shares no factor with 24, makes successive lines walk through
        // all 24 sub-step offsets: 0, 5, 10, 15, 20, 1 and so on, plus phaseOffset.
        float shift = ((phase++ * 5 + phaseOffset) % 24) / 24.0f;
        originX = x1 + dx * t0 + stepX * shift;
        originY = y1 + dy * t0 + stepY * shift;
        for (int k = 0; k < n; k++) {
            float x = originX + k * stepX, y = originY + k * stepY, sum = 0.0f;
            for (int j = -tolerance; j <= tolerance; j++) {
                // (-uy, ux) is the unit normal, so the pixels are averaged across the line and not
                // along it.
                sum += image.sampleBilinear(x - j * uy, y + j * ux);
            }
            samples[k] = sum / (2 * tolerance + 1);
        }
        sampleCount = n;
        // Edges come from the raw samples, and smooth needs their widths, so the order matters.
        // Blurring changes only samples; the edge positions stay as found.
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
        // The median of the edgeCount - 1 gaps sets sigma. Example: a median of 6 gives sigma 2.1
        // and a radius of ceil(5.25) = 6.
        float sigma = Math.max(0.7f, Math.min(4.0f, edgeCount > 1 ? t[(edgeCount - 1) / 2] * 0.35f : 0.0f));
        int r = (int) Math.ceil(2.5f * sigma);
        float weights = 0.0f;
        for (int j = 0; j <= r; j++) {
            kernel[j] = (float) Math.exp(-j * j / (2.0f * sigma * sigma));
            // Normalising over -r..r keeps a flat level unchanged.
            weights += j == 0 ? kernel[j] : 2.0f * kernel[j];
        }
        for (int i = 0; i < sampleCount; i++) {
            float sum = 0.0f;
            for (int j = -r; j <= r; j++) {
                // Indices are clamped, so the ends repeat the first and last samples.
                sum += samples[Math.max(0, Math.min(sampleCount - 1, i + j))] * kernel[Math.abs(j)];
            }
            // The output goes to scratch, overwriting the sorted gaps, which are no longer needed.
            // Reading only from samples keeps the blur from feeding on its own output.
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
        // Example: a range of 200 gives 20, and a range of 50 gives the minimum of 8.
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
                    // The later of the lowest and highest points so far becomes the first extreme
                    // sought. A fall towards it means the first edge goes from light to dark.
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
            // The last extreme ends an edge even when the level never moved back from it.
            addEdge(prev, ext);
        }
    }

    // Adds the first crossing of the level halfway between the extremes a and b.
    private void addEdge(int a, int b) {
        float[] s = samples;
        float mid = (s[a] + s[b]) / 2.0f;
        int k = a;
        // k stops on the last sample still on s[a]'s side of mid. Example: 100 at k and 60 at k +
        // 1 with mid 80 place the edge at k + 0.5.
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
        int before = results.size(), spans = eanScanner.ean13Count + eanScanner.ean8Count;
        boolean started = false;
        // Bits 1, 2 and 4 go to eanScanner, and bits 8 to 256 each enable one decoder below.
        if ((formatMask & 7) != 0) {
            eanScanner.processFrame();
        }
        if ((formatMask & 504) != 0) {
            for (int pass = 0; pass < 2; pass++) {
                mirror(pass == 1);
                // Only edges that start a bar are tried as a symbol's start.
                for (int i = barFirst ? 0 : 1; i < edgeCount; i += 2) {
                    // A decoder returns true once its start pattern fits at edge i, whether or not
                    // the read completes; only reads go through report.
                    started |= (formatMask & 8) != 0 && upcE(i);
                    started |= (formatMask & 16) != 0 && code128(i);
                    started |= (formatMask & 32) != 0 && code39(i);
                    started |= (formatMask & 64) != 0 && code93(i);
                    started |= (formatMask & 128) != 0 && codabar(i);
                    started |= (formatMask & 256) != 0 && itf(i);
                }
            }
        }
        return results.size() != before || eanScanner.ean13Count + eanScanner.ean8Count != spans || early && started;
    }

    // Fills line with the edges read forwards or, mirrored, backwards.
    private void mirror(boolean back) {
        int n = edgeCount;
        for (int j = 0; j < n; j++) {
            // Negating as well as reversing keeps positions increasing, so every decoder reads
            // both directions the same way.
            line[j] = back ? -edgePositions[n - 1 - j] : edgePositions[j];
        }
        mirrored = back;
        // Read backwards, every edge changes direction. Edge 0 is then the old last edge, which
        // starts a bar only when its parity and evenStart disagree.
        barFirst = back ? ((n - 1) & 1) == 0 != evenStart : evenStart;
        // In mirrored units the samples run from 1 - sampleCount to 0, so the quiet-zone checks
        // measure to the true line ends.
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

    // Reports edges first..last of line as a span in the forward samples reportResult takes.
    private void report(int format, String text, int first, int last, int owed, boolean exact) {
        float a = line[first], b = line[last];
        // Mirrored positions are negated and swapped back. Example: -300 and -100 become the
        // forward span 100 to 300.
        reportResult(this, format, text, mirrored ? -b : a, mirrored ? -a : b, owed, exact);
    }

    // UPC-E: guard 101, six digits of the odd or even set, guard 010101; 51 modules, 34 edges
    // from edge i. The parities give the number system and the check digit.
    private boolean upcE(int i) {
        if (i + 33 >= edgeCount) {
            return false;
        }
        // 3 + 6 * 7 + 6 = 51 modules lie between edge i and edge i + 33.
        float module = (line[i + 33] - line[i]) / 51.0f;
        // Quiet zones of at least 3 modules on both sides.
        if (spaceBefore(i) < module * 3.0f || spaceAfter(i + 33) < module * 3.0f) {
            return false;
        }
        // The three elements of the start guard, and the six of the end guard starting at edge i +
        // 27, must each be between 0.4 and 1.8 modules.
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
            // Digit k spans four elements from edge i + 3 + 4 * k. The fit with the smallest error
            // gives the digit, and one of 10 or above sets its even-parity bit.
            Ean13Scanner.computeBestFit(line, i + 3 + 4 * k, 1, skew, fit, 20);
            int best = 0;
            for (int c = 1; c < 20; c++) {
                best = fit[c] < fit[best] ? c : best;
            }
            // A poor fit abandons the read but still reports the start as seen.
            if (fit[best] > 0.6f) {
                return true;
            }
            text[k + 1] = (char) ('0' + best % 10);
            parity |= best / 10 << k;
        }
        // Number system 1 uses the EAN-13 parities (OOOEEE for check 0), number system 0 their
        // inverse.
        // found is the number system times 10 plus the check digit.
        int found = -1;
        for (int c = 0; c < 20; c++) {
            // Check 0 uses 56 (digits 3 to 5 even) in place of the table's 0. Example: a parity of
            // 7 equals 56 ^ 63, so number system 0 with check 0.
            int p = c % 10 == 0 ? 56 : PARITY_PATTERNS[c % 10];
            if ((c < 10 ? p ^ 63 : p) == parity) {
                found = c;
            }
        }
        if (found < 0) {
            return true;
        }
        text[0] = (char) ('0' + found / 10);
        text[7] = (char) ('0' + found % 10);
        // The check digit is that of the UPC-A number the six digits stand for.
        String s = new String(text, 1, 6);
        char last = text[6];
        // The last digit chooses the expansion. Example: "123455" ends in 5 and becomes "12345" +
        // "0000" + "5", preceded by the number system, 11 digits in all.
        String upcA = text[0] + (last < '3' ? s.substring(0, 2) + last + "0000" + s.substring(2, 5)
                : last == '3' ? s.substring(0, 3) + "00000" + s.substring(3, 5)
                : last == '4' ? s.substring(0, 4) + "00000" + s.charAt(4)
                : s.substring(0, 5) + "0000" + last);
        // Weight 3 on every other digit from the first, plus the check digit; the total must be a
        // multiple of 10.
        int sum = found % 10;
        for (int k = 0; k < 11; k++) {
            sum += (upcA.charAt(k) - '0') * ((k & 1) == 0 ? 3 : 1);
        }
        if (sum % 10 == 0) {
            // Passed as not exact, so this read locks only once enough lines agree.
            report(8, new String(text), i, i + 33, 0, false);
        }
        return true;
    }

    private static float[][] widths(String digits) {
        float[][] table = new float[digits.length() / 6][6];
        for (int i = 0; i < digits.length(); i++) {
            // Six widths per row. Example: "212222" is row 0.
            table[i / 6][i % 6] = digits.charAt(i) - '0';
        }
        return table;
    }

    // Full ASCII: a shift character ($ % / +) and a letter (0 for A) stand for one character.
    private static char fullAscii(char shift, int letter) {
        // '$' gives control codes (A becomes 1) and '+' gives lower case; the other shifts go to
        // PatternMatcher.decodeChar.
        return shift == '$' ? (char) (letter + 1) : shift == '+' ? (char) (letter + 'a') : PatternMatcher.decodeChar(shift, letter);
    }

    // Code 128: start A, B or C, symbols of six elements and 11 modules, the check symbol (sum of
    // values times positions mod 103), then the stop and its last 2-module bar.
    private boolean code128(int i) {
        PatternMatcher m = matcher;
        if (i + 26 > edgeCount) {
            return false;
        }
        // start is 103, 104 or 105, which is why set is computed as start - 103 below.
        int start = m.matchTemplate(line, i, CODE128, 103, 106, 11.0f, 0.0f, 0.4f);
        // The quiet zone must be at least 5 modules, with a module taken as the start symbol's
        // width over 11.
        if (start < 0 || m.bestError > 1.0f || spaceBefore(i) < (line[i + 6] - line[i]) / 11.0f * 5.0f) {
            return false;
        }
        // The start symbol's bias (bars against spaces) is expected in the others.
        float bias = m.averageDelta(CODE128[start]);
        int n = 0, j = i + 6, sum = start;
        for (; ; j += 6) {
            // The stop needs 7 elements, so its last edge, j + 7, must exist.
            if (j + 7 >= edgeCount) {
                return true;
            }
            int v = m.matchTemplate(line, j, CODE128, 0, 107, 11.0f, bias, 0.25f);
            if (v < 0 || m.bestError > 1.0f) {
                return true;
            }
            if (v == 106) {
                break;
            }
            // digits collects the values in order, with the check symbol last.
            m.digits[n++] = v;
        }
        float module = (line[j + 6] - line[j]) / 11.0f, bar = line[j + 7] - line[j + 6];
        // Needs at least one data symbol plus the check. The final stop bar must be 1.3 to 2.7
        // modules wide, followed by 5 modules of quiet zone.
        if (n < 2 || bar < module * 1.3f || bar > module * 2.7f || spaceAfter(j + 7) < module * 5.0f) {
            return true;
        }
        for (int k = 0; k < n - 1; k++) {
            // Positions count from 1. Example: start 104 with values 33 and 34 gives 104 + 33 + 68
            // = 205, so the check must be 205 % 103 = 102.
            sum += (k + 1) * m.digits[k];
        }
        if (sum % 103 != m.digits[n - 1]) {
            return true;
        }
        // Sets A (0), B (1) and C (2); a shift reads one symbol in the other of A and B.
        StringBuilder text = new StringBuilder();
        int set = start - 103;
        boolean shift = false;
        for (int k = 0; k < n - 1; k++) {
            // A shift affects only this symbol, because it is cleared before the next one.
            int v = m.digits[k], current = shift ? 1 - set : set;
            shift = false;
            if (current == 2 && v < 100) {
                text.append((char) ('0' + v / 10)).append((char) ('0' + v % 10));
            } else if (current < 2 && v < 96) {
                // Sets A and B share values below 64 (space at 0); from 64, set A gives control
                // codes and set B gives the characters from 96 up. Example: 33 in set B gives 'A'.
                text.append((char) (current == 0 && v >= 64 ? v - 64 : v + 32));
            } else if (v == 98 && current < 2) {
                shift = true;
            } else if (v == 99 || v == 100 && current != 1 || v == 101 && current != 0) {
                set = v == 99 ? 2 : v == 100 ? 1 : 0;
            }
        }
        // The check symbol has been verified, so the read is exact and locks at once.
        report(16, text.toString(), i, j + 7, 0, true);
        return true;
    }

    // Code 39: '*', characters of nine elements (three wide) with a narrow gap after each, '*';
    // shift characters and letters read as full ASCII.
    private boolean code39(int i) {
        PatternMatcher m = matcher;
        if (i + 30 > edgeCount || PatternMatcher.indexOf(CODE39, m.decodeBits(line, i, 9)) != 39) {
            return false;
        }
        // The start character's width is the yardstick for the gaps, the characters and the quiet
        // zones.
        float width = line[i + 9] - line[i];
        if (spaceBefore(i) < width / 2.0f) {
            return false;
        }
        StringBuilder text = new StringBuilder();
        // Nine elements plus the narrow gap, so each character starts 10 edges after the last.
        int j = i + 10;
        for (; ; j += 10) {
            // The gap may be at most a third of the start's width, and each character must be
            // within a quarter of it.
            if (j + 9 >= edgeCount || line[j] - line[j - 1] > width / 3.0f || Math.abs(line[j + 9] - line[j] - width) > width / 4.0f) {
                return true;
            }
            int c = PatternMatcher.indexOf(CODE39, m.decodeBits(line, j, 9));
            if (c < 0) {
                return true;
            }
            if (c == 39) {
                break;
            }
            text.append(CODE39_CHARS.charAt(c));
        }
        if (text.length() == 0 || spaceAfter(j + 9) < width / 2.0f) {
            return true;
        }
        // Every shift-and-letter pair is replaced, with no separate full-ASCII switch. The
        // replacement is a single character, so the scan continues after it.
        for (int k = 0; k + 1 < text.length(); k++) {
            char shift = text.charAt(k), letter = text.charAt(k + 1);
            if ("$%/+".indexOf(shift) >= 0 && letter >= 'A' && letter <= 'Z') {
                text.replace(k, k + 2, String.valueOf(fullAscii(shift, letter - 'A')));
            }
        }
        // There is no check character, so this read locks only when enough lines agree.
        report(32, text.toString(), i, j + 9, 0, false);
        return true;
    }

    // Code 93: start, symbols of six elements and 9 modules, checks C (weights to 20) and K (to 15)
    // mod 47, stop, and a 1-module bar.
    private boolean code93(int i) {
        PatternMatcher m = matcher;
        if (i + 32 > edgeCount) {
            return false;
        }
        int start = m.matchTemplate(line, i, CODE93, 47, 48, 9.0f, 0.0f, 0.4f);
        if (start < 0 || m.bestError > 1.0f || spaceBefore(i) < (line[i + 6] - line[i]) / 9.0f * 5.0f) {
            return false;
        }
        // Bias is measured on the start symbol (47) and applied to every later match.
        float bias = m.averageDelta(CODE93[47]);
        int n = 0, j = i + 6;
        for (; ; j += 6) {
            if (j + 7 >= edgeCount) {
                return true;
            }
            int v = m.matchTemplate(line, j, CODE93, 0, 48, 9.0f, bias, 0.25f);
            if (v < 0 || m.bestError > 1.0f) {
                return true;
            }
            if (v == 47) {
                break;
            }
            m.digits[n++] = v;
        }
        float module = (line[j + 6] - line[j]) / 9.0f, bar = line[j + 7] - line[j + 6];
        // Needs at least one data symbol plus C and K. The terminating bar must be 0.5 to 1.6
        // modules, followed by 5 modules of quiet zone. C is digits[n - 2] and K is digits[n - 1].
        if (n < 3 || bar < module * 0.5f || bar > module * 1.6f || spaceAfter(j + 7) < module * 5.0f
                || m.checksum(n - 2, 20) != m.digits[n - 2] || m.checksum(n - 1, 15) != m.digits[n - 1]) {
            return true;
        }
        StringBuilder text = new StringBuilder();
        for (int k = 0; k < n - 2; k++) {
            int v = m.digits[k];
            if (v >= 43) {
                // Symbols 43 to 46 consume the next symbol, which must be a letter (10 to 35). A
                // shift in last place fails the read.
                int letter = k + 1 < n - 2 ? m.digits[++k] - 10 : -1;
                if (letter < 0 || letter > 25) {
                    return true;
                }
                text.append(fullAscii("$%/+".charAt(v - 43), letter));
            } else {
                text.append(v < 36 ? CODE39_CHARS.charAt(v) : "-. $/+%".charAt(v - 36));
            }
        }
        report(64, text.toString(), i, j + 7, 0, true);
        return true;
    }

    // Codabar: a start A-D, characters of seven elements with a narrow gap after each, a stop A-D;
    // the start and stop stay in the text.
    private boolean codabar(int i) {
        PatternMatcher m = matcher;
        // Indices below 16 are not A to D, so they cannot start a read.
        int c = i + 24 > edgeCount ? -1 : PatternMatcher.indexOf(CODABAR, m.decodeBits(line, i, 7));
        if (c < 16 || spaceBefore(i) < (line[i + 7] - line[i]) / 2.0f) {
            return false;
        }
        float width = line[i + 7] - line[i];
        StringBuilder text = new StringBuilder();
        int j = i;
        while (true) {
            text.append(CODABAR_CHARS.charAt(c));
            // A later A to D is the stop and ends the loop; only the start at j == i is skipped.
            if (j > i && c >= 16) {
                break;
            }
            // Seven elements plus the gap make 8 edges per character. A gap wider than half the
            // start's width ends the read.
            j += 8;
            if (j + 7 >= edgeCount || line[j] - line[j - 1] > width / 2.0f) {
                return true;
            }
            c = PatternMatcher.indexOf(CODABAR, m.decodeBits(line, j, 7));
            if (c < 0) {
                return true;
            }
        }
        // With no check character, a read owes one more agreeing line.
        if (text.length() < 3 || spaceAfter(j + 7) < width / 2.0f) {
            return true;
        }
        report(128, text.toString(), i, j + 7, 1, false);
        return true;
    }

    // ITF: four narrow elements, pairs of digits (bars the first, spaces the second, two wide of
    // five each), then a wide bar, a narrow space and a narrow bar.
    private boolean itf(int i) {
        PatternMatcher m = matcher;
        if (i + 18 > edgeCount) {
            return false;
        }
        // Narrow is the average of the four start elements, and each of them may be at most 1.5
        // times it.
        float narrow = (line[i + 4] - line[i]) / 4.0f;
        for (int k = 0; k < 4; k++) {
            if (line[i + k + 1] - line[i + k] > narrow * 1.5f) {
                return false;
            }
        }
        if (spaceBefore(i) < narrow * 5.0f) {
            return false;
        }
        StringBuilder text = new StringBuilder();
        int j = i + 4;
        // Each digit pair takes 10 elements, with bars and spaces interleaved. The stop test runs
        // first each time, so a stop ends the loop before it is read as a pair.
        for (; ; j += 10) {
            if (j + 3 >= edgeCount) {
                return text.length() > 0;
            }
            if (line[j + 1] - line[j] > narrow * 1.5f && line[j + 2] - line[j + 1] < narrow * 1.5f
                    && line[j + 3] - line[j + 2] < narrow * 1.5f && spaceAfter(j + 3) > narrow * 5.0f) {
                break;
            }
            // The first digit comes from the bars starting at edge j and the second from the
            // spaces at j + 1. Both need edge j + 10.
            int a = j + 10 < edgeCount ? PatternMatcher.indexOf(TWO_OF_FIVE, m.matchPattern(line, j)) : -1;
            int b = a < 0 ? -1 : PatternMatcher.indexOf(TWO_OF_FIVE, m.matchPattern(line, j + 1));
            if (b < 0) {
                // From here on, the return value tells whether any digit pair was read, not
                // whether the start fit.
                return text.length() > 0;
            }
            text.append((char) ('0' + a)).append((char) ('0' + b));
        }
        // At least four digits, and one more agreeing line, as there is no check character.
        if (text.length() >= 4) {
            report(256, text.toString(), i, j + 3, 1, false);
        }
        return text.length() > 0;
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
        // A repeat read only raises score and may lock; its corners and centre stay as first
        // reported.
        for (Object item : frame.results) {
            Detection detection = (Detection) item;
            if (detection.format == format && detection.text.equals(text)) {
                detection.score++;
                // A lock is never lifted. Example: centre 0.3 needs a score of 2, so a new read
                // owing 0 starts at 1 and locks on the next agreeing line.
                detection.locked |= exact || detection.score >= Detection.minScoreFor(detection.center);
                return;
            }
        }
        float ax = frame.originX + start * frame.stepX, ay = frame.originY + start * frame.stepY;
        float bx = frame.originX + end * frame.stepX, by = frame.originY + end * frame.stepY;
        // Half the line width across the line, as an offset from the line.
        float h = frame.lineWidth / 2.0f / frame.moduleScale, nx = -frame.stepY * h, ny = frame.stepX * h;
        // The corners run around the box: start and end on one side, then end and start on the
        // other.
        float[] corners = {ax - nx, ay - ny, bx - nx, by - ny, bx + nx, by + ny, ax + nx, ay + ny};
        Detection detection = new Detection(format, text, corners, exact);
        int w = frame.image.width, ht = frame.image.height;
        float cx = (ax + bx - w) / 2.0f, cy = (ay + by - ht) / 2.0f;
        // Distance from the image centre over half the diagonal. Example: a centre at (0, 0) of a
        // 640 by 480 image gives sqrt(160000 * 4 / 640000) = 1.
        detection.center = (float) Math.sqrt((cx * cx + cy * cy) / (w * w + ht * ht) * 4.0f);
        // A read owing one line starts at 0, so it needs two further agreeing lines near the
        // centre.
        detection.score = 1 - owed;
        frame.results.add(detection);
    }
}
