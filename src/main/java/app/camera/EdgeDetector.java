/*
 * Searches one 8-bit grayscale frame for detections through a cascade of passes, each run only
 * while the shared result list is still empty, and all bound to one deadline set on entry.
 * scannerFlags select the stages: bit 9 runs Detector passes on reduced, full, boosted or inverted
 * images, the low nine bits drive ScanFrame line scans along RegionDetector candidates, and bit 10
 * allows a GridDetector search last. Bits 0 and 1 of optimizationFlags pick among the optional
 * passes and the order of candidate levels. Scratch images and detectors are fields reused on
 * every call, and runPass keeps the latest module size in peak.
 */
package app.camera;

import java.util.ArrayList;
import java.util.Arrays;

// Runs the detection passes over an 8-bit grayscale frame until one of them yields results.
public final class EdgeDetector {
    // Reusable scratch images and detectors.
    public final AdaptiveImage source = new AdaptiveImage();
    /**
     * blurred receives the loadHalfResolution copy whenever bit 9 or 10 of scannerFlags is set; it
     * then feeds the scale-2.0 pass, the scale-4.0 reduction, the contrast boost, the inversion
     * and the binary matrix search.
     */
    public final AdaptiveImage blurred = new AdaptiveImage();
    public final AdaptiveImage tempHigh = new AdaptiveImage();
    /**
     * tempInverted and boxBuffer only ever grow: their arrays are reallocated when a frame needs
     * more room and otherwise reused, so bytes past width × height hold content from earlier
     * frames.
     */
    public final AdaptiveImage tempInverted = new AdaptiveImage();
    public final AdaptiveImage boxBuffer = new AdaptiveImage();
    public final ScanFrame searcher = new ScanFrame();
    public final Detector fitter = new Detector();
    public final GridDetector chainer = new GridDetector();
    /**
     * Module size from the most recent pass that reported a positive one, already multiplied by
     * that pass's scale factor; reset to 0 at the start of each detectLines call.
     */
    public float peak;

    public EdgeDetector() {}

    /**
     * Returns a new, possibly empty, untyped list of detections; the source field keeps referring
     * to the caller's pixel array after the call returns.
     */
    public final ArrayList detectLines(byte[] pixels, int width, int height, int scannerFlags, int optimizationFlags) {
        // Despite its name this is a deadline, 140,000,000 ns (140 ms) after entry, which every
        // pass and scan loop below compares against System.nanoTime().
        long startTime = 140000000 + System.nanoTime();
        ArrayList allResults = new ArrayList();
        this.peak = 0.0f;
        AdaptiveImage source = this.source;
        source.pixels = pixels;
        source.width = width;
        source.height = height;
        // Every image gets this flag cleared whenever its pixels or size change, so its thresholds
        // are computed again for the new content.
        source.thresholdsComputed = false;
        AdaptiveImage current = this.blurred;
        // 1536 is bits 9 and 10 together, so the reduced copy is built for the Detector passes and
        // for the matrix search at the end.
        if ((scannerFlags & 1536) != 0) {
            current.loadHalfResolution(source);
        }
        if ((scannerFlags & 512) != 0) {
            // Large means the longer side exceeds 900 pixels; on such frames bit 0 of
            // optimizationFlags skips the full-resolution pass.
            boolean isLarge = Math.max(width, height) > 900;
            // quality 1 adds the scale-4.0 pass and the inverted pass, quality 3 adds the contrast
            // boost, and 0 or 2 add nothing here.
            int quality = optimizationFlags & 3;
            runPass(current, 2.0f, allResults, startTime);
            if (allResults.isEmpty() && (!isLarge || (optimizationFlags & 1) == 0)) {
                runPass(source, 1.0f, allResults, startTime);
            }
            if (allResults.isEmpty() && quality == 1) {
                AdaptiveImage i = this.tempHigh;
                i.loadHalfResolution(current);
                runPass(i, 4.0f, allResults, startTime);
            }
            if (allResults.isEmpty() && quality == 3) {
                // Contrast boost: scale each pixel and subtract its 7x7 box sum (fixed point, 16 fractional bits).
                AdaptiveImage box = this.boxBuffer;
                int w = current.width;
                box.width = w;
                int h = current.height;
                box.height = h;
                box.thresholdsComputed = false;
                int size = w * h;
                if (box.pixels.length < size) {
                    box.pixels = new byte[size];
                }
                if (box.scratch.length < w) {
                    box.scratch = new int[w];
                }
                byte[] src = current.pixels;
                // m = round(163840 / 49) = 3344 and f = 229376 are 2.5/49 and 3.5 in 16.16 fixed
                // point, so each output is 3.5 × pixel − 2.5 × mean of its 7x7 window; a flat area
                // of 100 gives sum 4900 and (22937600 − 16385600) >> 16 = 99.
                int m = Math.round(163840.0f / 49);
                int f = Math.round(8192.0f * 28.0f);
                // scratch[x] holds the sum of rows y−3..y+3 in column x; rows outside the image
                // clamp to the edge, so for y = 0 row 0 is counted four times.
                Arrays.fill(box.scratch, 0);
                for (int y = -3; y <= 3; y++) {
                    int yc = Math.max(0, Math.min(box.height - 1, y));
                    int offset = yc * box.width;
                    for (int x = 0; x < box.width; x++) {
                        box.scratch[x] += src[offset + x] & 255;
                    }
                }
                for (int y = 0; y < box.height; y++) {
                    // Seed the horizontal window for x = 0 with columns −3..3, again clamping to
                    // column 0.
                    int sum = 0;
                    for (int k = -3; k <= 3; k++) {
                        sum += box.scratch[Math.max(0, Math.min(box.width - 1, k))];
                    }
                    int rowOff = box.width * y;
                    for (int x = 0; x < box.width; x++) {
                        int idx = rowOff + x;
                        int val = ((src[idx] & 255) * f - sum * m) >> 16;
                        if (val < 0) {
                            val = 0;
                        } else if (val > 255) {
                            val = 255;
                        }
                        box.pixels[idx] = (byte) val;
                        // Slide the window from x−3..x+3 to x−2..x+4 by dropping one column sum
                        // and adding the next, both clamped so edge columns repeat.
                        int left = Math.max(0, x - 3);
                        int right = Math.min(box.width - 1, x + 4);
                        sum = (sum - box.scratch[left]) + box.scratch[right];
                    }

                    // Move every column sum down one row by adding row y+4 and removing row y−3,
                    // clamped the same way as the seed.
                    int addOff = Math.min(box.height - 1, y + 4) * box.width;
                    int subOff = Math.max(0, y - 3) * box.width;
                    for (int x = 0; x < box.width; x++) {
                        int left = (src[addOff + x] & 255) - (src[subOff + x] & 255);
                        box.scratch[x] += left;
                    }
                }
                box.scale = 0.88f;
                runPass(box, 2.0f, allResults, startTime);
            }
            if (allResults.isEmpty() && quality == 1) {
                int area = current.width * current.height;
                AdaptiveImage dark = this.tempInverted;
                if (dark.pixels.length < area) {
                    dark.pixels = new byte[area];
                }
                for (int i = 0; i < area; i++) {
                    // The byte complement equals 255 − value, so dark and light swap.
                    dark.pixels[i] = (byte) (~current.pixels[i]);
                }
                dark.width = current.width;
                dark.height = current.height;
                dark.thresholdsComputed = false;
                fitter.detect(dark, dark, 1.0f, allResults, startTime);
                // fitter.detect is called directly rather than through runPass, so peak is
                // untouched; since the list was empty before, every entry here came from this pass
                // and its eight corner floats are doubled by hand.
                int n = allResults.size();
                for (int i = 0; i < n; i++) {
                    Detection res = (Detection) allResults.get(i);
                    for (int k = 0; k < 8; k++) {
                        res.corners[k] *= 2.0f;
                    }
                }
            }
        }
        if (allResults.isEmpty()) {
            // The low nine bits of scannerFlags become the format mask handed to ScanFrame.
            int mask = scannerFlags & 511;
            if (mask != 0) {
                ScanFrame s = this.searcher;
                s.image = source;
                s.formatMask = mask;
                s.results = allResults;
                s.deadline = startTime;
                if (mask != 0 && source.width >= 32 && source.height >= 32) {
                    int n = allResults.size();
                    // For 1280×720 the shorter side 720 reaches 700, giving 16-pixel cells and an
                    // 80 × 45 grid; 640×480 gets 8-pixel cells, 80 × 60. Pixels that do not fill a
                    // whole cell are ignored.
                    int cell = Math.min(source.width, source.height) >= 700 ? 16 : 8;
                    RegionDetector r = s.regions;
                    Candidate[] results = r.candidates;
                    int w = source.width;
                    int cellColumns = w / cell;
                    int cellRows = source.height / cell;
                    int cellCount = cellColumns * cellRows;
                    // All ten per-cell arrays are replaced together, checked through scratch
                    // alone, so they keep equal lengths.
                    if (r.scratch.length < cellCount) {
                        r.scratch = new float[cellCount];
                        r.gradientX = new float[cellCount];
                        r.gradientY = new float[cellCount];
                        r.meanFirst = new float[cellCount];
                        r.meanSecond = new float[cellCount];
                        r.meanThird = new float[cellCount];
                        r.normalizedDiff = new float[cellCount];
                        r.coherence = new float[cellCount];
                        r.labels = new int[cellCount];
                        r.stack = new int[cellCount];
                    }
                    byte[] pix = source.pixels;
                    // Per-cell averages of the gradient products, sampled on a checkerboard.
                    for (int cellY = 0; cellY < cellRows; cellY++) {
                        // Cell bounds are clamped to 1..dimension−1 so that center ± 1 and center
                        // ± w stay inside the frame.
                        int y0 = Math.max(1, cellY * cell);
                        int y1 = Math.min(source.height - 1, (cellY + 1) * cell);
                        for (int cellX = 0; cellX < cellColumns; cellX++) {
                            int x0 = Math.max(1, cellX * cell);
                            int x1 = Math.min(w - 1, (cellX + 1) * cell);
                            int cnt = 0;
                            int sumXX = 0;
                            int sumYY = 0;
                            int sumXY = 0;
                            for (int y = y0; y < y1; y = y + 2) {
                                int rowOff = y * w;
                                // Only every second row is sampled, and (y >> 1 & 1) shifts
                                // alternate sampled rows by one column, giving a checkerboard; an
                                // interior 8-pixel cell yields 16 samples.
                                for (int x = x0 + (y >> 1 & 1); x < x1; x = x + 2) {
                                    int center = rowOff + x;
                                    int rightPixel = pix[center + 1] & 255;
                                    int leftPixel = pix[center - 1] & 255;
                                    int dx = rightPixel - leftPixel;
                                    int dy = pix[center + w] & 255;
                                    int upPixel = pix[center - w] & 255;
                                    dy = dy - upPixel;
                                    sumXX += dx * dx;
                                    sumYY += dy * dy;
                                    sumXY += dx * dy;
                                    cnt++;
                                }
                            }
                            int idx = (cellY * cellColumns) + cellX;
                            float inv = cnt == 0 ? 0.0f : 1.0f / (float) cnt;
                            // Whatever the names say, scratch gets the mean dx², gradientX the
                            // mean dy² and gradientY the mean dx·dy; a cell with no samples gets
                            // zeros.
                            r.scratch[idx] = sumXX * inv;
                            r.gradientX[idx] = sumYY * inv;
                            r.gradientY[idx] = sumXY * inv;
                        }
                    }
                    r.detect(0, cellColumns, cellRows, cell, r.scratch, r.gradientX, r.gradientY);
                    // Averages 2x2 blocks in place into the front of the same arrays; the halves
                    // floor, dropping an odd last row or column, and each write index is no larger
                    // than any index still to be read.
                    int halfColumns = cellColumns / 2;
                    int halfRows = cellRows / 2;
                    for (int halfY = 0; halfY < halfRows; halfY++) {
                        for (int halfX = 0; halfX < halfColumns; halfX++) {
                            int src = halfX * 2 + (halfY * 2 * cellColumns);
                            int dst = halfY * halfColumns + halfX;
                            r.scratch[dst] = (r.scratch[src] + r.scratch[src + 1] + r.scratch[src + cellColumns] + r.scratch[src + cellColumns + 1]) / 4.0f;
                            float gradientXSum = r.gradientX[src] + r.gradientX[src + 1] + r.gradientX[src + cellColumns] + r.gradientX[src + cellColumns + 1];
                            r.gradientX[dst] = gradientXSum / 4.0f;
                            float gradientYSum = r.gradientY[src] + r.gradientY[src + 1] + r.gradientY[src + cellColumns] + r.gradientY[src + cellColumns + 1];
                            r.gradientY[dst] = gradientYSum / 4.0f;
                        }
                    }
                    r.detect(1, halfColumns, halfRows, cell * 2, r.scratch, r.gradientX, r.gradientY);
                    s.phase = 0;
                    s.phaseOffset = (optimizationFlags & 1) == 1 ? 12 : 0;
                    // Tries two candidate levels, stopping once any result is added; bit 0 of
                    // optimizationFlags decides which level goes first, and the first may use up
                    // to 8 candidates, the second only 3.
                    for (int ii = 0; ii < 2 && allResults.size() == n; ii++) {
                        // Eight entries are always copied; k limits how many are used.
                        System.arraycopy(r.candidateLists[(optimizationFlags + ii) & 1], 0, results, 0, 8);
                        int k = Math.min(r.candidateCounts[(optimizationFlags + ii) & 1], ii == 0 ? 8 : 3);
                        for (int candIdx = 0; candIdx < k && System.nanoTime() < s.deadline; candIdx++) {
                            Candidate c = results[candIdx];
                            s.eanScanner.reset();
                            // For a candidate 200 wide and 50 tall: ext = max(20, 28) = 28,
                            // lineWidth = 25, tol = (int) 2.0 = 2, shear allowed since 50 < 60,
                            // and 9 lines.
                            float ext = Math.max(20.0f, (c.right - c.left) * 0.14f);
                            s.lineWidth = Math.max(6.0f, (c.bottom - c.top) / 2.0f);
                            float h2 = c.bottom - c.top;
                            int tol = Math.max(1, Math.min(4, (int) (h2 * 0.04f)));
                            boolean allowShear = h2 < 60.0f;
                            int count = h2 < 24.0f ? 7 : 9;
                            // The low two bits 0..3 give −0.03, −0.01, 0.01 or 0.03 of the height,
                            // so different settings probe slightly different rows.
                            float extraPhase = ((optimizationFlags & 3) - 1.5f) * 0.02f;
                            int before = s.results.size();
                            boolean success = false;
                            int iter = 0;
                            // Scan lines alternate above and below the candidate's middle, moving outwards.
                            scan:
                            while (iter < count) {
                                // Steps 0, 1, 2, 3, 4 give offsets 0, −1, +1, −2, +2 in units of
                                // h2 / count; with count 9 and h2 50 that is 0, −5.6, +5.6, −11.1,
                                // +11.1.
                                int step = iter;
                                iter++;
                                int p = iter / 2;
                                int sign = step & 1;
                                sign = sign == 0 ? 1 : -1;
                                float off = ((float) (p * sign) / count + extraPhase) * h2;
                                float midY = (c.top + c.bottom) / 2.0f;
                                float yStart = midY + off;
                                float dySign = 0.0f;
                                // From step 2 on, lines tilt by slope (step / 2) × ±0.008: step 2
                                // gives +0.008, step 3 −0.008, step 4 +0.016.
                                if (allowShear && step > 1) {
                                    dySign = step / 2 * ((step & 1) == 0 ? 0.008f : -0.008f);
                                }
                                float x1 = c.left - ext;
                                float y1 = yStart + (x1 * dySign);
                                float x2 = c.right + ext;
                                float y2 = yStart + (x2 * dySign);
                                // Endpoints in the candidate's own frame are rotated by its angle
                                // and shifted by its center into image coordinates.
                                float ux = (x1 * c.cosTheta) + c.centerX - (y1 * c.sinTheta);
                                float uy = (x1 * c.sinTheta) + c.centerY + (y1 * c.cosTheta);
                                float vx = (x2 * c.cosTheta) + c.centerX - (y2 * c.sinTheta);
                                float vy = (x2 * c.sinTheta) + c.centerY + (y2 * c.cosTheta);
                                boolean res = s.tryLine(ux, uy, vx, vy, tol);
                                if (res) {
                                    // recordLine gets true only for the four lines nearest the
                                    // middle.
                                    success |= s.recordLine(step < 4);
                                    if (s.results.size() != before) {
                                        // Stop scanning this candidate once every new detection is strong enough.
                                        for (int ri = before; ; ri++) {
                                            if (ri >= s.results.size()) {
                                                break scan;
                                            }
                                            Detection detection = (Detection) s.results.get(ri);
                                            if (!detection.locked && detection.score < Detection.minScoreFor(detection.center)) {
                                                break;
                                            }
                                        }
                                    }
                                }
                                // && binds tighter than ||: a candidate is dropped when none of
                                // its first three lines recorded a success, or as soon as the
                                // deadline passes.
                                if (step == 2 && !success || System.nanoTime() > s.deadline) {
                                    break;
                                }
                            }
                        }
                    }
                    // The grid fallback runs only when candidates added nothing and time remains.
                    if (allResults.size() == n && System.nanoTime() < s.deadline) {
                        // Fallback: evenly spaced horizontal and vertical lines across the whole image.
                        s.eanScanner.reset();
                        s.lineWidth = 12.0f;
                        int searchLines = 5;
                        for (int lineIdx = 0; lineIdx < searchLines && System.nanoTime() < s.deadline; lineIdx++) {
                            // t = (i + 0.5 + 0.5 × bit 0) / 5.5: bit 0 clear gives 0.09, 0.27,
                            // 0.45, 0.64, 0.82 and set gives 0.18, 0.36, 0.55, 0.73, 0.91, so the
                            // two settings interleave.
                            float t = (lineIdx + 0.5f + ((optimizationFlags & 1) * 0.5f)) / (5 + 0.5f);
                            AdaptiveImage image = s.image;
                            float y = image.height * t;
                            boolean res = s.tryLine(0.0f, y, image.width, y, 2);
                            if (res) {
                                s.recordLine(false);
                            }
                            AdaptiveImage image2 = s.image;
                            float v = image2.width * t;
                            boolean res2 = s.tryLine(v, 0.0f, v, s.image.height, 2);
                            if (res2) {
                                s.recordLine(false);
                            }
                        }
                    }
                }
            }
        }
        // The matrix search is reached only with an empty list and bit 10 of scannerFlags set.
        if (!allResults.isEmpty() || (scannerFlags & 1024) == 0) {
            return allResults;
        }
        boolean preferGray;
        boolean preferBinary;
        // Quality 2 or a longer side of at most 900 searches the full frame at scale 1.0;
        // otherwise bit 0 set searches the reduced copy at 2.0, and bit 0 clear runs no matrix
        // search.
        if ((optimizationFlags & 3) == 2 || Math.max(width, height) <= 900) {
            preferGray = false;
            preferBinary = false;
        } else {
            preferGray = true;
            preferBinary = (optimizationFlags & 1) == 1;
        }
        if (preferBinary) {
            this.chainer.findBestMatrix(current, source, 2.0f, allResults, startTime);
        } else if (!preferGray) {
            this.chainer.findBestMatrix(source, source, 1.0f, allResults, startTime);
        }
        return allResults;
    }

    /**
     * Runs the fitter on the scaled image with the full frame as second input, appending to
     * results, and updates peak only when the fitter reports a positive minimum module size.
     */
    public final void runPass(AdaptiveImage scaled, float scaleFactor, ArrayList results, long deadline) {
        this.fitter.detect(scaled, this.source, scaleFactor, results, deadline);
        if (this.fitter.minModuleSize > 0.0f) {
            this.peak = this.fitter.minModuleSize * scaleFactor;
        }
    }
}
