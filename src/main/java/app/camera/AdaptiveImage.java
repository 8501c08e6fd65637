/*
 * Holds an 8-bit grey image and turns it into a per-pixel foreground test using thresholds
 * computed for each 8 × 8 block. A caller sets pixels, width and height directly or through
 * loadHalfResolution. It then calls computeThresholds before isForeground or thresholdAt, which
 * only index the thresholds array. Thresholds come from three passes: mean, minimum and range per
 * block; then replacement of low-contrast blocks from their minimum or their neighbours; then a 5
 * × 5 average that favours contrasting blocks. The buffers only grow and are reused from frame to
 * frame.
 */
package app.camera;

import java.util.Arrays;

/**
 * Mutable grayscale image with per-block adaptive thresholds.
 */
public final class AdaptiveImage {
    public int width;
    public int height;
    public int blockColumns;
    public int blockRows;
    public boolean thresholdsComputed;
    /** Grayscale intensities; foreground = darker than threshold, see {@link #isForeground}. */
    public byte[] pixels = new byte[0];
    /** Per 8×8-block brightness thresholds, blockColumns × blockRows. */
    public int[] thresholds = new int[0];
    /** Scratch arrays backing {@link #thresholds} during the threshold pass. */
    public int[] blockMeans = new int[0];
    public int[] blockMinimums = new int[0];
    public int[] blockRanges = new int[0];
    public int[] scratch = new int[0];
    /** Histogram of block contrast ranges. */
    public final int[] histogram = new int[256];
    /**
     * Multiplies every final threshold. At 1 the block averages stand as they are; smaller values
     * make fewer pixels foreground.
     */
    public float scale = 1f;

    /** Bilinear sample of the grayscale pixels at pixel-centre coordinates. */
    public final float sampleBilinear(float fx, float fy) {
        // Shifts from pixel-centre coordinates to index space. For example, fx = 1.0 gives x =
        // 0.5, halfway between pixels 0 and 1.
        float x = fx - 0.5f;
        float y = fy - 0.5f;
        if (x < 0) x = 0;
        if (y < 0) y = 0;
        // Clamping just below width - 1 keeps ix + 1 and iy + 1 inside the image, so the image
        // must be at least 2×2. With width 640, x stops at 638.999 and the right neighbour read is
        // 639.
        if (x > width - 1.001f) x = width - 1.001f;
        if (y > height - 1.001f) y = height - 1.001f;
        int ix = (int) x, iy = (int) y;
        float fracX = x - ix, fracY = y - iy;
        int i = iy * width + ix;
        int a = pixels[i] & 0xFF, b = pixels[i + 1] & 0xFF;
        int c = pixels[i + width] & 0xFF, d = pixels[i + width + 1] & 0xFF;
        // Interpolates along x on both rows, then between the rows: a = 100 and b = 200 at fracX
        // 0.25 give e = 125.
        float e = a + (b - a) * fracX;
        float f = c + (d - c) * fracX;
        return e + (f - e) * fracY;
    }

    /** Foreground ⇔ intensity ≤ threshold (dark blobs on light paper). */
    public final boolean isForeground(int x, int y) {
        // Shifting by 3 picks the 8 × 8 block, so pixel (17, 9) lies in block column 2, row 1. The
        // thresholds must have been computed for the current pixels.
        int block = (y >> 3) * blockColumns + (x >> 3);
        return (pixels[width * y + x] & 0xFF) <= thresholds[block];
    }

    /**
     * Compute per-block thresholds via local contrast stretching.
     */
    public final void computeThresholds() {
        // Runs once until loadHalfResolution clears the flag. Other changes to pixels must reset
        // it by hand.
        if (thresholdsComputed) return;
        thresholdsComputed = true;

        // Rounds up so a partial block still gets its own threshold: width 100 gives 13 columns.
        blockColumns = (width + 7) >> 3;
        blockRows = (height + 7) >> 3;
        int i, j, x, y;
        int blocks = blockColumns * blockRows;
        // Rows are subsampled on tall images.
        int step = height > 700 ? 2 : 1;

        // The arrays only grow, so they may be longer than blocks.
        if (thresholds.length < blocks) {
            thresholds = new int[blocks];
            blockMeans = new int[blocks];
            blockMinimums = new int[blocks];
            blockRanges = new int[blocks];
        }
        int[] histo = histogram;
        // The histogram array is reused between calls, so it is cleared before counting.
        Arrays.fill(histo, 0);

        // Per-block mean, min, range.
        for (int by = 0, offs = 0; by < blockRows; by++) {
            // The last partial block is shifted back to cover the final 8 rows. With height 100,
            // block row 12 starts at row 92 instead of 96.
            int sy = Math.max(0, Math.min(by << 3, height - 8));
            for (int bx = 0; bx < blockColumns; bx++, offs++) {
                int sx = Math.max(0, Math.min(bx << 3, width - 8));
                // min and max start at opposite extremes so the first sampled pixel sets both.
                int mean = 0, n = 0, min = 255, max = 0;
                for (y = sy; y < sy + 8 && y < height; y += step) {
                    int p = y * width + sx, e = Math.min(p + 8, y * width + width);
                    // n counts only the sampled pixels, so the mean stays correct when step skips
                    // rows.
                    n += e - p;
                    while (p < e) {
                        int v = pixels[p++] & 0xFF;
                        mean += v;
                        if (v < min) min = v;
                        if (v > max) max = v;
                    }
                }
                // A block with no sampled pixel gets mean 128.
                blockMeans[offs] = n == 0 ? 128 : mean / n;
                blockMinimums[offs] = min;
                // With no sampled pixel, max - min is -255; clamping it to 0 keeps the histogram
                // index in range.
                blockRanges[offs] = Math.max(0, max - min);
                histo[blockRanges[offs]]++;
            }
        }
        // Contrast-range threshold at the 20th percentile.
        int countSum = 0;
        // Stops at the first range where the running count reaches a fifth of all blocks. With
        // fewer than 5 blocks the target is 0, so i is 0.
        for (i = 0; i < 255; i++) { countSum += histo[i]; if (countSum >= blocks / 5) break; }
        // For example, i = 12 gives 12 + 4 + 3 = 19, then the result is clamped to 9..26.
        int minRange = Math.max(9, Math.min(26, i + i / 3 + 3));

        // Smooth low-contrast blocks with the left, upper and upper-left neighbours.
        for (y = 0; y < blockRows; y++)
            for (x = 0; x < blockColumns; x++) {
                i = y * blockColumns + x;
                if (blockRanges[i] <= minRange) {
                    // A flat block starts at half its minimum, so its own pixels stay background
                    // unless that minimum is 0. A block darker than its neighbours takes their
                    // mean instead: minimum 40 against a neighbour mean of 110 gives 110, and its
                    // dark pixels become foreground.
                    int mean = blockMinimums[i] / 2;
                    // Raster order matters here: the left and upper neighbours were already
                    // rewritten in this pass, so their smoothed means carry forward.
                    if (y > 0 && x > 0) {
                        // The left neighbour counts twice: means of 100 above, 120 to the left and
                        // 100 above-left give (100 + 240 + 100) / 4 = 110.
                        int neighbourMean = (blockMeans[i - blockColumns]
                                + 2 * blockMeans[i - 1]
                                + blockMeans[i - blockColumns - 1]) / 4;
                        if (blockMinimums[i] < neighbourMean) mean = neighbourMean;
                    }
                    blockMeans[i] = mean;
                }
            }

        // Smooth block thresholds with the 5×5 neighbourhood.
        for (y = 0; y < blockRows; y++)
            for (x = 0; x < blockColumns; x++) {
                // Moves the window centre away from the edges, so edge blocks still average a full
                // 5×5 window when the grid allows it.
                i = Math.max(2, Math.min(y, blockRows - 3));
                j = Math.max(2, Math.min(x, blockColumns - 3));
                int sum0 = 0, n0 = 0, sum1 = 0, n1 = 0;
                for (int by = Math.max(0, i - 2); by <= i + 2 && by < blockRows; by++)
                    for (int bx = Math.max(0, j - 2); bx <= j + 2 && bx < blockColumns; bx++) {
                        int offs = by * blockColumns + bx;
                        // Contrasting and flat blocks are summed separately, so flat ones count
                        // only when contrast is scarce.
                        if (blockRanges[offs] > minRange) { sum0 += blockMeans[offs]; n0++; }
                        else { sum1 += blockMeans[offs]; n1++; }
                    }
                // If fewer than 3 blocks have contrast, every block in the window is averaged
                // instead. n0 is never 0, because the window always holds at least one block.
                if (n0 < 3) { sum0 += sum1; n0 += n1; }
                // scale is a float, so the average is taken in float and then truncated: sum0 330
                // over n0 3 at scale 1 gives 110.
                thresholds[y * blockColumns + x] = (int) (scale * sum0 / n0);
            }
    }

    /** Downsample a source by 2 in each direction, averaging each 2×2 block with rounding. */
    public final void loadHalfResolution(final AdaptiveImage src) {
        int srcWidth = src.width;
        // An odd last column or row is dropped: 641×481 becomes 320×240.
        int halfWidth = srcWidth >> 1;
        int halfHeight = src.height >> 1;
        // The buffer only grows, so after a larger frame it can be longer than the new width ×
        // height.
        if (pixels.length < halfWidth * halfHeight) pixels = new byte[halfWidth * halfHeight];
        final byte[] s = src.pixels;
        for (int y = 0; y < halfHeight; y++) {
            // Output row y reads source rows 2y and 2y + 1, and top and bottom then move two
            // columns per output pixel.
            int top = y * 2 * srcWidth;
            int bottom = top + srcWidth;
            int out = y * halfWidth;
            for (int x = 0; x < halfWidth; x++, top += 2, bottom += 2) {
                // Adding 2 rounds to nearest: a sum of 6 gives 2.
                pixels[out + x] = (byte) ((s[top] & 0xFF) + (s[top + 1] & 0xFF)
                        + (s[bottom] & 0xFF) + (s[bottom + 1] & 0xFF) + 2 >> 2);
            }
        }
        width = halfWidth;
        height = halfHeight;
        // Clearing the flag makes the next computeThresholds run on the new pixels.
        thresholdsComputed = false;
    }

    /** Per-pixel threshold at a floating coordinate (for rectification sampling). */
    public final int thresholdAt(float x, float y) {
        // Coordinates are clamped to the image, so a point outside it uses the nearest edge block;
        // the thresholds must already be computed.
        int tx = Math.max(0, Math.min((int) x, width - 1));
        int ty = Math.max(0, Math.min((int) y, height - 1));
        int block = (ty >> 3) * blockColumns + (tx >> 3);
        return thresholds[block];
    }
}
