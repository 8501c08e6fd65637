package app.camera;

/**
 * Helpers that classify and match bar and space widths.
 */
public final class PatternMatcher {
    /**
     * Number of widths compared per pattern.
     */
    public static final int PATTERN_MAX = 6;
    /**
     * Best error from the most recent matchTemplate call.
     */
    public float bestError;
    /**
     * Reusable scratch buffer for width differences.
     */
    public final float[] diffs;
    public final ScanFrame config;
    /**
     * Digit values used by the checksum.
     */
    public final int[] digits;

    public PatternMatcher(ScanFrame config) {
        this.config = config;
        // Sized for 12 widths, so decodeBits needs count <= 12.
        diffs = new float[2 * PATTERN_MAX];
        digits = new int[256];
    }

    // Find a value in an int array.
    public static int indexOf(int[] array, int value) {
        // Returns the first matching position, or -1 when absent or the array is empty.
        for (int i = 0; i < array.length; i++) {
            if (array[i] == value) {
                return i;
            }
        }
        return -1;
    }

    // Maps a symbol index to its character; '/' selects the alternate set.
    public static char decodeChar(char codeState, int index) {
        if (codeState == '/') {
            return (char) (index == 25 ? ':' : index + 33);
        }
        if (index < 5) {
            return (char) (index + 27);
        }
        if (index < 10) {
            return (char) (index + 54);
        }
        if (index < 15) {
            return (char) (index + 81);
        }
        if (index < 20) {
            return (char) (index + 108);
        }
        // Indices 23 and above all map to (char) 127.
        return index == 20 ? 0 : index == 21 ? '@' : index == 22 ? '`' : (char) 127;
    }

    /**
     * Returns the average signed difference between the stored widths and a candidate
     * over the first six positions, with odd positions negated.
     */
    public final float averageDelta(float[] candidate) {
        float sum = 0.0F;
        for (int i = 0; i < PATTERN_MAX; i++) {
            // Even positions count stored minus candidate, odd ones the reverse. Example: even
            // widths 0.3 wider and odd widths 0.3 narrower average to 0.3.
            sum += (i & 1) == 0 ? diffs[i] - candidate[i] : candidate[i] - diffs[i];
        }
        return sum / PATTERN_MAX;
    }

    /**
     * Sums the first length digits weighted by their distance from the end, mod 47.
     * The weight loops back to 1 after max is exceeded.
     */
    public final int checksum(int length, int max) {
        // The last digit gets weight 1. Example: digits {3, 5} with max 20 give 5 * 1 + 3 * 2 =
        // 11.
        int checksum = 0, factor = 1;
        for (int i = length - 1; i >= 0; i--) {
            checksum += digits[i] * factor;
            if (++factor > max) {
                factor = 1;
            }
        }
        return checksum % 47;
    }

    /**
     * Finds the two widest of five widths and returns them as a 5-bit mask,
     * or -1 if they don't stand out clearly from the rest.
     */
    public final int matchPattern(float[] source, int offset) {
        int digit = 0;
        for (int i = 0; i < 5; i++) {
            // Reads source[offset .. offset + 9] and takes every other interval: (0,1), (2,3) and
            // so on.
            diffs[i] = source[2 * i + offset + 1] - source[2 * i + offset];
        }
        int maxIndex = 0;
        for (int i = 1; i < 5; i++) {
            if (diffs[i] > diffs[maxIndex]) {
                maxIndex = i;
            }
        }
        // Starts the second search at an index other than maxIndex.
        int secondIndex = maxIndex == 0 ? 1 : 0;
        for (int i = 0; i < 5; i++) {
            if (i != maxIndex && diffs[i] > diffs[secondIndex]) {
                secondIndex = i;
            }
        }
        float maxDiff = 0.0F, minValue = 1e9F;

        for (digit = 0; digit < 5; digit++) {
            if (digit != maxIndex && digit != secondIndex) {
                maxDiff = Math.max(maxDiff, diffs[digit]);
                minValue = Math.min(minValue, diffs[digit]);
            }
        }
        // The two widest must exceed the other three by at least 1.3x and lie within 1.7x of each
        // other. The three narrow ones must lie within 2.4x. Index 0 maps to bit 4, so wide
        // indices 1 and 3 give 0b01010 = 10.
        return !(diffs[secondIndex] < 1.3F * maxDiff) && !(diffs[maxIndex] > diffs[secondIndex] * 1.7F) && !(maxDiff > minValue * 2.4F) ? 1 << 4 - maxIndex | 1 << 4 - secondIndex : -1;
    }

    /**
     * Normalises six widths by the span of the group divided by cellWidth and returns the
     * template in [start, end) with the least squared error after a bias correction clamped
     * to startScale plus or minus endScale; bestError receives that error.
     *
     * @param source     edge positions
     * @param offset     index of the first edge
     * @param templates  width templates
     * @param start      first template index to try
     * @param end        end of the template range (exclusive)
     * @param cellWidth  number of units spanned by the six widths
     * @param startScale expected bias
     * @param endScale   allowed deviation from the expected bias
     * @return the best matching template index, or -1 if none beats the initial bound
     */
    public final int matchTemplate(float[] source, int offset, float[][] templates, int start, int end, float cellWidth, float startScale, float endScale) {
        // Scales widths so the six sum to cellWidth. Example: a span of 70 with cellWidth 7 gives
        // unit 10, so a width of 20 becomes 2.
        float unit = (source[offset + PATTERN_MAX] - source[offset]) / cellWidth;
        for (int i = 0; i < PATTERN_MAX; i++) {
            diffs[i] = (source[offset + i + 1] - source[offset + i]) / unit;
        }
        // Stays -1 when no template scores below 1e9.
        bestError = 1e9F;
        int bestIndex = -1;
        for (int i = start; i < end; i++) {
            float[] pattern = templates[i];
            float sum = 0.0F;
            float delta = 0.0F;
            for (int j = 0; j < PATTERN_MAX; j++) {
                sum += ((j & 1) == 0 ? diffs[j] - pattern[j] : pattern[j] - diffs[j]);
            }
            // The mean bias is clamped to [startScale - endScale, startScale + endScale]. Its
            // distance from startScale is charged as error.
            delta = Math.max(startScale - endScale, Math.min(startScale + endScale, sum / PATTERN_MAX));
            float error = (delta - startScale) * (delta - startScale);
            for (int j = 0; j < PATTERN_MAX; j++) {
                float difference = diffs[j] - pattern[j] - ((j & 1) == 0 ? delta : -delta);
                error += difference * difference;
                // Stops early once this template cannot win. Equal errors keep the earlier
                // template.
                if (error > bestError) {
                    break;
                }
            }
            if (error < bestError) {
                bestError = error;
                bestIndex = i;
            }
        }
        return bestIndex;
    }

    /**
     * Classifies count widths as wide or narrow, thresholding even and odd positions separately,
     * and returns the resulting bits, or -1 if the split is unclear.
     */
    public final int decodeBits(float[] source, int offset, int count) {
        float thresholdA = 0.0F;
        float thresholdB = 0.0F;
        float dataMin = 1e9F;
        float dataMax = 0.0F;
        float aMin = 1e9F;
        float bMax = 0.0F;
        float aMax = 0.0F;
        float bMin = 1e9F;

        int representativeValue = 0;

        for (int i = 0; i < count; i++) {
            // Reads source[offset .. offset + count].
            diffs[i] = source[offset + i + 1] - source[offset + i];
            dataMin = Math.min(dataMin, diffs[i]);
            dataMax = Math.max(dataMax, diffs[i]);
            if ((i & 1) == 0) {
                // Even positions feed aMin and bMax; odd positions feed bMin and aMax.
                aMin = Math.min(aMin, diffs[i]);
                bMax = Math.max(bMax, diffs[i]);
            } else {
                bMin = Math.min(bMin, diffs[i]);
                aMax = Math.max(aMax, diffs[i]);
            }
        }

        // Example: widths 10 and 14 fail because 14 < 14.5.
        if (dataMax < dataMin * 1.45F) {
            // Widths too uniform to separate wide from narrow.
            return -1;
        }

        // Each parity takes its own midpoint threshold when it spreads 1.45x. Otherwise all of
        // that parity are narrow (1e9) if its widest is below the overall midpoint, else all wide
        // (0).
        thresholdA = bMax > aMin * 1.45F ? (aMin + bMax) / 2.0F : bMax < (dataMin + dataMax) / 2.0F ? 1e9F : 0.0F;
        thresholdB = aMax > bMin * 1.45F ? (bMin + aMax) / 2.0F : aMax < (dataMax + dataMin) / 2.0F ? 1e9F : 0.0F;

        float highMin = 1e9F;
        float highMax = 0.0F;
        float lowMax = 0.0F;

        for (int i = 0; i < count; i++) {
            boolean isHigh = diffs[i] > ((i & 1) == 0 ? thresholdA : thresholdB);
            // The first width becomes the most significant of count bits.
            representativeValue = representativeValue << 1 | (isHigh ? 1 : 0);
            if (isHigh) {
                highMin = Math.min(highMin, diffs[i]);
                highMax = Math.max(highMax, diffs[i]);
            } else {
                lowMax = Math.max(lowMax, diffs[i]);
            }
        }

        // Rejects a wide/narrow gap under 1.12x, wide widths spread over 2.2x, or any width over
        // 5.5x the narrowest.
        return !(highMin < lowMax * 1.12F) && !(highMax > highMin * 2.2F) && !(highMax > dataMin * 5.5F) ? representativeValue : -1;
    }
}
