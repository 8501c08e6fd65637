/*
 * Decodes EAN-13 and EAN-8 codes from one scan line's edge positions and intensity samples held in
 * a shared ScanFrame, and reports a code only after it passes score, margin and check-sum tests
 * over several frames. processFrame splits the edges into candidate segments at wide gaps and
 * scores every pair of boundaries through scoreBarSpan. scoreBarSpan reads each segment in both
 * directions through scoreTemplates. scoreTemplates correlates each digit area with blurred
 * templates, which it builds once on first use. The winning per-digit scores are added into
 * sumScores13 or sumScores8, which persist across frames until reset, and are then checked by
 * decodeEan13 or decodeEan8 before a result goes to the frame.
 */
package app.camera;

import java.util.Arrays;

public final class Ean13Scanner
{
    public final ScanFrame frame;
    /**
     * reset zeroes these, together with rightAccumulators and both hit-count arrays; two sets of
     * 12 rows by 20 columns.
     */
    public final float[][][] leftAccumulators;
    public final float[][][] rightAccumulators;
    public final int[] leftHitCounts;
    public final int[] rightHitCounts;
    public final float[][] firstHalfScores;
    /**
     * Per-digit scores summed over the ean13Count frames since reset; columns 10..19 of rows 0..5
     * hold the second parity of the left half.
     */
    public final float[][] sumScores13;
    /**
     * Summed EAN-8 scores over the ean8Count frames since reset; only columns 0..9 are read.
     */
    public final float[][] sumScores8;
    public final int[] digitWidths;
    /**
     * scoreBarSpan writes these only when a segment beats the best score so far in the frame, so
     * after the segment search they hold the winning EAN-13 segment's scores.
     */
    public final float[][] templates13;
    /**
     * Rows have 20 columns because scoreBarSpan copies 20; for EAN-8 columns 10..19 hold 1000.
     */
    public final float[][] templates8;
    /**
     * Scratch for the sorted gaps between consecutive edges; a frame with n edges fills n - 1
     * entries.
     */
    public final float[] edgeDifferences;
    /**
     * Edge indices that open or close a segment; the boundary search stops once 9 are stored.
     */
    public final int[] edgeBoundaries;
    /**
     * 11 modules at 4 samples per module: the digit's 7 modules plus 2 on each side, so the
     * 36-sample template can slide by up to 2 samples either way.
     */
    public final float[] sampleWindow;
    public final float[][] scratchLeft;
    public final float[][] scratchRight;
    /**
     * One 12 by 20 score table per blur width, indexed as [blur][digit][column].
     */
    public final float[][][] scoreBuffers;
    /**
     * Running sum of each digit's best correlation, one entry per blur width.
     */
    public final float[] bestScores;
    public int ean8Count;
    public int ean13Count;
    /**
     * Built on the first scoreTemplates call and kept afterwards, reset included:
     * [blur][pattern][sample], 4 blurs, 30 patterns, 36 samples.
     */
    public float[][][] templateCache;

    /**
     * Allocates every buffer at a fixed size; frame supplies edges, samples and format settings,
     * and receives the results.
     */
    public Ean13Scanner(ScanFrame frame)
    {
        this.leftAccumulators = new float[2][12][20];
        this.rightAccumulators = new float[2][8][10];
        this.leftHitCounts = new int[2];
        this.rightHitCounts = new int[2];
        this.firstHalfScores = new float[12][20];
        this.sumScores13 = new float[12][20];
        this.sumScores8 = new float[8][10];
        this.digitWidths = new int[] {7, 11, 19, 35, 13, 25, 49, 21, 37, 41};
        this.templates13 = new float[12][20];
        this.templates8 = new float[8][20];
        this.edgeDifferences = new float[1202];
        this.edgeBoundaries = new int[9];
        this.sampleWindow = new float[44];
        this.scratchLeft = new float[12][20];
        this.scratchRight = new float[12][20];
        this.scoreBuffers = new float[4][12][20];
        this.bestScores = new float[4];
        this.frame = frame;
    }

    /**
     * Returns a 13-digit string from summed scores, lower being better, or null. scores needs 12
     * rows of at least 20 columns. The limits are per frame and scaled by sampleCount: with
     * minThreshold 0.2 and sampleCount 2, a winner whose sum exceeds 0.4 is rejected.
     */
    public static String decodeEan13(float minThreshold, float minMargin, int sampleCount, float[][] scores)
    {
        // best score per left-half digit for each parity (0..9 = one parity, 10..19 = the other)
        float[][] bestScores = new float[6][2];
        int[][] bestIndices = new int[6][2];

        for (int i = 0; i < 6; ++i)
        {
            // 1e9 as a start lets any real score replace it.
            bestScores[i][0] = 1.0E9F;
            bestScores[i][1] = 1.0E9F;

            for (int j = 0; j < 20; ++j)
            {
                int parity = j / 10;
                float score = scores[i][j];

                if (score < bestScores[i][parity])
                {
                    bestScores[i][parity] = score;
                    bestIndices[i][parity] = j % 10;
                }
            }
        }

        // the leading digit is implied by the parity pattern of the left half
        int leadingDigit = -1;
        float bestPatternCost = 1.0E9F;

        for (int digit = 0; digit < 10; ++digit)
        {
            float cost = 0.0F;

            for (int position = 0; position < 6; ++position)
            {
                // Bit position of the pattern picks the parity expected at that position. The leading
                // digit whose pattern gives the lowest summed cost wins.
                int parity = ScanFrame.PARITY_PATTERNS[digit] >> position & 1;
                cost += bestScores[position][parity];
            }

            if (cost < bestPatternCost)
            {
                leadingDigit = digit;
                bestPatternCost = cost;
            }
        }

        // digits[0] is inferred from the parities; digits[1..12] come from the 12 scored
        // positions.
        char[] digits = new char[13];
        digits[0] = (char)(leadingDigit + '0');
        // The leading digit has weight 1 in the check sum.
        int checksum = leadingDigit;

        for (int position = 0; position < 12; ++position)
        {
            float winnerScore;
            int winner;

            if (position < 6)
            {
                int parity = ScanFrame.PARITY_PATTERNS[leadingDigit] >> position & 1;
                winner = bestIndices[position][parity];
                winnerScore = bestScores[position][parity];
            }
            else
            {
                // The right half has no parity, so only columns 0..9 compete and ties go to the
                // lower digit.
                winner = 0;

                for (int candidate = 1; candidate < 10; ++candidate)
                {
                    if (scores[position][candidate] < scores[position][winner])
                    {
                        winner = candidate;
                    }
                }

                winnerScore = scores[position][winner];
            }

            if (winnerScore > minThreshold * sampleCount)
            {
                return null;
            }

            int winnerColumn = winner;

            // winnerColumn is the winning column including its parity offset, so the margin test
            // skips it.
            if (position < 6 && (ScanFrame.PARITY_PATTERNS[leadingDigit] >> position & 1) == 1)
            {
                winnerColumn = winner + 10;
            }

            // Left-half positions are tested against all 20 columns, including the same digit in
            // the other parity, so the parity choice must also stand clear.
            for (int column = 0; column < (position < 6 ? 20 : 10); ++column)
            {
                if (column != winnerColumn && scores[position][column] - winnerScore < sampleCount * minMargin)
                {
                    return null;
                }
            }

            digits[position + 1] = (char)(winner + '0');

            // Even positions are the second, fourth and later even digits of the code and take
            // weight 3. Example: 1234567890128 gives 34 from the weight-1 digits plus 3 * 22 = 66,
            // total 100, which passes.
            if ((position & 1) == 0)
            {
                checksum += 3 * winner;
            }
            else
            {
                checksum += winner;
            }
        }

        // The check digit is inside the sum, so a valid code sums to a multiple of 10.
        if (checksum % 10 != 0)
        {
            return null;
        }
        else
        {
            return new String(digits);
        }
    }

    /**
     * Decodes eight digits, each the lowest of columns 0..9 with ties to the lower digit, and
     * returns null if a winning sum exceeds sampleCount * minThreshold or the check sum fails. It
     * makes no margin test; processFrame runs one after it.
     */
    public static String decodeEan8(float[][] scores, int sampleCount, float minThreshold)
    {
        char[] digits = new char[8];
        int checksum = 0;

        for (int position = 0; position < 8; ++position)
        {
            int winner = 0;

            for (int candidate = 1; candidate < 10; ++candidate)
            {
                if (scores[position][candidate] < scores[position][winner])
                {
                    winner = candidate;
                }
            }

            if (scores[position][winner] > sampleCount * minThreshold)
            {
                return null;
            }

            digits[position] = (char)(winner + '0');

            // Positions 0, 2, 4 and 6 take weight 3: for 12345670, 3 * 16 + 12 = 60 passes.
            if ((position & 1) == 0)
            {
                checksum += 3 * winner;
            }
            else
            {
                checksum += winner;
            }
        }

        if (checksum % 10 != 0)
        {
            return null;
        }
        else
        {
            return new String(digits);
        }
    }

    /**
     * Fits the four widths between edges offset..offset+4 to the first outputLength BAR_WIDTHS
     * patterns, writing each pattern's cost to output and returning the lowest.
     */
    public static float computeBestFit(float[] edges, int offset, int length, float centroid, float[] output, int outputLength)
    {
        // The four elements span seven modules, so module is one module and width1..width4 are widths in
        // modules. Edges 0, 3, 5, 6, 7 give 3, 2, 1, 1.
        float module = (edges[offset + 4] - edges[offset]) / 7.0F;
        float width1 = (edges[offset + 1] - edges[offset]) / module;
        float width2 = (edges[offset + 2] - edges[offset + 1]) / module;
        float width3 = (edges[offset + 3] - edges[offset + 2]) / module;
        float width4 = (edges[offset + 4] - edges[offset + 3]) / module;
        // centroid, clamped to plus or minus 0.6, is the expected skew.
        float prior = Math.max(-0.6F, Math.min(0.6F, centroid));
        float best = 1.0E9F;

        for (int i = 0; i < outputLength; ++i)
        {
            int[] widths = ScanFrame.BAR_WIDTHS[i];
            float error1 = width1 - widths[0];
            float error2 = width2 - widths[1];
            float error3 = width3 - widths[2];
            float error4 = width4 - widths[3];
            // skew shrinks elements 1 and 3 and grows 2 and 4 by skew * length. It stays within 0.25
            // of the clamped prior, and its distance from the prior is added to the cost.
            float skew = Math.max(prior - 0.25F, Math.min(prior + 0.25F, (error1 - error2 + error3 - error4) * length / 4.0F));
            float shift = skew * length;
            error1 -= shift;
            error2 += shift;
            error3 -= shift;
            error4 += shift;
            // Example: length 1, prior 0 and errors 0.2, -0.2, 0.2, -0.2 give a raw skew of 0.2,
            // inside the 0.25 band, so all four errors become 0 and the cost is 0.04 from the
            // prior term alone.
            float cost = error1 * error1 + error2 * error2 + error3 * error3 + error4 * error4 + (skew - prior) * (skew - prior);
            output[i] = cost;

            if (cost < best)
            {
                best = cost;
            }
        }

        // Unfilled entries up to 20 get 1000 so they never win a minimum.
        for (int j = outputLength; j < 20 && j < output.length; ++j)
        {
            output[j] = 1000.0F;
        }

        return best;
    }

    /**
     * Compares the mean of the first and third widths with the second, times length, divided by
     * twice the mean of the three widths. Example: edges 0, 2, 3, 5 give widths 2, 1, 2, so (2 -
     * 1) * length / (5 / 3 * 2) = 0.3 * length; equal widths give 0.
     */
    public static float estimateSkew(float[] edges, int offset, int length)
    {
        float edge3 = edges[offset + 3];
        float edge0 = edges[offset];
        float edge1 = edges[offset + 1];
        float edge2 = edges[offset + 2];
        return ((edge1 - edge0 + edge3 - edge2) / 2.0F - (edge2 - edge1)) * length / ((edge3 - edge0) / 3.0F * 2.0F);
    }

    /**
     * Handles one frame: median gap, boundaries, the best EAN-13 and EAN-8 segments, accumulation,
     * then a decode attempt once enough frames are summed. Returning early leaves the sums in
     * place for the next frame.
     */
    public final void processFrame()
    {
        float[] edges = this.frame.edgePositions;

        // With fewer than 18 edges nothing runs and scanCount is not advanced.
        if (this.frame.edgeCount >= 18)
        {
            // the median distance between consecutive edges serves as the reference width
            for (int i = 0; i + 1 < this.frame.edgeCount; ++i)
            {
                this.edgeDifferences[i] = edges[i + 1] - edges[i];
            }

            // Only the gaps are sorted; edges stays in order for the boundary search. With 19 gaps
            // index 9 is the middle one, and with 18 it is the upper of the two middle ones.
            Arrays.sort(this.edgeDifferences, 0, this.frame.edgeCount - 1);
            float median = this.edgeDifferences[(this.frame.edgeCount - 1) / 2];
            ++this.frame.scanCount;
            int boundaryCount = 0;

            // wide gaps split the line into candidate segments
            for (int edge = 0; edge <= this.frame.edgeCount && boundaryCount < this.edgeBoundaries.length; ++edge)
            {
                // Index 0 and edgeCount are always boundaries, and a gap over 5 times the median (a
                // module, mostly) adds one: wider than any element, narrower than a quiet zone. At
                // most 9 are kept.
                if (edge == 0 || edge == this.frame.edgeCount || edges[edge] - edges[edge - 1] > median * 5.0F)
                {
                    this.edgeBoundaries[boundaryCount++] = edge;
                }
            }

            // The starting bests are the average correlation a segment must exceed. scoreBarSpan
            // gets the current best, so each win raises the bar for later segments.
            float best13 = 0.93F;
            float best8 = 0.95F;
            boolean found13 = false;
            boolean found8 = false;
            float start13 = 0.0F;
            float end13 = 0.0F;
            float start8 = 0.0F;
            float end8 = 0.0F;

            for (int first = 0; first + 1 < boundaryCount; ++first)
            {
                for (int last = first + 1; last < boundaryCount; ++last)
                {
                    int startEdge = this.edgeBoundaries[first];
                    // The last edge before the next boundary's gap.
                    int endEdge = this.edgeBoundaries[last] - 1;

                    // Both ends move inward so the start edge has the parity evenStart marks and
                    // the end edge the other. This makes span odd.
                    if ((startEdge & 1) == 0 != this.frame.evenStart)
                    {
                        ++startEdge;
                    }

                    if ((endEdge & 1) == 0 == this.frame.evenStart)
                    {
                        --endEdge;
                    }

                    int span = endEdge - startEdge;

                    // At least 14 edges must lie between the two ends.
                    if (span >= 14)
                    {
                        float startX = edges[startEdge];
                        float endX = edges[endEdge];
                        float width = endX - startX;

                        // Widths are in sample units, the same units scoreTemplates uses to index
                        // frame.samples.
                        if (!(width < 60.0F))
                        {
                            // Format bits 1 or 4 enable EAN-13, which needs a module of 0.8 after
                            // scaling. EAN-8 needs bit 2, span under 44 and 1.0.
                            if ((this.frame.formatMask & 5) != 0 && width / 95.0F * this.frame.moduleScale >= 0.8F)
                            {
                                // 95 and 67 are the full EAN-13 and EAN-8 widths in modules,
                                // guards included, so one module is width / 95 or width / 67.
                                float score13 = this.scoreBarSpan(startX, endX, 95, 12, this.templates13, best13);

                                if (score13 > best13)
                                {
                                    found13 = true;
                                    start13 = startX;
                                    end13 = endX;
                                    best13 = score13;
                                }
                            }

                            if ((this.frame.formatMask & 2) != 0 && span < 44 && width / 67.0F * this.frame.moduleScale >= 1.0F)
                            {
                                float score8 = this.scoreBarSpan(startX, endX, 67, 8, this.templates8, best8);

                                if (score8 > best8)
                                {
                                    found8 = true;
                                    start8 = startX;
                                    end8 = endX;
                                    best8 = score8;
                                }
                            }
                        }
                    }
                }
            }

            // EAN-13 is taken only when it strictly beats any EAN-8 candidate; a tie or a better
            // EAN-8 score falls through to the EAN-8 branch.
            if (found13 && (!found8 || best13 > best8))
            {
                for (int digit = 0; digit < 12; ++digit)
                {
                    for (int column = 0; column < 20; ++column)
                    {
                        // Scores from each frame's winning segment add to the same totals until
                        // reset, whatever segment they came from.
                        this.sumScores13[digit][column] += this.templates13[digit][column];
                    }
                }

                ++this.ean13Count;

                // The first frame only accumulates; decoding starts from the second.
                if (this.ean13Count < 2)
                {
                    return;
                }

                // 0.2 and 0.006 are per-frame limits that decodeEan13 multiplies by ean13Count.
                String code = decodeEan13(0.2F, 0.006F, this.ean13Count, this.sumScores13);

                if (code != null)
                {
                    float marginSum = 0.0F;
                    int parities = ScanFrame.PARITY_PATTERNS[code.charAt(0) - '0'];

                    for (int digit = 0; digit < 12; ++digit)
                    {
                        int expected = code.charAt(digit + 1) - '0';

                        if (digit < 6 && (parities >> digit & 1) == 1)
                        {
                            expected += 10;
                        }

                        float runnerUp = 1.0E9F;

                        for (int column = 0; column < (digit < 6 ? 20 : 10); ++column)
                        {
                            if (column != expected)
                            {
                                runnerUp = Math.min(runnerUp, this.sumScores13[digit][column]);
                            }
                        }

                        // Each digit's per-frame margin over its runner-up is capped at 0.12, so
                        // no single digit carries the total. Example: 0.05 on all 12 digits sums
                        // to 0.6 and passes 0.36.
                        marginSum += Math.min((runnerUp - this.sumScores13[digit][expected]) / this.ean13Count, 0.12F);
                    }

                    // A rejected code leaves the sums in place for the next frame.
                    if (marginSum > 0.35999998F)
                    {
                        this.emitResult(code, start13, end13, 0, false);
                        return;
                    }
                }
            }
            else if (found8)
            {
                for (int digit = 0; digit < 8; ++digit)
                {
                    for (int column = 0; column < 10; ++column)
                    {
                        this.sumScores8[digit][column] += this.templates8[digit][column];
                    }
                }

                ++this.ean8Count;

                // EAN-8 waits for three frames before decoding.
                if (this.ean8Count < 3)
                {
                    return;
                }

                String code = decodeEan8(this.sumScores8, this.ean8Count, 0.14F);

                if (code != null)
                {
                    for (int digit = 0; digit < 8; ++digit)
                    {
                        int winner = code.charAt(digit) - '0';

                        for (int column = 0; column < 10; ++column)
                        {
                            // Each other digit must trail the winner by 0.02 per frame; with three
                            // frames the gap must be at least 0.06.
                            if (column != winner && this.sumScores8[digit][column] - this.sumScores8[digit][winner] < this.ean8Count * 0.02F)
                            {
                                return;
                            }
                        }
                    }

                    // Reported as format 2 directly, without emitResult.
                    ScanFrame.reportResult(this.frame, 2, code, start8, end8, 0, false);
                }
            }
        }
    }

    /**
     * Clears summed scores, frame counts, accumulators and hit counts so a new code starts from
     * zero; templates13, templates8, templateCache and the frame are left as they are.
     */
    public final void reset()
    {
        for (int i = 0; i < 2; ++i)
        {
            for (float[] row : this.leftAccumulators[i])
            {
                Arrays.fill(row, 0.0F);
            }

            for (float[] row : this.rightAccumulators[i])
            {
                Arrays.fill(row, 0.0F);
            }

            this.rightHitCounts[i] = 0;
            this.leftHitCounts[i] = 0;
        }

        for (float[] row : this.sumScores13)
        {
            Arrays.fill(row, 0.0F);
        }

        for (float[] row : this.sumScores8)
        {
            Arrays.fill(row, 0.0F);
        }

        this.ean8Count = 0;
        this.ean13Count = 0;
    }

    /**
     * Example: with bit 4 set, a code starting with 0 goes out as format 4 with 12 digits;
     * otherwise it goes out as format 1 with all 13. owed and exact pass through unchanged.
     */
    public final void emitResult(String code, float start, float end, int owed, boolean exact)
    {
        // a leading zero is dropped when format bit 4 is enabled
        if (code.charAt(0) == '0' && (this.frame.formatMask & 4) != 0)
        {
            ScanFrame.reportResult(this.frame, 4, code.substring(1), start, end, owed, exact);
        }
        else
        {
            ScanFrame.reportResult(this.frame, 1, code, start, end, owed, exact);
        }
    }

    /**
     * Scores maxDigits digits reading from startX with a positive module width and from endX with
     * a negative one, and returns the better average correlation. outScores is written only when
     * that beats minScore, ties going to the forward scan. From processFrame an early exit in
     * scoreTemplates returns under 0.86, below both starting minimums, so partly filled scratch
     * tables are not copied.
     */
    public final float scoreBarSpan(float startX, float endX, int columnCount, int maxDigits, float[][] outScores, float minScore)
    {
        // scan the span in both directions and keep the better result
        float module = (endX - startX) / columnCount;
        float[][] forward = this.scratchLeft;
        float forwardScore = this.scoreTemplates(startX, module, maxDigits, forward);
        float[][] reverse = this.scratchRight;
        float reverseScore = this.scoreTemplates(endX, -module, maxDigits, reverse);
        float best = Math.max(forwardScore, reverseScore);

        if (best > minScore)
        {
            float[][] winner = forwardScore >= reverseScore ? forward : reverse;

            for (int i = 0; i < maxDigits; ++i)
            {
                System.arraycopy(winner[i], 0, outScores[i], 0, 20);
            }
        }

        return best;
    }

    /**
     * Scores maxDigits digit areas from startX, stepping moduleWidth per module, and returns the
     * average best correlation for the best blur width, or a partial average on early exit. Each
     * score is 1 minus the correlation of a 36-sample window with a template: 0 is a perfect match
     * and 1 means no correlation.
     */
    public final float scoreTemplates(float startX, float moduleWidth, int maxDigits, float[][] outScores)
    {
        if (this.templateCache == null)
        {
            // normalized, blurred digit templates for four blur widths
            float[] blurWidths = {0.45F, 0.75F, 1.05F, 1.35F};
            // Patterns 0..19 are left-half digits from BAR_WIDTHS[0..19]; 20..29 reuse
            // BAR_WIDTHS[0..9] with the colours swapped for the right half.
            float[][][] templates = new float[4][30][];

            for (int i = 0; i < 30; ++i)
            {
                boolean leftHalf = i < 20;
                int pattern = leftHalf ? i : i - 20;
                int[] widths = ScanFrame.BAR_WIDTHS[pattern];
                // 68 samples at 4 per module; 0.5 fills the margins the blur can reach outside the
                // 36 samples it keeps.
                float[] profile = new float[68];
                Arrays.fill(profile, 0.5F);
                float before = leftHalf ? 0.0F : 1.0F;

                for (int sample = 0; sample < 4; ++sample)
                {
                    // Samples 16..19 are the module before the digit, opposite in value to its
                    // first element.
                    profile[16 + sample] = before;
                }

                int position = 20;

                for (int element = 0; element < 4; ++element)
                {
                    boolean oddElement = (element & 1) != 0;
                    // Left-half digits start with value 1 and right-half digits with 0,
                    // alternating by element.
                    int colour = leftHalf == oddElement ? 0 : 1;

                    for (int module = 0; module < widths[element]; ++module)
                    {
                        for (int sample = 0; sample < 4; ++sample)
                        {
                            profile[position++] = colour;
                        }
                    }
                }

                // The module after the digit takes the value opposite to the fourth element.
                float after = leftHalf ? 1.0F : 0.0F;

                for (int sample = 0; sample < 4; ++sample)
                {
                    profile[position++] = after;
                }

                for (int blur = 0; blur < 4; ++blur)
                {
                    float sigma = blurWidths[blur] * 4.0F;
                    // sigma is the blur width in samples. The cap of 16 keeps 16 + sample + offset
                    // within 0..67: blur 1.35 gives sigma 5.4 and a raw radius of 17, cut to 16,
                    // while 0.45 gives 6.
                    int radius = Math.min(16, (int)Math.ceil(3.0F * sigma));
                    float[] blurred = new float[36];

                    for (int sample = 0; sample < 36; ++sample)
                    {
                        float sum = 0.0F;
                        float weightSum = 0.0F;

                        for (int offset = -radius; offset <= radius; ++offset)
                        {
                            float weight = (float)Math.exp(-(offset * offset) / (2.0F * sigma * sigma));
                            sum += profile[16 + sample + offset] * weight;
                            weightSum += weight;
                        }

                        // Dividing by the weight sum keeps blurred values in the profile's 0..1
                        // range.
                        blurred[sample] = sum / weightSum;
                    }

                    float mean = 0.0F;

                    for (int sample = 0; sample < 36; ++sample)
                    {
                        mean += blurred[sample];
                    }

                    mean /= 36.0F;
                    float sumSquares = 0.0F;

                    for (int sample = 0; sample < 36; ++sample)
                    {
                        float deviation = blurred[sample] - mean;
                        blurred[sample] = deviation;
                        sumSquares += deviation * deviation;
                    }

                    // Zero mean and unit length make a dot product with a unit-length window a
                    // correlation.
                    float scale = 1.0F / (float)Math.sqrt(sumSquares);

                    for (int sample = 0; sample < 36; ++sample)
                    {
                        blurred[sample] *= scale;
                    }

                    templates[blur][i] = blurred;
                }
            }

            this.templateCache = templates;
        }

        Arrays.fill(this.bestScores, 0.0F);

        for (int digit = 0; digit < maxDigits; ++digit)
        {
            boolean leftHalf = digit < maxDigits / 2;
            int startModule;

            if (leftHalf)
            {
                // Left-half digits start after the 3-module start guard; right-half digits also
                // skip the 5-module centre guard. Example: EAN-13 digit 6 starts at 6 * 7 + 8 = 50
                // = 3 + 42 + 5.
                startModule = digit * 7 + 3;
            }
            else
            {
                startModule = digit * 7 + 8;
            }

            int columnCount;

            // Only EAN-13's left half needs both parities; EAN-8 uses 10 columns in both halves.
            if (leftHalf && maxDigits == 12)
            {
                columnCount = 20;
            }
            else
            {
                columnCount = 10;
            }

            int templateOffset = leftHalf ? 0 : 20;

            // The window starts 2 modules before the digit, so at shift 4 the template's leading
            // module lines up with the module just before the digit.
            startModule -= 2;
            float windowStart = startModule * moduleWidth + startX;
            // Four samples per module, matching the templates.
            float step = moduleWidth / 4.0F;

            // resample the digit area with linear interpolation
            for (int sample = 0; sample < this.sampleWindow.length; ++sample)
            {
                float position = windowStart + (sample + 0.5F) * step;
                // The index is clamped to sampleCount - 2 so index + 1 stays in range. Positions past
                // either end repeat the end sample.
                int index = (int)Math.max(0.0F, Math.min(this.frame.sampleCount - 2, position));
                float fraction = Math.max(0.0F, Math.min(1.0F, position - index));
                float before = this.frame.samples[index];
                this.sampleWindow[sample] = (this.frame.samples[index + 1] - before) * fraction + before;
            }

            for (float[][] buffer : this.scoreBuffers)
            {
                for (int column = 0; column < 20; ++column)
                {
                    // Unused columns get 1000 so they never become a minimum. Used ones start at
                    // 1, the score of zero correlation, which stays if no shift passes the
                    // contrast test.
                    buffer[digit][column] = column < columnCount ? 1.0F : 1000.0F;
                }
            }

            // Shifts 2..6 slide the template up to 2 samples, half a module, to either side of the
            // nominal alignment at 4.
            for (int shift = 2; shift <= 6; ++shift)
            {
                float mean = 0.0F;

                for (int sample = 0; sample < 36; ++sample)
                {
                    mean += this.sampleWindow[shift + sample];
                }

                mean /= 36.0F;
                float sumSquares = 0.0F;

                for (int sample = 0; sample < 36; ++sample)
                {
                    float deviation = this.sampleWindow[shift + sample] - mean;
                    sumSquares += deviation * deviation;
                }

                // A sum of squares under 144, an RMS deviation under 2 over 36 samples, marks a
                // window too flat to score.
                if (!(sumSquares < 144.0F))
                {
                    float scale = 1.0F / (float)Math.sqrt(sumSquares);

                    for (int blur = 0; blur < this.templateCache.length; ++blur)
                    {
                        float[] digitScores = this.scoreBuffers[blur][digit];

                        for (int column = 0; column < columnCount; ++column)
                        {
                            float[] template = this.templateCache[blur][templateOffset + column];
                            float dot = 0.0F;

                            for (int sample = 0; sample < 36; ++sample)
                            {
                                dot += template[sample] * this.sampleWindow[shift + sample];
                            }

                            // The window's mean need not be subtracted, because the template sums
                            // to zero.
                            float score = 1.0F - dot * scale;

                            // Keeps the lowest score over all shifts.
                            if (score < digitScores[column])
                            {
                                digitScores[column] = score;
                            }
                        }
                    }
                }
            }

            float best = 0.0F;

            for (int blur = 0; blur < this.templateCache.length; ++blur)
            {
                float minimum = 1.0E9F;

                for (int column = 0; column < columnCount; ++column)
                {
                    minimum = Math.min(minimum, this.scoreBuffers[blur][digit][column]);
                }

                // The running sum of each digit's best correlation for this blur width. It is zeroed
                // at the start of every call because the field is shared.
                this.bestScores[blur] += 1.0F - minimum;
                best = Math.max(best, this.bestScores[blur]);
            }

            // give up early when the match quality is too low
            if (digit >= 1 && best < (digit + 1) * (digit < 3 ? 0.8F : 0.86F))
            {
                // Example: after two digits the best blur's sum must reach 1.6, and from the
                // fourth digit on, 0.86 per digit; the return is the average so far, below that
                // bar.
                return best / (digit + 1);
            }
        }

        int bestBlur = 0;

        // Ties keep the lower blur width.
        for (int blur = 1; blur < this.templateCache.length; ++blur)
        {
            if (this.bestScores[blur] > this.bestScores[bestBlur])
            {
                bestBlur = blur;
            }
        }

        for (int digit = 0; digit < maxDigits; ++digit)
        {
            // All 20 columns are copied; rows with 10 used columns carry 1000 in the rest.
            System.arraycopy(this.scoreBuffers[bestBlur][digit], 0, outScores[digit], 0, 20);
        }

        return this.bestScores[bestBlur] / maxDigits;
    }
}
