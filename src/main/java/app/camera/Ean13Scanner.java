package app.camera;

import java.util.Arrays;

/**
 * Decodes EAN-13 and EAN-8 from the frame's edges and samples, summing per-digit template scores
 * over frames before accepting a code.
 */
public final class Ean13Scanner
{
    public final ScanFrame frame;
    public final float[][][] leftAccumulators;
    public final float[][][] rightAccumulators;
    public final int[] leftHitCounts;
    public final int[] rightHitCounts;
    public final float[][] firstHalfScores;
    public final float[][] sumScores13;
    public final float[][] sumScores8;
    public final int[] digitWidths;
    public final float[][] templates13;
    public final float[][] templates8;
    public final float[] edgeDifferences;
    public final int[] edgeBoundaries;
    public final float[] sampleWindow;
    public final float[][] scratchLeft;
    public final float[][] scratchRight;
    public final float[][][] scoreBuffers;
    public final float[] bestScores;
    public int ean8Count;
    public int ean13Count;
    public float[][][] templateCache;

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

    public static String decodeEan13(float minThreshold, float minMargin, int sampleCount, float[][] scores)
    {
        // best score per left-half digit for each parity (0..9 = one parity, 10..19 = the other)
        float[][] bestScores = new float[6][2];
        int[][] bestIndices = new int[6][2];

        for (int i = 0; i < 6; ++i)
        {
            bestScores[i][0] = 1.0E9F;
            bestScores[i][1] = 1.0E9F;

            for (int j = 0; j < 20; ++j)
            {
                int l = j / 10;
                float f = scores[i][j];

                if (f < bestScores[i][l])
                {
                    bestScores[i][l] = f;
                    bestIndices[i][l] = j % 10;
                }
            }
        }

        // the leading digit is implied by the parity pattern of the left half
        int left = -1;
        float f1 = 1.0E9F;

        for (int k = 0; k < 10; ++k)
        {
            float f2 = 0.0F;

            for (int i1 = 0; i1 < 6; ++i1)
            {
                // Bit i1 of the pattern picks the parity expected at position i1. The leading
                // digit whose pattern gives the lowest summed cost wins.
                int j1 = ScanFrame.PARITY_PATTERNS[k] >> i1 & 1;
                f2 += bestScores[i1][j1];
            }

            if (f2 < f1)
            {
                left = k;
                f1 = f2;
            }
        }

        char[] achar = new char[13];
        achar[0] = (char)(left + 48);
        int k1 = left;

        for (int i2 = 0; i2 < 12; ++i2)
        {
            float f4;
            int l2;

            if (i2 < 6)
            {
                int k2 = ScanFrame.PARITY_PATTERNS[left] >> i2 & 1;
                l2 = bestIndices[i2][k2];
                f4 = bestScores[i2][k2];
            }
            else
            {
                l2 = 0;

                for (int j2 = 1; j2 < 10; ++j2)
                {
                    if (scores[i2][j2] < scores[i2][l2])
                    {
                        l2 = j2;
                    }
                }

                f4 = scores[i2][l2];
            }

            // Scores are sums over sampleCount frames, so the limits scale with it. With threshold
            // 0.2 and 2 frames, a best cost above 0.4 rejects the code.
            if (f4 > minThreshold * (float)sampleCount)
            {
                return null;
            }

            int l1 = l2;

            // l1 is the winning column including its parity offset, so the margin test skips it.
            if (i2 < 6 && (ScanFrame.PARITY_PATTERNS[left] >> i2 & 1) == 1)
            {
                l1 = l2 + 10;
            }

            for (int i3 = 0; i3 < (i2 < 6 ? 20 : 10); ++i3)
            {
                // Every other candidate must cost at least sampleCount * minMargin more than the
                // winner, or the digit is ambiguous.
                if (i3 != l1 && scores[i2][i3] - f4 < (float)sampleCount * minMargin)
                {
                    return null;
                }
            }

            achar[i2 + 1] = (char)(l2 + 48);

            if ((i2 & 1) == 0)
            {
                // The leading digit weighs 1, then weights alternate 3 and 1. For example,
                // 4006381333931 sums to 90 and passes.
                k1 += 3 * l2;
            }
            else
            {
                k1 += l2;
            }
        }

        if (k1 % 10 != 0)
        {
            return null;
        }
        else
        {
            return new String(achar);
        }
    }

    public static String decodeEan8(float[][] scores, int sampleCount, float minThreshold)
    {
        char[] achar = new char[8];
        int i = 0;

        for (int j = 0; j < 8; ++j)
        {
            int k = 0;

            for (int l = 1; l < 10; ++l)
            {
                if (scores[j][l] < scores[j][k])
                {
                    k = l;
                }
            }

            // There is no margin test here; processFrame applies its own after decoding.
            if (scores[j][k] > (float)sampleCount * minThreshold)
            {
                return null;
            }

            achar[j] = (char)(k + 48);

            // Weights alternate 3 and 1 from the first digit. For example, 96385074 sums to 80 and
            // passes.
            if ((j & 1) == 0)
            {
                i += 3 * k;
            }
            else
            {
                i += k;
            }
        }

        if (i % 10 != 0)
        {
            return null;
        }
        else
        {
            return new String(achar);
        }
    }

    public static float computeBestFit(float[] edges, int offset, int length, float centroid, float[] output, int outputLength)
    {
        // The four elements span seven modules, so f is one module and f1..f4 are widths in
        // modules. Edges 0, 3, 5, 6, 7 give 3, 2, 1, 1.
        float f = (edges[offset + 4] - edges[offset]) / 7.0F;
        float f1 = (edges[offset + 1] - edges[offset]) / f;
        float f2 = (edges[offset + 2] - edges[offset + 1]) / f;
        float f3 = (edges[offset + 3] - edges[offset + 2]) / f;
        float f4 = (edges[offset + 4] - edges[offset + 3]) / f;
        float f5 = Math.max(-0.6F, Math.min(0.6F, centroid));
        float f6 = 1.0E9F;

        for (int i = 0; i < outputLength; ++i)
        {
            int[] widths = ScanFrame.BAR_WIDTHS[i];
            float f7 = f1 - widths[0];
            float f8 = f2 - widths[1];
            float f9 = f3 - widths[2];
            float f10 = f4 - widths[3];
            // f11 shrinks elements 1 and 3 and grows 2 and 4 by f11 * length. It stays within 0.25
            // of the clamped prior, and its distance from the prior is added to the cost.
            float f11 = Math.max(f5 - 0.25F, Math.min(f5 + 0.25F, (f7 - f8 + f9 - f10) * (float) length / 4.0F));
            float f12 = f11 * (float) length;
            f7 -= f12;
            f8 += f12;
            f9 -= f12;
            f10 += f12;
            float f13 = f7 * f7 + f8 * f8 + f9 * f9 + f10 * f10 + (f11 - f5) * (f11 - f5);
            output[i] = f13;

            if (f13 < f6)
            {
                f6 = f13;
            }
        }

        // Columns from outputLength to 19 get 1000 so they never look best.
        for (int j = outputLength; j < 20 && j < output.length; ++j)
        {
            output[j] = 1000.0F;
        }

        return f6;
    }

    public static float estimateSkew(float[] edges, int offset, int length)
    {
        float f = edges[offset + 3];
        float f1 = edges[offset];
        float f2 = edges[offset + 1];
        float f3 = edges[offset + 2];
        // Takes the mean of the outer two widths minus the middle width, times length, over two
        // thirds of the span. Edges 0, 2, 3, 6 with length 1 give (2.5 - 1) / 4 = 0.375.
        return ((f2 - f1 + f - f3) / 2.0F - (f3 - f2)) * (float) length / ((f - f1) / 3.0F * 2.0F);
    }

    public final void processFrame()
    {
        float[] afloat = this.frame.edgePositions;

        if (this.frame.edgeCount >= 18)
        {
            // the median distance between consecutive edges serves as the reference width
            for (int i = 0; i + 1 < this.frame.edgeCount; ++i)
            {
                this.edgeDifferences[i] = afloat[i + 1] - afloat[i];
            }

            // Only the edgeCount - 1 differences just written are sorted. The array holds 1202, so
            // edgeCount must not exceed 1203.
            Arrays.sort(this.edgeDifferences, 0, this.frame.edgeCount - 1);
            float f = this.edgeDifferences[(this.frame.edgeCount - 1) / 2];
            ++this.frame.scanCount;
            int j = 0;

            // wide gaps split the line into candidate segments
            for (int k = 0; k <= this.frame.edgeCount && j < this.edgeBoundaries.length; ++k)
            {
                // Index 0 and edgeCount are always boundaries, and a gap over 5 times the median (a
                // module, mostly) adds one: wider than any element, narrower than a quiet zone. At
                // most 9 are kept.
                if (k == 0 || k == this.frame.edgeCount || afloat[k] - afloat[k - 1] > f * 5.0F)
                {
                    this.edgeBoundaries[j++] = k;
                }
            }

            // These minimums rise with each accepted span, so templates13 and templates8 end up
            // holding the best span's scores.
            float f1 = 0.93F;
            float f2 = 0.95F;
            boolean flag = false;
            boolean flag1 = false;
            float f3 = 0.0F;
            float f4 = 0.0F;
            float f5 = 0.0F;
            float f6 = 0.0F;

            for (int l = 0; l + 1 < j; ++l)
            {
                for (int i1 = l + 1; i1 < j; ++i1)
                {
                    int j1 = this.edgeBoundaries[l];
                    int k1 = this.edgeBoundaries[i1] - 1;

                    // Both ends move inward so the start edge has the parity evenStart marks and
                    // the end edge the other. This makes l1 odd.
                    if ((j1 & 1) == 0 != this.frame.evenStart)
                    {
                        ++j1;
                    }

                    if ((k1 & 1) == 0 == this.frame.evenStart)
                    {
                        --k1;
                    }

                    int l1 = k1 - j1;

                    if (l1 >= 14)
                    {
                        float f7 = afloat[j1];
                        float f8 = afloat[k1];
                        float f9 = f8 - f7;

                        // The negated test also skips a NaN width.
                        if (!(f9 < 60.0F))
                        {
                            // Format bits 1 or 4 enable EAN-13, which needs a module of 0.8 after
                            // scaling. EAN-8 needs bit 2, l1 under 44 and 1.0.
                            if ((this.frame.formatMask & 5) != 0 && f9 / 95.0F * this.frame.moduleScale >= 0.8F)
                            {
                                float f10 = this.scoreBarSpan(f7, f8, 95, 12, this.templates13, f1);

                                if (f10 > f1)
                                {
                                    flag = true;
                                    f3 = f7;
                                    f4 = f8;
                                    f1 = f10;
                                }
                            }

                            if ((this.frame.formatMask & 2) != 0 && l1 < 44 && f9 / 67.0F * this.frame.moduleScale >= 1.0F)
                            {
                                float f11 = this.scoreBarSpan(f7, f8, 67, 8, this.templates8, f2);

                                if (f11 > f2)
                                {
                                    flag1 = true;
                                    f5 = f7;
                                    f6 = f8;
                                    f2 = f11;
                                }
                            }
                        }
                    }
                }
            }

            // On equal scores EAN-8 wins.
            if (flag && (!flag1 || f1 > f2))
            {
                for (int j2 = 0; j2 < 12; ++j2)
                {
                    for (int l2 = 0; l2 < 20; ++l2)
                    {
                        // Scores are summed across frames until reset(). Decoding waits for 2
                        // EAN-13 or 3 EAN-8 frames.
                        this.sumScores13[j2][l2] += this.templates13[j2][l2];
                    }
                }

                ++this.ean13Count;

                if (this.ean13Count < 2)
                {
                    return;
                }

                String s = decodeEan13(0.2F, 0.006F, this.ean13Count, this.sumScores13);

                if (s != null)
                {
                    float f12 = 0.0F;
                    int l3 = ScanFrame.PARITY_PATTERNS[s.charAt(0) - 48];

                    for (int i3 = 0; i3 < 12; ++i3)
                    {
                        int j3 = s.charAt(i3 + 1) - 48;

                        if (i3 < 6 && (l3 >> i3 & 1) == 1)
                        {
                            j3 += 10;
                        }

                        float f14 = 1.0E9F;

                        for (int k3 = 0; k3 < (i3 < 6 ? 20 : 10); ++k3)
                        {
                            if (k3 != j3)
                            {
                                f14 = Math.min(f14, this.sumScores13[i3][k3]);
                            }
                        }

                        // Each digit contributes its per-frame margin to the runner-up, capped at
                        // 0.12. The 12 margins must sum above 0.36, for example 0.03 each on
                        // average.
                        f12 += Math.min((f14 - this.sumScores13[i3][j3]) / (float)this.ean13Count, 0.12F);
                    }

                    if (f12 > 0.35999998F)
                    {
                        // f3 and f4, the span's start and end positions, arrive as minBrightness
                        // and maxBrightness.
                        this.emitResult(s, f3, f4, 0, false);
                        return;
                    }
                }
            }
            else if (flag1)
            {
                for (int j1 = 0; j1 < 8; ++j1)
                {
                    for (int k1 = 0; k1 < 10; ++k1)
                    {
                        this.sumScores8[j1][k1] += this.templates8[j1][k1];
                    }
                }

                ++this.ean8Count;

                if (this.ean8Count < 3)
                {
                    return;
                }

                String s1 = decodeEan8(this.sumScores8, this.ean8Count, 0.14F);

                if (s1 != null)
                {
                    for (int i2 = 0; i2 < 8; ++i2)
                    {
                        int k2 = s1.charAt(i2) - 48;

                        for (int i3 = 0; i3 < 10; ++i3)
                        {
                            // A competitor within 0.02 per frame of the winner rejects the whole
                            // code.
                            if (i3 != k2 && this.sumScores8[i2][i3] - this.sumScores8[i2][k2] < (float)this.ean8Count * 0.02F)
                            {
                                return;
                            }
                        }
                    }

                    ScanFrame.reportResult(this.frame, 2, s1, f5, f6, 0, false);
                }
            }
        }
    }

    /**
     * Clears summed scores and frame counts so the next decode starts from zero frames.
     */
    public final void reset()
    {
        for (int i = 0; i < 2; ++i)
        {
            for (float[] afloat : this.leftAccumulators[i])
            {
                Arrays.fill(afloat, 0.0F);
            }

            for (float[] afloat1 : this.rightAccumulators[i])
            {
                Arrays.fill(afloat1, 0.0F);
            }

            this.rightHitCounts[i] = 0;
            this.leftHitCounts[i] = 0;
        }

        for (float[] afloat2 : this.sumScores13)
        {
            Arrays.fill(afloat2, 0.0F);
        }

        for (float[] afloat3 : this.sumScores8)
        {
            Arrays.fill(afloat3, 0.0F);
        }

        this.ean8Count = 0;
        this.ean13Count = 0;
    }

    public final void emitResult(String code, float minBrightness, float maxBrightness, int type, boolean softKeyboard)
    {
        // a leading zero is dropped when format bit 4 is enabled
        if (code.charAt(0) == 48 && (this.frame.formatMask & 4) != 0)
        {
            // Reports the 12 digits after the '0' as type 4. Otherwise all 13 are reported as type
            // 1.
            ScanFrame.reportResult(this.frame, 4, code.substring(1), minBrightness, maxBrightness, type, softKeyboard);
        }
        else
        {
            ScanFrame.reportResult(this.frame, 1, code, minBrightness, maxBrightness, type, softKeyboard);
        }
    }

    public final float scoreBarSpan(float startX, float endX, int columnCount, int maxDigits, float[][] outScores, float minScore)
    {
        // scan the span in both directions and keep the better result
        float f = (endX - startX) / (float) columnCount;
        float[][] afloat = this.scratchLeft;
        float f1 = this.scoreTemplates(startX, f, maxDigits, afloat);
        float[][] afloat1 = this.scratchRight;
        // The reverse scan starts at endX with a negative module width. Separate scratch arrays
        // keep the two results apart.
        float f2 = this.scoreTemplates(endX, -f, maxDigits, afloat1);
        float f3 = Math.max(f1, f2);

        if (f3 > minScore)
        {
            // Ties go to the forward scan. outScores changes only when minScore is beaten, but the
            // best score is always returned.
            float[][] afloat2 = f1 >= f2 ? afloat : afloat1;

            for (int i = 0; i < maxDigits; ++i)
            {
                System.arraycopy(afloat2[i], 0, outScores[i], 0, 20);
            }
        }

        return f3;
    }

    public final float scoreTemplates(float startX, float moduleWidth, int maxDigits, float[][] outScores)
    {
        if (this.templateCache == null)
        {
            // normalized, blurred digit templates for four blur widths
            float[] afloat = {0.45F, 0.75F, 1.05F, 1.35F};
            float[][][] afloat1 = new float[4][30][];

            for (int i = 0; i < 30; ++i)
            {
                boolean flag = i < 20;
                int l = flag ? i : i - 20;
                int[] widths = ScanFrame.BAR_WIDTHS[l];
                // The profile holds four samples per module: 16 grey padding samples, one module
                // of the preceding colour, the digit's elements from index 20 (a seven-module
                // pattern ends at 47), one module of the following colour, then grey padding.
                float[] afloat2 = new float[68];
                Arrays.fill(afloat2, 0.5F);
                float f = flag ? 0.0F : 1.0F;

                for (int j1 = 0; j1 < 4; ++j1)
                {
                    afloat2[16 + j1] = f;
                }

                int i2 = 20;

                for (int k2 = 0; k2 < 4; ++k2)
                {
                    boolean flag1 = (k2 & 1) != 0;
                    int l2 = flag == flag1 ? 0 : 1;

                    for (int i3 = 0; i3 < widths[k2]; ++i3)
                    {
                        for (int j3 = 0; j3 < 4; ++j3)
                        {
                            afloat2[i2++] = (float)l2;
                        }
                    }
                }

                float f1 = flag ? 1.0F : 0.0F;

                for (int j2 = 0; j2 < 4; ++j2)
                {
                    afloat2[i2++] = f1;
                }

                for (int k3 = 0; k3 < 4; ++k3)
                {
                    float f2 = afloat[k3] * 4.0F;
                    // Sigma is in samples, at four per module. The 16-sample padding caps the
                    // kernel radius: 1.35 gives sigma 5.4 and ceil(16.2) = 17, capped to 16. That
                    // keeps the index at most 16 + 35 + 16 = 67, inside the 68-entry profile.
                    int k1 = Math.min(16, (int)Math.ceil(3.0F * f2));
                    float[] afloat3 = new float[36];

                    for (int l1 = 0; l1 < 36; ++l1)
                    {
                        float f3 = 0.0F;
                        float f4 = 0.0F;

                        for (int i4 = -k1; i4 <= k1; ++i4)
                        {
                            float f5 = (float)Math.exp((double)((float)(-(i4 * i4)) / (2.0F * f2 * f2)));
                            f3 += afloat2[16 + l1 + i4] * f5;
                            f4 += f5;
                        }

                        afloat3[l1] = f3 / f4;
                    }

                    float f6 = 0.0F;

                    for (int i5 = 0; i5 < 36; ++i5)
                    {
                        f6 += afloat3[i5];
                    }

                    f6 /= 36.0F;
                    float f7 = 0.0F;

                    for (int j5 = 0; j5 < 36; ++j5)
                    {
                        float f8 = afloat3[j5] - f6;
                        afloat3[j5] = f8;
                        f7 += f8 * f8;
                    }

                    // Zero mean and unit norm make the dot product with a normalized window a
                    // correlation in [-1, 1]. The score 1 - r then runs from 0 (perfect) to 2.
                    float f9 = 1.0F / (float)Math.sqrt((double)f7);

                    for (int k5 = 0; k5 < 36; ++k5)
                    {
                        afloat3[k5] *= f9;
                    }

                    afloat1[k3][i] = afloat3;
                }
            }

            this.templateCache = afloat1;
        }

        Arrays.fill(this.bestScores, 0.0F);

        for (int k = 0; k < maxDigits; ++k)
        {
            boolean flag2 = k < maxDigits / 2;
            int l3;

            if (flag2)
            {
                // Left digits start after the 3-module start guard, right digits also after the
                // 5-module centre guard. Digit 0 starts at module 3, and digit 6 of 12 at 6*7+8 =
                // 50.
                l3 = k * 7 + 3;
            }
            else
            {
                l3 = k * 7 + 8;
            }

            int i6;

            // Only EAN-13 left digits have two parities and 20 candidates. EAN-8 left digits and
            // all right digits have 10.
            if (flag2 && maxDigits == 12)
            {
                i6 = 20;
            }
            else
            {
                i6 = 10;
            }

            int j4 = flag2 ? 0 : 20;

            // The window starts two modules before the digit and holds 44 quarter-module samples.
            // A template covers 36 samples starting one module before the digit, so offsets 2 to 6
            // below try shifts of -2 to +2 samples, half a module either way.
            l3 -= 2;
            float f10 = (float)l3 * moduleWidth + startX;
            float f11 = moduleWidth / 4.0F;

            // resample the digit area with linear interpolation
            for (int l4 = 0; l4 < this.sampleWindow.length; ++l4)
            {
                float f12 = f10 + ((float)l4 + 0.5F) * f11;
                // The index is clamped to sampleCount - 2 so k4 + 1 stays in range. Positions past
                // either end repeat the end sample.
                int k4 = (int)Math.max(0.0F, Math.min((float)(this.frame.sampleCount - 2), f12));
                float f13 = Math.max(0.0F, Math.min(1.0F, f12 - (float)k4));
                float f22 = this.frame.samples[k4];
                this.sampleWindow[l4] = (this.frame.samples[k4 + 1] - f22) * f13 + f22;
            }

            for (float[][] afloat4 : this.scoreBuffers)
            {
                for (int k5 = 0; k5 < 20; ++k5)
                {
                    // Unused columns get 1000 so they never win a minimum. Valid ones start at
                    // 1.0, which means zero correlation.
                    afloat4[k][k5] = k5 < i6 ? 1.0F : 1000.0F;
                }
            }

            for (int i7 = 2; i7 <= 6; ++i7)
            {
                float f14 = 0.0F;

                for (int k6 = 0; k6 < 36; ++k6)
                {
                    f14 += this.sampleWindow[i7 + k6];
                }

                f14 /= 36.0F;
                float f15 = 0.0F;

                for (int j7 = 0; j7 < 36; ++j7)
                {
                    float f16 = this.sampleWindow[i7 + j7] - f14;
                    f15 += f16 * f16;
                }

                // Windows whose summed squared deviation is under 144 (an RMS of 2 over 36
                // samples) are not correlated. They keep the neutral score 1.0.
                if (!(f15 < 144.0F))
                {
                    float f17 = 1.0F / (float)Math.sqrt((double)f15);

                    for (int i8 = 0; i8 < this.templateCache.length; ++i8)
                    {
                        float[] afloat6 = this.scoreBuffers[i8][k];

                        for (int l5 = 0; l5 < i6; ++l5)
                        {
                            float[] afloat7 = this.templateCache[i8][j4 + l5];
                            float f18 = 0.0F;

                            for (int k7 = 0; k7 < 36; ++k7)
                            {
                                f18 += afloat7[k7] * this.sampleWindow[i7 + k7];
                            }

                            float f19 = 1.0F - f18 * f17;

                            if (f19 < afloat6[l5])
                            {
                                afloat6[l5] = f19;
                            }
                        }
                    }
                }
            }

            float f20 = 0.0F;

            for (int j8 = 0; j8 < this.templateCache.length; ++j8)
            {
                float f21 = 1.0E9F;

                for (int k8 = 0; k8 < i6; ++k8)
                {
                    f21 = Math.min(f21, this.scoreBuffers[j8][k][k8]);
                }

                // The running sum of each digit's best correlation for blur width j8. It is zeroed
                // at the start of every call because the field is shared.
                this.bestScores[j8] += 1.0F - f21;
                f20 = Math.max(f20, this.bestScores[j8]);
            }

            // give up early when the match quality is too low
            if (k >= 1 && f20 < (float)(k + 1) * (k < 3 ? 0.8F : 0.86F))
            {
                // An early result is below 0.86, under the minimum scores processFrame passes
                // (0.93 and up), so outScores is not read after it.
                return f20 / (float)(k + 1);
            }
        }

        int l6 = 0;

        for (int i9 = 1; i9 < this.templateCache.length; ++i9)
        {
            if (this.bestScores[i9] > this.bestScores[l6])
            {
                l6 = i9;
            }
        }

        for (int l7 = 0; l7 < maxDigits; ++l7)
        {
            System.arraycopy(this.scoreBuffers[l6][l7], 0, outScores[l7], 0, 20);
        }

        // Returns the mean per-digit correlation of the best blur width. Only that width's scores
        // are copied out.
        return this.bestScores[l6] / (float)maxDigits;
    }
}
