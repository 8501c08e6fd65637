/*
 * Finds square matrix symbols in a thresholded image and decodes them to text. detect scans rows
 * for dark-light runs in 1:1:3:1:1 proportion, confirms each hit with vertical, horizontal and
 * diagonal cross-checks, and merges hits into the reusable candidates pool. Triples of candidates
 * at a near right angle are rated by sampling the finder, timing and alignment modules whose
 * colours are fixed, through a homography that computeTransform builds from cornerXs and cornerYs.
 * The fourth corner, all corners and a cubic skew are then tuned to raise that rating. The best
 * grids are read module by module, sometimes corrected per alignment pattern and sharpened, then
 * passed to CredentialContext.decodeBits. The methods talk through public fields, so mapPoint
 * outputs, corners and sample tables hold only what the latest call that fills them wrote.
 */
package app.camera;

import app.util.PatternComparator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * All working state lives in mutable public fields that detect and its helpers overwrite, so an
 * instance serves one detect call at a time; the candidate objects are allocated once and recycled
 * between calls.
 */
public final class Detector {

    /**
     * Capacity of the candidate pool; a finder hit that matches no live candidate is dropped once
     * this many are live.
     */
    private static final int MAX_CANDIDATES = 64;

    /**
     * Preallocated and reused. Only the first candidateCount entries are live. count holds the
     * number of merged hits.
     */
    public final CandidatePoint[] candidates = new CandidatePoint[MAX_CANDIDATES];
    /**
     * Set to 0 by detect after its size check; addFinderCandidate appends at this index.
     */
    public int candidateCount;
    /**
     * Scratch buffer that every crossCheckLength call refills; afterwards it holds the five runs
     * of that latest measurement only.
     */
    public final int[] runLengths = new int[5];
    /**
     * Image that the finder scan and measureModuleSize read through isForeground; set at the start
     * of detect.
     */
    public AdaptiveImage image;
    /**
     * Second image used for sampling small modules; when it differs from image, corner coordinates
     * are multiplied by scale to address it.
     */
    public AdaptiveImage grayImage;
    public float scale;
    /**
     * Compared with System.nanoTime, so it is an absolute value on that clock; once passed,
     * detection stops early.
     */
    public long deadline;
    /**
     * Set to 0 on every detect call. Afterwards it holds the smallest estimated module size, in
     * image pixels, among triples that scored above 0.6 but gave no text, or stays 0 if none did.
     */
    public float minModuleSize;
    /**
     * Set by each successful crossCheckLength to the shift, in pixels, from its start point to the
     * middle of the measured centre run; addFinderCandidate reads it right after the check it
     * belongs to.
     */
    public float sampleOffset;
    /**
     * Row-major 3x3 map from module coordinates to sampledImage pixels, divided through so the
     * last entry is 1; mapPoint relies on that and never reads it.
     */
    public final float[] homography = new float[9];
    /**
     * Module count per side of the grid under test; set by buildSamplePositions and read by
     * computeTransform and mapPoint.
     */
    public int dimension;
    /**
     * Corner estimates in sampledImage pixels. Index 0 is the right-angle finder centre (module
     * 3.5, 3.5), 1 the finder along the columns (dimension - 3.5, 3.5), 2 the finder along the
     * rows (3.5, dimension - 3.5), and 3 the fourth anchor used by computeTransform.
     */
    public final float[] cornerXs = new float[4];
    public final float[] cornerYs = new float[4];
    /**
     * Strengths of the cubic correction in mapPoint along x and y; 0 turns it off. Cleared by
     * setSamplingTransform and searched in detect.
     */
    public float skewX;
    public float skewY;
    /**
     * Parallel tables of module-space sample points and their expected colour (true means dark).
     * buildSamplePositions grows them and never shrinks them.
     */
    public float[] sampleX = new float[0];
    public float[] sampleY = new float[0];
    public boolean[] sampleBit = new boolean[0];
    /**
     * Count of live entries in the sample tables; addSamplePoint writes at this index.
     */
    public int sampleCount;
    /**
     * Index of the first alignment sample, equal to the number of finder and timing samples.
     * Stored as a float and cast back to int where it is used as a start index.
     */
    public float fixedPatternCount;
    /**
     * Image the homography points into. detect picks image or grayImage for each triple and
     * computes its thresholds before any sampling.
     */
    public AdaptiveImage sampledImage;
    /**
     * Outputs of the latest mapPoint call; each call overwrites both, so read them before mapping
     * again.
     */
    public float projectedX;
    public float projectedY;
    /** Cache for getAlignmentPositions, and the version the array was fetched for. */
    public int[] alignmentPositions;
    /**
     * Starts at 0, and the cache is read only for versions 7 and up, so the first lookup always
     * fetches.
     */
    public int alignmentVersion;

    /**
     * Fills the pool up front so addFinderCandidate can reuse CandidatePoint objects by resetting
     * their fields instead of allocating.
     */
    public Detector() {
        for (int i = 0; i < MAX_CANDIDATES; i++) {
            candidates[i] = new CandidatePoint();
        }
    }

    /** The Euclidean distance between the centres. */
    public static float distance(CandidatePoint a, CandidatePoint b) {
        return (float) Math.hypot(a.centerX - b.centerX, a.centerY - b.centerY);
    }

    // Local mean over an 11x11 window, computed from an integral image.
    public static void boxFilter(float[] in, int size, float[] out) {
        // The summed-area table has an extra zero row and column, so integral[(y+1)*side + x+1] is
        // the sum of rows 0..y and columns 0..x, and window sums need no edge tests.
        int side = size + 1;
        float[] integral = new float[side * side];
        for (int y = 0; y < size; y++) {
            float rowSum = 0f;
            for (int x = 0; x < size; x++) {
                rowSum += in[y * size + x];
                // Adds this row's running sum to the total of the rows above in the same column.
                integral[(y + 1) * side + x + 1] = integral[y * side + x + 1] + rowSum;
            }
        }
        for (int y = 0; y < size; y++) {
            // The 11-wide window is shifted, not cut, at the edges: for size 21, y = 0 gives rows
            // 0..10 and y = 20 gives rows 10..20. Below size 11, y0 clamps to 0 and y1 to size, so
            // every output is the mean of the whole grid.
            int y0 = Math.max(0, Math.min(y - 5, size - 11));
            int y1 = Math.min(size, y0 + 11);
            for (int x = 0; x < size; x++) {
                int x0 = Math.max(0, Math.min(x - 5, size - 11));
                int x1 = Math.min(size, x0 + 11);
                float sum = integral[y1 * side + x1] - integral[y0 * side + x1]
                        - integral[y1 * side + x0] + integral[y0 * side + x0];
                // Divides by the actual window area, which is 121 unless size is below 11.
                out[y * size + x] = sum / ((x1 - x0) * (y1 - y0));
            }
        }
    }

    // Checks for the 1:1:3:1:1 run pattern of a finder pattern.
    public static boolean hasFinderRatio(int[] runs) {
        // Cheap first test, done before any division: the centre run must be longer than the mean
        // of each symmetric pair of outer runs.
        int mid = runs[2];
        if (mid * 2 <= runs[1] + runs[3] || mid * 2 <= runs[0] + runs[4]) {
            return false;
        }
        int total = runs[0] + runs[1] + mid + runs[3] + runs[4];
        // Needs at least one pixel per module and no empty run; the runs in detect start out as
        // zeros, and this excludes them.
        if (total < 7 || runs[0] == 0 || runs[1] == 0 || mid == 0 || runs[3] == 0 || runs[4] == 0) {
            return false;
        }
        // unit is the estimated module width. Outer runs must lie within half a unit plus 0.4 px
        // of it, and the centre run within 45 percent of 3 units plus 0.4 px. Example: runs
        // {2,2,6,2,2} give total 14, unit 2, outer tolerance 1.4, and centre 6 with tolerance 3.1,
        // so all five pass.
        float unit = total / 7f;
        float thickTolerance = unit * 0.5f + 0.4f;
        float centre = 3f * unit;
        return Math.abs(runs[0] - unit) < thickTolerance
                && Math.abs(runs[1] - unit) < thickTolerance
                && Math.abs(mid - centre) < centre * 0.45f + 0.4f
                && Math.abs(runs[3] - unit) < thickTolerance
                && Math.abs(runs[4] - unit) < thickTolerance;
    }

    // Projective mapping from the unit square to the given quadrilateral.
    public static double[] quadToSquare(double x0, double y0, double x1, double y1,
            double x2, double y2, double x3, double y3) {
        // Builds the projective map from the unit square to the quadrilateral: (0,0), (1,0), (1,1)
        // and (0,1) go to points 0, 1, 2 and 3. dx31 and dy31 are 0 for a parallelogram, which
        // makes a and b 0 and the map affine.
        double dx31 = x0 - x1 + x2 - x3;
        double dy31 = y0 - y1 + y2 - y3;
        double dx1 = x1 - x2;
        double dx2 = x3 - x2;
        double dy1 = y1 - y2;
        double dy2 = y3 - y2;
        // Zero when points 1, 2 and 3 are collinear; the divisions then give infinite or NaN
        // entries instead of throwing.
        double denominator = dx1 * dy2 - dx2 * dy1;
        double a = (dx31 * dy2 - dx2 * dy31) / denominator;
        double b = (dx1 * dy31 - dx31 * dy1) / denominator;
        // Row-major 3x3 matrix with a and b in the bottom row. For u = 1, v = 0 the x row gives
        // (x1 - x0 + a*x1 + x0) / (a + 1) = x1, which confirms the corner order.
        return new double[]{
                x1 - x0 + a * x1, x3 - x0 + b * x3, x0,
                y1 - y0 + a * y1, y3 - y0 + b * y3, y0,
                a, b, 1
        };
    }

    /**
     * Confirms a horizontal 1:1:3:1:1 hit with a vertical, a horizontal and a diagonal check. It
     * then merges the hit into a nearby candidate with a similar module size, or stores it as a
     * new one. end is the column just past the fifth run and y is the scanned row.
     */
    public final void addFinderCandidate(int end, int y, int[] runs) {
        int length = runs[0] + runs[1] + runs[2] + runs[3] + runs[4];
        // Column in the middle of the centre run: step back from end over runs 4 and 3 and half of
        // run 2.
        int startX = (int) (end - runs[4] - runs[3] - runs[2] / 2f);
        // The cross total must lie between half and twice the horizontal length, and no outer run
        // may be longer than four times the centre run.
        int verticalStart = crossCheckLength(startX, y, 0, 1, runs[2] * 2, length);
        if (verticalStart == 0) {
            return;
        }
        // Re-centres the row using the sampleOffset left by the vertical check. The horizontal
        // check then runs on that row and corrects the column the same way.
        float candidateY = y + 0.5f + sampleOffset;
        int centreY = (int) candidateY;
        int horizontalStart = crossCheckLength(startX, centreY, 1, 0, runs[2] * 2, length);
        if (horizontalStart == 0) {
            return;
        }
        float candidateX = startX + 0.5f + sampleOffset;
        int centreX = (int) candidateX;
        // At least one of the two diagonals must also show the pattern; the sampleOffset these
        // checks set is not used.
        if (crossCheckLength(centreX, centreY, 1, 1, runs[2] * 2, length) == 0
                && crossCheckLength(centreX, centreY, 1, -1, runs[2] * 2, length) == 0) {
            return;
        }
        // Both checks span 7 modules, so their mean total over 7 estimates the module size: totals
        // 28 and 42 give 70 / 14 = 5 px.
        float estimatedModule = (verticalStart + horizontalStart) / 14f;
        for (int i = 0; i < candidateCount; i++) {
            CandidatePoint candidate = candidates[i];
            // Merges into the first candidate whose centre lies within 1.5 modules on both axes
            // and whose module size differs by no more than half its own, or 1 px when that is
            // larger.
            if (Math.abs(candidate.centerX - candidateX) <= 1.5f * estimatedModule
                    && Math.abs(candidate.centerY - candidateY) <= 1.5f * estimatedModule
                    && Math.abs(candidate.moduleSize - estimatedModule)
                    <= Math.max(1f, candidate.moduleSize * 0.5f)) {
                // Running averages weighted by the hits already merged: three hits at x = 100 and
                // a new one at 104 give 101.
                candidate.centerX = (candidate.centerX * candidate.count + candidateX)
                        / (candidate.count + 1f);
                candidate.centerY = (candidate.centerY * candidate.count + candidateY)
                        / (candidate.count + 1f);
                candidate.moduleSize = (candidate.moduleSize * candidate.count + estimatedModule)
                        / (candidate.count + 1f);
                candidate.count++;
                return;
            }
        }
        // A full pool drops new centres, but live candidates still absorb later hits.
        if (candidateCount == MAX_CANDIDATES) {
            return;
        }
        CandidatePoint candidate = candidates[candidateCount++];
        candidate.centerX = candidateX;
        candidate.centerY = candidateY;
        candidate.moduleSize = estimatedModule;
        candidate.count = 1;
        // visited is cleared because a recycled object may still be marked from an earlier detect
        // call.
        candidate.visited = false;
    }

    // Measures the five runs through a point along (dx, dy); returns their total or 0.
    public final int crossCheckLength(int startX, int startY, int dx, int dy,
            int centreRun, int runWindow) {
        // Overwrites the shared runLengths buffer. Runs 2, 1 and 0 are walked backwards from the
        // start point, then runs 2, 3 and 4 forwards.
        int[] runs = runLengths;
        Arrays.fill(runs, 0);
        // Limit for any outer run: four times the horizontal centre run (centreRun arrives as
        // twice it), and at least 4. A centre run of 3 px allows 12 px.
        int maxRun = Math.max(4, centreRun * 2);
        int x = startX;
        int y = startY;
        // This backward walk counts the start pixel itself, so backRun includes it; if that pixel
        // is background, the centre run starts empty here.
        while (inBounds(x, y) && image.isForeground(x, y)) {
            runs[2]++;
            x -= dx;
            y -= dy;
        }
        int backRun = runs[2];
        while (inBounds(x, y) && !image.isForeground(x, y)) {
            if (runs[1] > maxRun) {
                break;
            }
            runs[1]++;
            x -= dx;
            y -= dy;
        }
        // Reaching the border before the outer dark run starts, or an overlong light run, means no
        // pattern; the outer dark run itself may end at the border.
        if (!inBounds(x, y) || runs[1] > maxRun) {
            return 0;
        }
        while (inBounds(x, y) && image.isForeground(x, y)) {
            if (runs[0] > maxRun) {
                break;
            }
            runs[0]++;
            x -= dx;
            y -= dy;
        }
        if (runs[0] > maxRun) {
            return 0;
        }
        // The forward walk starts one pixel past the start so the start pixel is not counted
        // twice.
        x = startX + dx;
        y = startY + dy;
        while (inBounds(x, y) && image.isForeground(x, y)) {
            runs[2]++;
            x += dx;
            y += dy;
        }
        int forwardRun = runs[2] - backRun;
        while (inBounds(x, y) && !image.isForeground(x, y)) {
            if (runs[3] > maxRun) {
                break;
            }
            runs[3]++;
            x += dx;
            y += dy;
        }
        if (!inBounds(x, y) || runs[3] > maxRun) {
            return 0;
        }
        while (inBounds(x, y) && image.isForeground(x, y)) {
            if (runs[4] > maxRun) {
                break;
            }
            runs[4]++;
            x += dx;
            y += dy;
        }
        if (runs[4] > maxRun) {
            return 0;
        }
        int total = runs[0] + runs[1] + runs[2] + runs[3] + runs[4];
        // The total must be within half to twice runWindow: a 28 px horizontal pattern accepts
        // cross totals from 14 to 56.
        if (total * 10 < runWindow * 5 || total * 10 > runWindow * 20
                || !hasFinderRatio(runs)) {
            return 0;
        }
        // Moves the centre to the middle of the dark centre run, in pixel-centre terms. Example:
        // backRun 4 (the start and three pixels before it) and forwardRun 2 give -0.5. Then start
        // + 0.5 - 0.5 = start, the middle of pixels start-3 to start+2.
        sampleOffset = (forwardRun - backRun + 1) / 2f;
        return total;
    }

    /**
     * Loads the three finder centres into corners 0 to 2, scaled into sampledImage pixels. It
     * clears the skew and extrapolates corner 3 toward the opposite corner.
     */
    public final void setSamplingTransform(FinderTriple triple, int dimension, float scale) {
        cornerXs[0] = triple.left.centerX * scale;
        cornerYs[0] = triple.left.centerY * scale;
        cornerXs[1] = triple.right.centerX * scale;
        cornerYs[1] = triple.right.centerY * scale;
        cornerXs[2] = triple.parent.centerX * scale;
        cornerYs[2] = triple.parent.centerY * scale;
        // Finder centres are dimension - 7 modules apart. From 25 modules up, corner 3 aims at the
        // alignment centre, 3 modules inside the opposite finder position; for 25 modules offset =
        // 15/18, which is 15 of 18 modules along each side. Smaller grids use the full
        // parallelogram corner.
        float offset = dimension >= 25 ? (dimension - 7 - 3f) / (dimension - 7) : 1f;
        skewX = 0f;
        skewY = 0f;
        cornerXs[3] = cornerXs[0] + offset * (cornerXs[1] - cornerXs[0] + cornerXs[2] - cornerXs[0]);
        cornerYs[3] = cornerYs[0] + offset * (cornerYs[1] - cornerYs[0] + cornerYs[2] - cornerYs[0]);
    }

    /**
     * Estimates the full finder width along one direction. It walks out from the candidate centre
     * both ways and averages the distances to the third colour change; detect divides the result
     * by 7.
     */
    public final float measureModuleSize(CandidatePoint candidate, float directionX, float directionY) {
        float totalLength = 0f;
        int measurements = 0;
        for (int direction = -1; direction <= 1; direction += 2) {
            // At most 9 module sizes per side in half-pixel steps; a side is left unmeasured if
            // the image edge or the limit comes first.
            float maxLength = candidate.moduleSize * 9f;
            int transitions = 0;
            float t = 0f;
            while (t < maxLength) {
                int x = (int) (candidate.centerX + direction * directionX * t);
                int y = (int) (candidate.centerY + direction * directionY * t);
                if (!inBounds(x, y)) {
                    break;
                }
                boolean foreground = image.isForeground(x, y);
                // An even transition count expects foreground and an odd one background. The third
                // change is the exit from the outer dark ring, 3.5 modules from the centre.
                if (((transitions & 1) == 0) != foreground) {
                    if (++transitions == 3) {
                        break;
                    }
                }
                t += 0.5f;
            }
            if (transitions == 3) {
                totalLength += t;
                measurements++;
            }
        }
        // Doubles the mean one-sided distance, so 3.5 modules per side gives 7. It returns 0 when
        // neither side found three changes.
        return measurements == 0 ? 0f : totalLength / measurements * 2f;
    }

    /**
     * Checks image only; scoreSamples tests projected points against sampledImage itself.
     */
    public final boolean inBounds(int x, int y) {
        return x >= 0 && y >= 0 && x < image.width && y < image.height;
    }

    /**
     * Stores the module centre (grid + 0.5) with its expected colour. There is no bounds check, so
     * buildSamplePositions must size the tables first.
     */
    public final void addSamplePoint(int gridX, int gridY, boolean expected) {
        sampleX[sampleCount] = gridX + 0.5f;
        sampleY[sampleCount] = gridY + 0.5f;
        sampleBit[sampleCount++] = expected;
    }

    /**
     * Maps a module-space point (module centres sit at n + 0.5) to sampledImage pixels through the
     * optional skew and the homography, writing projectedX and projectedY.
     */
    public final void mapPoint(float x, float y) {
        if (skewX != 0f || skewY != 0f) {
            // u and v are 0 at the first finder centre (3.5) and 1 at the far finder centre
            // (dimension - 3.5).
            float u = (x - 3.5f) / (dimension - 7);
            float v = (y - 3.5f) / (dimension - 7);
            // The cubic (1-2u)(1-u)u is 0 at u = 0, 0.5 and 1, so the finder centres and the
            // middle stay fixed. At u = 0.25 it is 0.09375, which times 10.4 shifts about 0.98
            // modules per unit of skew; the sign reverses at u = 0.75.
            x += (1f - u * 2f) * ((1f - u) * (skewX * 10.4f * u));
            y += (1f - v * 2f) * ((1f - v) * (skewY * 10.4f * v));
        }
        // Perspective divide, with homography[8] taken as 1.
        float denominator = 1f / (homography[6] * x + homography[7] * y + 1f);
        projectedX = (homography[0] * x + homography[1] * y + homography[2]) * denominator;
        projectedY = (homography[3] * x + homography[4] * y + homography[5]) * denominator;
    }

    /**
     * Rates how well the 5x5 modules around a module-space point, shifted by a pixel offset, fit
     * an alignment pattern: dark centre and outer ring with a light ring between them.
     */
    public final float scoreAroundPoint(float centreX, float centreY, float shiftX, float shiftY) {
        float score = 0f;
        float weight = 1f;
        for (int row = -2; row <= 2; row++) {
            for (int column = -2; column <= 2; column++) {
                mapPoint(centreX + column, centreY + row);
                float sampleX = projectedX + shiftX;
                float sampleY = projectedY + shiftY;
                // Positive when the pixel is darker than its local threshold. Clamped to plus or
                // minus 45 so one extreme pixel cannot dominate.
                float bit = sampledImage.thresholdAt(sampleX, sampleY)
                        - sampledImage.sampleBilinear(sampleX, sampleY);
                bit = bit > 45f || bit < -45f ? (bit > 45f ? 45f : -45f) : bit;
                // Modules at Chebyshev distance 1 form the light ring, so their sign is flipped.
                score += Math.max(Math.abs(column), Math.abs(row)) == 1 ? -bit : bit;
                weight += Math.abs(bit);
            }
        }
        // The 1 in the starting weight keeps the result finite and pulls low-contrast areas toward
        // 0; 25 matches at full contrast give 1125 / 1126.
        return score / weight;
    }

    /**
     * Runs the whole pipeline on one frame: finder scan, triple search, grid fitting and decoding.
     * A decoded text is appended to results unless an entry with format 512 and the same text is
     * already there. Returns early when a side is under 24 px, fewer than three candidates exist,
     * 12 triples have been tried, or the deadline has passed.
     */
    public final void detect(AdaptiveImage image, AdaptiveImage grayImage, float scale,
            ArrayList<Detection> results, long deadline) {
        this.image = image;
        this.grayImage = grayImage;
        this.scale = scale;
        this.deadline = deadline;
        minModuleSize = 0f;
        if (image.width < 24 || image.height < 24) {
            return;
        }
        // Thresholds must exist before the scan below reads image.thresholds.
        image.computeThresholds();
        candidateCount = 0;
        // Images taller than 600 rows are scanned on every second row, starting at row 1;
        // addFinderCandidate still merges several hits per finder.
        int rowStep = this.image.height > 600 ? 2 : 1;
        int[] runs = new int[5];
        for (int y = rowStep / 2; y < this.image.height; y += rowStep) {
            int rowBase     = y * this.image.width;
            // Thresholds are stored per 8x8 block, so pixel (x, y) uses block (x >> 3, y >> 3) in
            // a grid blockColumns wide.
            int threshRow   = (y >> 3) * this.image.blockColumns;
            Arrays.fill(runs, 0);
            int colourRun   = 0;
            int runLength   = 0;
            for (int x = 0; x < this.image.width; x++) {
                // A pixel is dark when its low byte is at or below its block threshold.
                boolean dark = (this.image.pixels[rowBase + x] & 255)
                        <= this.image.thresholds[threshRow + (x >> 3)];
                // colourRun is 1 inside a dark run; a change of colour closes the current run.
                if (dark == (colourRun == 1)) {
                    runLength++;
                } else {
                    // Shifts the five-run window left and appends the finished run. A match is
                    // tested only when the finished run was dark, so the window reads
                    // dark-light-dark-light-dark.
                    runs[0] = runs[1];
                    runs[1] = runs[2];
                    runs[2] = runs[3];
                    runs[3] = runs[4];
                    runs[4] = runLength;
                    if (colourRun == 1 && hasFinderRatio(runs)) {
                        // x is the first pixel after the fifth run, which addFinderCandidate uses
                        // to find the centre run.
                        addFinderCandidate(x, y, runs);
                    }
                    colourRun = dark ? 1 : 0;
                    runLength = 1;
                }
            }
            // Flushes the run that reaches the right edge, so a pattern ending at the last column
            // is still tested.
            runs[0] = runs[1];
            runs[1] = runs[2];
            runs[2] = runs[3];
            runs[3] = runs[4];
            runs[4] = runLength;
            if (colourRun == 1 && hasFinderRatio(runs)) {
                addFinderCandidate(this.image.width, y, runs);
            }
        }
        if (candidateCount < 3) {
            return;
        }
        // PatternComparator sets the order; only the first 24 entries in that order take part in
        // the triple search.
        Arrays.sort(candidates, 0, candidateCount, new PatternComparator(6));
        int searchCount = Math.min(candidateCount, 24);
        // Drops trailing candidates built from a single hit, but keeps at least 8.
        while (searchCount > 8 && candidates[searchCount - 1].count < 2) {
            searchCount--;
        }
        ArrayList<FinderTriple> triples = new ArrayList<>();
        for (int first = 0; first < searchCount; first++) {
            for (int second = first + 1; second < searchCount; second++) {
                // Early pair test: two module sizes may differ by a factor of about 1.9 at most
                // (ratio 0.53 to 1.9) before a third candidate is tried.
                float ratio = candidates[first].moduleSize / candidates[second].moduleSize;
                if (ratio > 1.9f || ratio < 0.53f) {
                    continue;
                }
                for (int third = second + 1; third < searchCount; third++) {
                    CandidatePoint firstCandidate = candidates[first];
                    CandidatePoint secondCandidate = candidates[second];
                    CandidatePoint thirdCandidate = candidates[third];
                    float minimum = Math.min(firstCandidate.moduleSize,
                            Math.min(secondCandidate.moduleSize, thirdCandidate.moduleSize));
                    float maximum = Math.max(firstCandidate.moduleSize,
                            Math.max(secondCandidate.moduleSize, thirdCandidate.moduleSize));
                    if (maximum > minimum * 1.9f) {
                        continue;
                    }
                    float firstSecond = distance(firstCandidate, secondCandidate);
                    float secondThird = distance(secondCandidate, thirdCandidate);
                    float firstThird = distance(firstCandidate, thirdCandidate);
                    // parent is the corner opposite the longest side
                    CandidatePoint left;
                    CandidatePoint right;
                    CandidatePoint parent;
                    if (secondThird >= firstSecond && secondThird >= firstThird) {
                        parent = firstCandidate;
                        left = secondCandidate;
                        right = thirdCandidate;
                    } else if (firstThird >= firstSecond && firstThird >= secondThird) {
                        parent = secondCandidate;
                        left = firstCandidate;
                        right = thirdCandidate;
                    } else {
                        parent = thirdCandidate;
                        left = firstCandidate;
                        right = secondCandidate;
                    }
                    // The two legs from the right-angle corner.
                    float horizontalX = left.centerX - parent.centerX;
                    float horizontalY = left.centerY - parent.centerY;
                    float verticalX = right.centerX - parent.centerX;
                    float verticalY = right.centerY - parent.centerY;
                    float horizontalLength = (float) Math.hypot(horizontalX, horizontalY);
                    float verticalLength = (float) Math.hypot(verticalX, verticalY);
                    float longSide = Math.max(horizontalLength, verticalLength);
                    float shortSide = Math.min(horizontalLength, verticalLength);
                    // Rejects triangles whose legs are shorter than 11 of the smallest modules or
                    // longer than 190 of the largest, or whose legs differ by more than a factor
                    // of 2.1.
                    if (shortSide < minimum * 11f || longSide > maximum * 190f
                            || longSide > shortSide * 2.1f) {
                        continue;
                    }
                    // Cosine of the angle between the legs; a magnitude above 0.5 puts the angle
                    // outside 60 to 120 degrees.
                    float angle = (horizontalX * verticalX + horizontalY * verticalY)
                            / (horizontalLength * verticalLength);
                    if (Math.abs(angle) > 0.5f) {
                        continue;
                    }
                    // In the triple, left holds the right-angle corner. The sign of the legs'
                    // cross product decides which other candidate becomes right and which becomes
                    // parent. The cross product from the right leg to the parent leg is then never
                    // negative, whatever order the candidates came in.
                    FinderTriple triple = new FinderTriple();
                    triple.left = parent;
                    triple.right = horizontalX * verticalY - verticalX * horizontalY > 0f
                            ? left : right;
                    triple.parent = triple.right == left ? right : left;
                    // spread grows with module-size mismatch, leg-length mismatch and distance
                    // from a right angle; it is 0 for equal modules, equal legs and perpendicular
                    // legs.
                    float spread = maximum / minimum - 1f
                            + (longSide / shortSide - 1f + Math.abs(angle) * 2f);
                    // Adds 1.2 divided by the weakest candidate's hit count, capped at 6: counts
                    // of 6 or more add 0.2 and a single-hit candidate adds 1.2. The sort below
                    // uses FinderTriple's natural ordering.
                    triple.priority = 1.2f / Math.min(6, Math.min(firstCandidate.count,
                            Math.min(secondCandidate.count, thirdCandidate.count))) + spread;
                    triples.add(triple);
                }
            }
        }
        Collections.sort(triples);
        int attempts = 0;
        tripleLoop:
        for (FinderTriple triple : triples) {
            // At most 12 triples get the costly grid fitting, and the deadline is checked before
            // each one.
            if (attempts >= 12 || System.nanoTime() > deadline) {
                return;
            }
            // Candidates are marked only after a successful decode, so any triple that reuses part
            // of a decoded symbol is skipped.
            if (triple.left.visited || triple.right.visited || triple.parent.visited) {
                continue;
            }
            // v0 runs from the corner finder to triple.right and v1 to triple.parent; they become
            // the column and row axes through corners 1 and 2.
            float v0x = triple.right.centerX - triple.left.centerX;
            float v0y = triple.right.centerY - triple.left.centerY;
            float v1x = triple.parent.centerX - triple.left.centerX;
            float v1y = triple.parent.centerY - triple.left.centerY;
            attempts++;
            float length0 = (float) Math.hypot(v0x, v0y);
            float length1 = (float) Math.hypot(v1x, v1y);
            float direction0X = v0x / length0;
            float direction0Y = v0y / length0;
            // Each leg's module size averages the measurements from both ends when both exist; a 0
            // from measureModuleSize means no measurement.
            float moduleSize0 = measureModuleSize(triple.left, direction0X, direction0Y);
            float otherModuleSize0 = measureModuleSize(triple.right, direction0X, direction0Y);
            if (moduleSize0 <= 0f) {
                moduleSize0 = otherModuleSize0;
            } else if (!(otherModuleSize0 <= 0f)) {
                moduleSize0 = (moduleSize0 + otherModuleSize0) / 2f;
            }
            // The measured width spans the finder's 7 modules.
            moduleSize0 /= 7f;
            float direction1X = v1x / length1;
            float direction1Y = v1y / length1;
            float moduleSize1 = measureModuleSize(triple.left, direction1X, direction1Y);
            float otherModuleSize1 = measureModuleSize(triple.parent, direction1X, direction1Y);
            if (moduleSize1 <= 0f) {
                moduleSize1 = otherModuleSize1;
            } else if (!(otherModuleSize1 <= 0f)) {
                moduleSize1 = (moduleSize1 + otherModuleSize1) / 2f;
            }
            moduleSize1 /= 7f;
            // With no measurement on either leg the triple is dropped; with only one, it serves
            // for both legs.
            if (moduleSize0 <= 0f && moduleSize1 <= 0f) {
                continue;
            }
            if (moduleSize0 <= 0f) {
                moduleSize0 = moduleSize1;
            } else if (moduleSize1 <= 0f) {
                moduleSize1 = moduleSize0;
            }
            // Centres are dimension - 7 modules apart, so 7 plus the mean leg length in modules
            // estimates the side.
            float dimensionEstimate = 7f + (length1 / moduleSize1 + length0 / moduleSize0) / 2f;
            // Rounds to the nearest size of the form 17 + 4k, with k clamped to 1..40, giving 21
            // to 177 modules. Example: 140 px legs at 5 px per module give an estimate of 35, and
            // k = round(4.5) = 5, so the size is 37.
            int roughDimension = 17 + 4 * Math.max(1, Math.min(40,
                    Math.round((dimensionEstimate - 17f) / 4f)));
            // Modules under 4.5 px are sampled on grayImage when it is a separate image, with
            // corners multiplied by scale; otherwise image is sampled with scale 1.
            float samplingScale = grayImage != image && moduleSize0 < 4.5f ? this.scale : 1f;
            sampledImage = samplingScale == 1f ? image : grayImage;
            sampledImage.computeThresholds();

            // The rounded size, then its neighbours, the one toward the estimate first: estimate
            // 35 and size 37 give 37, 33, 41, 29.
            int[] dimensions = {
                    roughDimension,
                    roughDimension + (dimensionEstimate > roughDimension ? 4 : -4),
                    roughDimension + (dimensionEstimate > roughDimension ? -4 : 4),
                    roughDimension + (dimensionEstimate > roughDimension ? 8 : -8)
            };
            float[] attemptScores = new float[4];
            float[][] transforms = new float[4][];
            for (int i = 0; i < 4; i++) {
                int candidateDimension = dimensions[i];
                float attemptScore = -2f;
                // Sizes out of range keep score -2, so they are never refined or decoded.
                if (candidateDimension >= 21 && candidateDimension <= 177) {
                    buildSamplePositions(candidateDimension);
                    setSamplingTransform(triple, candidateDimension, samplingScale);
                    // Quick score over all known-colour modules, with corner 3 still at its first
                    // estimate.
                    attemptScore = scoreSamples(0, 1);
                }
                attemptScores[i] = attemptScore;
            }
            // goodAttempts counts the sizes refined so far. Size i is refined only if it scores at
            // least 0.22 and no more than goodAttempts + 1 sizes beat it, so the first refined
            // size must rank in the top two.
            int goodAttempts = 0;
            for (int i = 0; i < 4; i++) {
                int rank = 0;
                for (int j = 0; j < 4; j++) {
                    if (attemptScores[j] > attemptScores[i]) {
                        rank++;
                    }
                }
                if (attemptScores[i] < 0.22f || rank > goodAttempts + 1) {
                    attemptScores[i] = -2f;
                    continue;
                }
                // A passed deadline abandons this triple; the outer loop then returns at its own
                // deadline check.
                if (System.nanoTime() > deadline) {
                    continue tripleLoop;
                }
                int attempt = dimensions[i];
                buildSamplePositions(attempt);
                setSamplingTransform(triple, attempt, samplingScale);
                // Steps of one module along the columns and rows, since the finder centres are
                // dimension - 7 modules apart.
                float denominator = attempt - 7f;
                float columnDirectionX = (cornerXs[1] - cornerXs[0]) / denominator;
                float columnDirectionY = (cornerYs[1] - cornerYs[0]) / denominator;
                float rowDirectionX = (cornerXs[2] - cornerXs[0]) / denominator;
                float rowDirectionY = (cornerYs[2] - cornerYs[0]) / denominator;
                float parentX = cornerXs[3];
                float parentY = cornerYs[3];
                boolean largeSymbol = attempt >= 25;
                // The search radius is 10 percent of the size, clamped to 4..14 modules, and large
                // grids step 0.8 modules. Example: 37 modules give radius 4 and reach 5, an 11 by
                // 11 grid of positions.
                int radius = Math.min(14, Math.max(4, Math.round(attempt * 0.1f)));
                float step = largeSymbol ? 0.8f : 1f;
                int reach = (int) (radius / step);
                float bestParentX = parentX;
                float bestParentY = parentY;
                float bestScore = -2f;
                // search the fourth corner on a grid around its first estimate
                for (int dy = -reach; dy <= reach; dy++) {
                    for (int dx = -reach; dx <= reach; dx++) {
                        // Each position moves corner 3 and is rescored; scoreSamples rebuilds the
                        // homography every time.
                        cornerXs[3] = (dy * rowDirectionX + dx * columnDirectionX) * step + parentX;
                        cornerYs[3] = (dy * rowDirectionY + dx * columnDirectionY) * step + parentY;
                        float positionScore;
                        if (largeSymbol) {
                            // Large grids score the 25 alignment samples first. scoreSamples stays
                            // below 1, so a position whose alignment score plus 1.5 is no better
                            // than the best cannot win and is skipped.
                            float alignmentScore = scoreSamples((int) fixedPatternCount, 1);
                            if (alignmentScore + 1.5f <= bestScore) {
                                continue;
                            }
                            // Adds every seventh known sample, weighted 1.5, to the alignment
                            // score, minus a penalty that grows with distance from the first
                            // estimate.
                            positionScore = scoreSamples(0, 7) * 1.5f + alignmentScore
                                    - (dy * dy + dx * dx) * 0.004f * step * step / radius;
                        } else {
                            // Without an alignment pattern, every second sample is scored, with a
                            // smaller distance penalty.
                            positionScore = scoreSamples(0, 2) - (dy * dy + dx * dx) * 0.0008f;
                        }
                        if (positionScore > bestScore) {
                            bestParentX = cornerXs[3];
                            bestParentY = cornerYs[3];
                            bestScore = positionScore;
                        }
                    }
                }
                cornerXs[3] = bestParentX;
                cornerYs[3] = bestParentY;
                // Polishes all four corners on the full sample set, starting from the best grid
                // position.
                float score = refineSampleScore(scoreSamples(0, 1), columnDirectionX, columnDirectionY,
                        rowDirectionX, rowDirectionY);
                // From 29 modules up, a score below 0.85 starts a skew search. Each axis tries 25
                // skews from -2.4 to 2.4 in steps of 0.2 and keeps one only if it gains more than
                // 0.005; x is settled before y.
                if (attempt >= 29 && score < 0.85f) {
                    float initialFullScore = score;
                    float skewScore = initialFullScore;
                    for (int axis = 0; axis < 2; axis++) {
                        float bestSkew = 0f;
                        for (int skewAttempt = -12; skewAttempt <= 12; skewAttempt++) {
                            if (axis == 0) {
                                skewX = skewAttempt * 0.2f;
                            } else {
                                skewY = skewAttempt * 0.2f;
                            }
                            float newScore = scoreSamples(0, 1);
                            if (newScore > skewScore + 0.005f) {
                                skewScore = newScore;
                                bestSkew = skewAttempt * 0.2f;
                            }
                        }
                        if (axis == 0) {
                            skewX = bestSkew;
                        } else {
                            skewY = bestSkew;
                        }
                    }
                    // Corners are polished again only when skew helped; otherwise both skews are
                    // back at 0 and the refined score stands.
                    score = skewScore > initialFullScore
                            ? refineSampleScore(skewScore, columnDirectionX, columnDirectionY,
                            rowDirectionX, rowDirectionY)
                            : skewScore;
                }
                attemptScores[i] = score;
                // Snapshots corners and skews before the next size overwrites the shared fields;
                // index i keeps the score and transform matched with dimensions.
                transforms[i] = new float[]{cornerXs[0], cornerYs[0], cornerXs[1], cornerYs[1],
                        cornerXs[2], cornerYs[2], cornerXs[3], cornerYs[3], skewX, skewY};
                goodAttempts++;
            }
            Detection result = null;
            boolean provisionalResult = false;
            // Tries the two best refined sizes at most, best first. A size whose decode fails is
            // set to -2, so the second pass takes the next best.
            for (int order = 0; order < 2; order++) {
                int best = 0;
                for (int i = 1; i < 4; i++) {
                    if (attemptScores[i] > attemptScores[best]) {
                        best = i;
                    }
                }
                // A grid below 0.42 is not decoded; one above 0.6 that fails still counts as
                // provisional for minModuleSize.
                if (attemptScores[best] < 0.42f) {
                    break;
                }
                provisionalResult |= attemptScores[best] > 0.6f;
                for (int i = 0; i < 4; i++) {
                    cornerXs[i] = transforms[best][i * 2];
                    cornerYs[i] = transforms[best][i * 2 + 1];
                }
                skewX = transforms[best][8];
                skewY = transforms[best][9];
                // Restores dimension and the sample tables for the chosen size, which
                // computeTransform needs.
                buildSamplePositions(dimensions[best]);
                String text = null;
                if (computeTransform()) {
                    // The grid side is 17 + 4 * version. From version 7, the positions from
                    // getAlignmentPositions form an n by n lattice, and each lattice point gets
                    // its own pixel offset.
                    int version = (dimension - 17) / 4;
                    float[] alignmentOffsets;
                    if (version >= 7) {
                        // per alignment pattern offset of the sampling grid, interleaved x and y
                        int[] positions = CredentialContext.getAlignmentPositions(version);
                        int length = positions.length;
                        alignmentOffsets = new float[length * length * 2];
                        for (int row = 0; row < length; row++) {
                            for (int column = 0; column < length; column++) {
                                // The three lattice corners that coincide with finder patterns are
                                // not searched and keep offset 0.
                                if ((column == 0 && row == 0) || (column == 0 && row == length - 1)
                                        || (column == length - 1 && row == 0)) {
                                    continue;
                                }
                                float centreX = positions[column] + 0.5f;
                                float centreY = positions[row] + 0.5f;
                                float startOffsetX;
                                float startOffsetY;
                                // Starts from the left neighbour's offset, so the search follows
                                // drift along a row. The first column and the pattern right of the
                                // top-left finder start from 0.
                                if (column > 0 && (row != 0 || column != 1)) {
                                    int previous = (row * length + column - 1) * 2;
                                    startOffsetX = alignmentOffsets[previous];
                                    startOffsetY = alignmentOffsets[previous + 1];
                                } else {
                                    startOffsetX = 0f;
                                    startOffsetY = 0f;
                                }
                                float bestAlignmentScore = scoreAroundPoint(centreX, centreY,
                                        startOffsetX, startOffsetY);
                                // Image-space steps of one module along x and y at this pattern,
                                // used to lay out the offset search in module units.
                                mapPoint(centreX, centreY);
                                float baseX = projectedX;
                                float baseY = projectedY;
                                mapPoint(centreX + 1f, centreY);
                                float stepXX = projectedX - baseX;
                                float stepXY = projectedY - baseY;
                                mapPoint(centreX, centreY + 1f);
                                float stepYX = projectedX - baseX;
                                float stepYY = projectedY - baseY;
                                float bestOffsetX = startOffsetX;
                                float bestOffsetY = startOffsetY;
                                // Searches a 13 by 13 grid of offsets 0.4 modules apart around the
                                // start, reaching plus or minus 2.4 modules. Each offset is
                                // penalised by distance and must gain 0.02 to replace the current
                                // best.
                                for (int dy = -6; dy <= 6; dy++) {
                                    for (int dx = -6; dx <= 6; dx++) {
                                        float offsetX = (dy * stepYX + dx * stepXX) * 0.4f + startOffsetX;
                                        float offsetY = (dy * stepYY + dx * stepXY) * 0.4f + startOffsetY;
                                        float alignmentScore = scoreAroundPoint(centreX, centreY, offsetX, offsetY)
                                                - (dy * dy + dx * dx) * 0.003f;
                                        if (alignmentScore > bestAlignmentScore + 0.02f) {
                                            bestOffsetY = offsetY;
                                            bestAlignmentScore = alignmentScore;
                                            bestOffsetX = offsetX;
                                        }
                                    }
                                }
                                // A pattern scoring 0.5 or less counts as not found and keeps the
                                // start offset.
                                boolean found = bestAlignmentScore > 0.5f;
                                int index = (row * length + column) * 2;
                                alignmentOffsets[index] = found ? bestOffsetX : startOffsetX;
                                alignmentOffsets[index + 1] = found ? bestOffsetY : startOffsetY;
                            }
                        }
                    } else {
                        alignmentOffsets = null;
                    }
                    int area = dimension * dimension;
                    float[] primary = new float[area];
                    float[] secondary = new float[area];
                    // Smaller of the image lengths of one module step along x and along y at the
                    // grid centre.
                    float centre = dimension / 2f;
                    mapPoint(centre, centre);
                    float centreX = projectedX;
                    float centreY = projectedY;
                    mapPoint(centre + 1f, centre);
                    float xStep = (float) Math.hypot(projectedX - centreX, projectedY - centreY);
                    mapPoint(centre, centre + 1f);
                    xStep = Math.min(xStep, (float) Math.hypot(projectedX - centreX, projectedY - centreY));
                    // Modules of 2.2 px or more are averaged over a cross 0.22 modules wide, with
                    // the centre counted twice.
                    float blur = xStep >= 2.2f ? 0.22f : 0f;
                    for (int y = 0; y < dimension; y++) {
                        for (int x = 0; x < dimension; x++) {
                            float sampleX = x + 0.5f;
                            float sampleY = y + 0.5f;
                            mapPoint(sampleX, sampleY);
                            if (alignmentOffsets != null) {
                                if (alignmentVersion != version) {
                                    alignmentPositions = CredentialContext.getAlignmentPositions(version);
                                    alignmentVersion = version;
                                }
                                int alignmentCount = alignmentPositions.length;
                                int left = 0;
                                // Finds the lattice cell holding the module: left moves right
                                // while sampleX lies past the next position's centre, capped so
                                // left + 1 stays in range.
                                while (left < alignmentCount - 2
                                        && sampleX > alignmentPositions[left + 1] + 0.5f) {
                                    left++;
                                }
                                int top = 0;
                                while (top < alignmentCount - 2
                                        && sampleY > alignmentPositions[top + 1] + 0.5f) {
                                    top++;
                                }
                                int leftPosition = alignmentPositions[left];
                                float offsetX = (sampleX - leftPosition - 0.5f)
                                        / (alignmentPositions[left + 1] - leftPosition);
                                int topPosition = alignmentPositions[top];
                                float offsetY = (sampleY - topPosition - 0.5f)
                                        / (alignmentPositions[top + 1] - topPosition);
                                // Fractions are clamped to -0.4..1.4, allowing limited
                                // extrapolation past the outer lattice lines.
                                offsetX = Math.max(-0.4f, Math.min(1.4f, offsetX));
                                offsetY = Math.max(-0.4f, Math.min(1.4f, offsetY));
                                // Offsets are stored two floats per pattern in row-major order, so
                                // +2 is the next column and + 2 * alignmentCount the next row.
                                int topLeft = (top * alignmentCount + left) * 2;
                                int bottomLeft = alignmentCount * 2 + topLeft;
                                float inverseX = 1f - offsetX;
                                float inverseY = 1f - offsetY;
                                // bilinear interpolation of the surrounding alignment offsets
                                projectedX = (alignmentOffsets[bottomLeft + 2] * offsetX
                                        + alignmentOffsets[bottomLeft] * inverseX) * offsetY
                                        + (alignmentOffsets[topLeft + 2] * offsetX
                                        + alignmentOffsets[topLeft] * inverseX) * inverseY + projectedX;
                                projectedY = (offsetX * alignmentOffsets[bottomLeft + 3]
                                        + inverseX * alignmentOffsets[bottomLeft + 1]) * offsetY
                                        + (alignmentOffsets[topLeft + 3] * offsetX
                                        + alignmentOffsets[topLeft + 1] * inverseX) * inverseY + projectedY;
                            }
                            float value = sampledImage.sampleBilinear(projectedX, projectedY);
                            if (blur > 0f) {
                                float offset = blur * xStep;
                                value = (sampledImage.sampleBilinear(projectedX - offset, projectedY)
                                        + 2f * value + sampledImage.sampleBilinear(projectedX + offset, projectedY)
                                        + sampledImage.sampleBilinear(projectedX, projectedY - offset)
                                        + sampledImage.sampleBilinear(projectedX, projectedY + offset)) / 6f;
                            }
                            primary[y * dimension + x] = value;
                            // secondary starts as the image's local threshold at each module; the
                            // retry loop below reuses it as scratch.
                            secondary[y * dimension + x] = sampledImage.thresholdAt(projectedX, projectedY);
                        }
                    }
                    boolean[] bits = new boolean[area];
                    boolean[] uncertain = new boolean[area];
                    for (int i = 0; i < area; i++) {
                        // Dark when at or below the threshold; the first decode gets no
                        // uncertainty marks.
                        bits[i] = primary[i] <= secondary[i];
                    }
                    text = CredentialContext.decodeBits(bits, null, dimension);
                    if (text == null) {
                        // Up to five corrected readings, each decoded with its uncertain bits
                        // marked. Attempt 0 keeps the raw values, 1 sharpens them, and 2 to 4 run
                        // an iterative deblur of rising strength.
                        for (int attempt = 0; attempt < 5; attempt++) {
                            if (System.nanoTime() > deadline) {
                                text = null;
                                break;
                            }
                            float[] corrected;
                            if (attempt == 0) {
                                corrected = primary;
                            } else if (attempt == 1) {
                                // sharpen, treating everything outside the grid as white
                                corrected = new float[area];
                                for (int y = 0; y < dimension; y++) {
                                    for (int x = 0; x < dimension; x++) {
                                        int index = y * dimension + x;
                                        float value = primary[index];
                                        float neighbours = (x > 0 ? primary[index - 1] : 255f)
                                                + (x < dimension - 1 ? primary[index + 1] : 255f)
                                                + (y > 0 ? primary[index - dimension] : 255f)
                                                + (y < dimension - 1 ? primary[index + dimension] : 255f);
                                        // Border modules get neighbours = 4 * value, so 1.56v -
                                        // 0.56v leaves them unchanged. Inside, the weights also
                                        // sum to 1, so flat areas keep their value.
                                        if (x == 0 || y == 0 || x == dimension - 1 || y == dimension - 1) {
                                            neighbours = value * 4f;
                                        }
                                        corrected[index] = 1.56f * value - neighbours * 0.14f;
                                    }
                                }
                            } else {
                                float[] blurred = new float[area];
                                float[] residual = new float[area];
                                corrected = new float[area];
                                float[] smoothed = new float[area];
                                boxFilter(primary, dimension, blurred);
                                // strength is 0.13, 0.20 and 0.27 for attempts 2, 3 and 4.
                                float strength = 0.06f + (attempt - 1) * 0.07f;
                                float deviation = 0f;
                                for (int i = 0; i < area; i++) {
                                    deviation += Math.abs(primary[i] - blurred[i]);
                                }
                                float edge = dimension;
                                // gain is (1 - 1.9 * strength) divided by the mean absolute
                                // deviation from the local mean, so the high-pass residual is
                                // scaled to about that size before it is clamped to -1..1.
                                float gain = (1f - 1.9f * strength) * edge * edge
                                        / Math.max(1f, deviation);
                                for (int i = 0; i < area; i++) {
                                    residual[i] = corrected[i] = Math.max(-1f, Math.min(1f,
                                            (primary[i] - blurred[i]) * gain));
                                }
                                // Separable 3-tap blur with centre weight 1 - 2 * strength; the
                                // value 1 stands in for modules outside the grid.
                                float smoothingCurrent = 1f - 2f * strength;
                                for (int iteration = 0; iteration < 10; iteration++) {
                                    for (int y = 0; y < dimension; y++) {
                                        for (int x = 0; x < dimension; x++) {
                                            int index = y * dimension + x;
                                            smoothed[index] = smoothingCurrent * corrected[index]
                                                    + strength * ((x > 0 ? corrected[index - 1] : 1f)
                                                    + (x < dimension - 1 ? corrected[index + 1] : 1f));
                                        }
                                    }
                                    for (int y = 0; y < dimension; y++) {
                                        for (int x = 0; x < dimension; x++) {
                                            int index = y * dimension + x;
                                            float crossNeighbour = smoothingCurrent * smoothed[index]
                                                    + strength * ((y > 0 ? smoothed[index - dimension] : 1f)
                                                    + (y < dimension - 1 ? smoothed[index + dimension] : 1f));
                                            // Moves the estimate by 1.2 times the gap between the
                                            // residual and the blurred estimate, clamped to -1..1;
                                            // ten rounds of this sharpen the residual.
                                            blurred[index] = Math.max(-1f, Math.min(1f,
                                                    corrected[index] + 1.2f
                                                            * (residual[index] - crossNeighbour)));
                                        }
                                    }
                                    // Swaps buffers so the new estimate becomes corrected for the
                                    // next round without allocating.
                                    float[] exchange = blurred;
                                    blurred = corrected;
                                    corrected = exchange;
                                }
                            }
                            // averageDifference is measured against this 11 by 11 module mean in
                            // every attempt, while attempts 2 to 4 then threshold at 0, the centre
                            // of their values.
                            boxFilter(corrected, dimension, secondary);
                            float averageDifference = 0f;
                            for (int i = 0; i < area; i++) {
                                averageDifference += Math.abs(corrected[i] - secondary[i]);
                            }
                            averageDifference /= area;
                            for (int i = 0; i < area; i++) {
                                if (attempt >= 2) {
                                    secondary[i] = 0f;
                                }
                                bits[i] = corrected[i] <= secondary[i];
                                // A module is uncertain when it is closer to its threshold than
                                // 0.35 times the mean difference: with a mean of 20, within 7.
                                uncertain[i] = Math.abs(corrected[i] - secondary[i])
                                        < 0.35f * averageDifference;
                            }
                            text = CredentialContext.decodeBits(bits, uncertain, dimension);
                            if (text != null) {
                                break;
                            }
                        }
                    }
                }
                if (text != null) {
                    // Rebuilds the homography from the stored corners before mapping the symbol
                    // outline.
                    computeTransform();
                    float[] corners = new float[8];
                    float edge = dimension;
                    // Module-space outline of the whole grid: (0,0), (d,0), (d,d), (0,d).
                    float[] squareXs = new float[]{0f, edge, edge, 0f};
                    float[] squareYs = new float[]{0f, 0f, edge, edge};
                    // Corners sampled on image are multiplied by scale, so every reported corner
                    // is in image pixels times scale.
                    float projectedScale = sampledImage == this.image ? this.scale : 1f;
                    for (int i = 0; i < 4; i++) {
                        mapPoint(squareXs[i], squareYs[i]);
                        corners[i * 2] = projectedX * projectedScale;
                        corners[i * 2 + 1] = projectedY * projectedScale;
                    }
                    result = new Detection(512, text, corners, true);
                    break;
                }
                attemptScores[best] = -2f;
            }
            if (result == null) {
                if (provisionalResult) {
                    // Keeps the smallest module size among provisional failures.
                    minModuleSize = minModuleSize != 0f
                            ? Math.min(minModuleSize, moduleSize0) : moduleSize0;
                }
                continue;
            }
            // Marks all three finders so later triples that share any of them are skipped.
            triple.left.visited = true;
            triple.right.visited = true;
            triple.parent.visited = true;
            boolean duplicate = false;
            // Adds the text only if no earlier result with format 512 carries the same text.
            for (Detection existing : results) {
                if (existing.format == 512 && existing.text.equals(result.text)) {
                    duplicate = true;
                }
            }
            if (!duplicate) {
                results.add(result);
            }
        }
    }

    // Nudges each corner along the grid directions while the sample score improves.
    public final float refineSampleScore(float score, float columnX, float columnY, float rowX, float rowY) {
        // Steps are 0.6, 0.3 and 0.15 modules, because the column and row vectors are per module.
        // Each step size allows up to three passes and stops after a pass with no gain.
        for (float step = 0.6f; step > 0.1f; step *= 0.5f) {
            boolean improved = true;
            for (int pass = 0; improved && pass < 3; pass++) {
                improved = false;
                // Corners are tried from 3 down to 0, each moved both ways along the column axis
                // and then along the row axis.
                for (int corner = 3; corner >= 0; corner--) {
                    for (int option = 0; option < 4; option++) {
                        float oldX = cornerXs[corner];
                        float oldY = cornerYs[corner];
                        float sgn = (option & 1) == 0 ? step : -step;
                        cornerXs[corner] += sgn * (option < 2 ? columnX : rowX);
                        cornerYs[corner] += sgn * (option < 2 ? columnY : rowY);
                        float next = scoreSamples(0, 1);
                        // A move stays only if it gains more than 0.0001; otherwise the corner is
                        // restored.
                        if (next > 0.0001f + score) {
                            score = next;
                            improved = true;
                        } else {
                            cornerXs[corner] = oldX;
                            cornerYs[corner] = oldY;
                        }
                    }
                }
            }
        }
        return score;
    }

    /**
     * Rates the current corners by how well every stride-th known module from start matches its
     * expected colour. The result lies roughly in -1..1, or is -1 when no homography can be built;
     * detect passes fixedPatternCount as start to score only the alignment samples.
     */
    public final float scoreSamples(int start, int stride) {
        if (!computeTransform()) {
            return -1f;
        }
        float score = 0f;
        float weight = 1f;
        for (int i = start; i < sampleCount; i += stride) {
            mapPoint(sampleX[i], sampleY[i]);
            // A sample outside sampledImage adds 30 to the weight and nothing to the score,
            // pulling the result toward 0.
            if (projectedX < 0f || projectedY < 0f
                    || projectedX >= sampledImage.width || projectedY >= sampledImage.height) {
                weight += 30f;
                continue;
            }
            float bit = sampledImage.thresholdAt(projectedX, projectedY)
                    - sampledImage.sampleBilinear(projectedX, projectedY);
            bit = bit > 45f || bit < -45f ? (bit > 45f ? 45f : -45f) : bit;
            // Dark-expected samples add their contrast and light-expected ones subtract it: n
            // perfect matches at full contrast give 45n / (1 + 45n).
            score += sampleBit[i] ? bit : -bit;
            weight += Math.abs(bit);
        }
        return score / weight;
    }

    // Collects the finder, timing and alignment modules whose colour is known in advance.
    public final void buildSamplePositions(int dimension) {
        // computeTransform and mapPoint read the dimension stored here.
        this.dimension = dimension;
        int version = (dimension - 17) / 4;
        // The most samples needed are 192 finder, 2 * (dimension - 16) timing and 25 alignment,
        // which stays below dimension * 4 + 217; the tables are reallocated only to grow.
        int capacity = dimension * 4 + 217;
        if (sampleX.length < capacity) {
            sampleX = new float[capacity];
            sampleY = new float[capacity];
            sampleBit = new boolean[capacity];
        }
        sampleCount = 0;
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                // Chebyshev ring around the finder centre (3, 3): rings 0, 1 and 3 are dark, ring
                // 2 is the light ring, and ring 4 is the light separator along row and column 7.
                int ring = Math.max(Math.abs(x - 3), Math.abs(y - 3));
                boolean expected = !(ring == 2 || ring == 4);
                addSamplePoint(x, y, expected);
                // The same 8x8 block, mirrored to the top-right and bottom-left corners.
                addSamplePoint(dimension - 1 - x, y, expected);
                addSamplePoint(x, dimension - 1 - y, expected);
            }
        }
        // Timing modules on row 6 and column 6 between the separators alternate, dark at even
        // indexes.
        for (int i = 8; i < dimension - 8; i++) {
            boolean expected = (i & 1) == 0;
            addSamplePoint(i, 6, expected);
            addSamplePoint(6, i, expected);
        }
        // Every sample before this index is finder or timing, so scoring from here uses the
        // alignment samples only.
        fixedPatternCount = sampleCount;
        // Version 2 and up (25 modules or more) add an alignment pattern centred on module
        // dimension - 7, dark except for ring 1.
        if (version >= 2) {
            for (int y = -2; y <= 2; y++) {
                for (int x = -2; x <= 2; x++) {
                    addSamplePoint(dimension - 7 + x, dimension - 7 + y,
                            Math.max(Math.abs(x), Math.abs(y)) != 1);
                }
            }
        }
    }

    // Builds the module-to-image homography from the four corner estimates.
    public final boolean computeTransform() {
        // Module-space anchors: finder centres at 3.5 and dimension - 3.5, plus a fourth point at
        // the alignment centre dimension - 6.5 from 25 modules up, or the opposite finder-style
        // corner otherwise.
        float margin = dimension - 3.5f;
        float alignment = dimension >= 25 ? dimension - 6.5f : dimension - 3.5f;
        // Corners go in as 0, 1, 3, 2 so that corner 3 lands on the unit square's (1, 1), opposite
        // corner 0.
        double[] quad = quadToSquare(cornerXs[0], cornerYs[0], cornerXs[1], cornerYs[1],
                cornerXs[3], cornerYs[3], cornerXs[2], cornerYs[2]);
        double inset = 3.5f;
        // Maps the unit square onto the module-space anchors in the same order.
        double[] square = quadToSquare(inset, inset, margin, inset, alignment, alignment, inset, margin);
        // adjugate of the module-space mapping, its inverse up to scale
        double[] adjugate = {
                square[4] * square[8] - square[5] * square[7],
                square[2] * square[7] - square[1] * square[8],
                square[1] * square[5] - square[2] * square[4],
                square[5] * square[6] - square[3] * square[8],
                square[8] * square[0] - square[2] * square[6],
                square[2] * square[3] - square[5] * square[0],
                square[3] * square[7] - square[4] * square[6],
                square[6] * square[1] - square[7] * square[0],
                square[0] * square[4] - square[1] * square[3]
        };
        // product = quad times adjugate: module space goes to the unit square, then on to the
        // image.
        double[] product = new double[9];
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                int base = row * 3;
                product[base + column] = quad[base + 2] * adjugate[column + 6]
                        + (quad[base + 1] * adjugate[column + 3] + quad[base] * adjugate[column]);
            }
        }
        // A near-zero last entry gives no usable normalisation. detect then skips decoding the
        // grid, and scoreSamples returns -1.
        if (Math.abs(product[8]) < 1e-12) {
            return false;
        }
        for (int i = 0; i < 9; i++) {
            // Normalises so that homography[8] is 1, as mapPoint expects.
            homography[i] = (float) (product[i] / product[8]);
        }
        return true;
    }
}
