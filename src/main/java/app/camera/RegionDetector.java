package app.camera;

/**
 * Finds oriented high-contrast regions in three per-cell fields and keeps the best-scoring ones as crop candidates.
 */
public final class RegionDetector {
    /**
     * Maximum number of candidates kept in each list, and the fewest cells a region needs.
     */
    public static final int MAX_CANDIDATES = 8, REGION_MIN_SIZE = 4;

    /**
     * Thresholds for eligible cells, neighbour alignment and the minimum region length in cells.
     */
    private static final float MIN_DOMINANCE = 0.45F, MIN_ALIGNMENT = 0.88F, MIN_LENGTH = 3.5F;
    /**
     * Minimum summed strength for a cell to be eligible.
     */
    private static final float MIN_STRENGTH = 50.0F;
    /**
     * Reusable buffers.
     */
    public float[] scratch = new float[0], gradientX, gradientY, meanFirst, meanSecond, meanThird, normalizedDiff, coherence;

    public final Candidate[] candidates = new Candidate[MAX_CANDIDATES];
    /**
     * One list per resolution index, kept sorted by score from highest to lowest. Its slots are
     * allocated once and reused.
     */
    public final Candidate[][] candidateLists = new Candidate[2][MAX_CANDIDATES];
    public final int[] candidateCounts = new int[2];

    // Labels: -1 means not eligible, 0 eligible but not yet in a region, above 0 the region number.
    // The stack holds the cells of the region being grown.
    public int[] labels, stack;

    {
        // Fills every slot up front, so detect only overwrites fields and moves references, never
        // allocates.
        for (int resolutionIndex = 0; resolutionIndex < 2; resolutionIndex++) {
            for (int candidateIndex = 0; candidateIndex < MAX_CANDIDATES; candidateIndex++) {
                candidateLists[resolutionIndex][candidateIndex] = new Candidate();
            }
        }
    }

    /**
     * Converts filtered gradients into connected contrast regions and candidate crop rectangles.
     */
    public final void detect(int resolutionIndex, int width, int height, int cellSize, float[] firstGradient, float[] secondGradient, float[] thirdGradient) {
        // The buffers meanFirst, meanSecond, meanThird, normalizedDiff, coherence, labels and
        // stack must each hold at least width * height entries. resolutionIndex must be 0 or 1.
        int cellCount = width * height, regionCount = 0;
        candidateCounts[resolutionIndex] = 0;
        // Derive edge strength, local orientation, and coherence for every cell from the averaged fields.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float gradX = 0.0F, gradY = 0.0F, diagonal = 0.0F, sumX = 0.0F, sumY = 0.0F, sumDiagonal = 0.0F, edgeStrength, cellIntensity;
                int sampleCount = 0;
                // Average each field over the 3x3 neighbourhood.
                for (int ny = Math.max(0, y - 1); ny <= Math.min(height - 1, y + 1); ny++) {
                    for (int nx = Math.max(0, x - 1); nx <= Math.min(width - 1, x + 1); nx++) {
                        int sampleIndex = ny * width + nx;
                        sumX += firstGradient[sampleIndex];
                        sumY += secondGradient[sampleIndex];
                        sumDiagonal += thirdGradient[sampleIndex];
                        sampleCount++;
                    }
                }
                int cellIndex = y * width + x;
                // sampleCount is at least 1, since the cell itself is always sampled. It is 4 at
                // corners, 6 on borders and 9 inside.
                gradX = sumX / sampleCount;
                gradY = sumY / sampleCount;
                meanFirst[cellIndex] = gradX;
                meanSecond[cellIndex] = gradY;
                diagonal = sumDiagonal / sampleCount;
                meanThird[cellIndex] = diagonal;
                // This is the gap between the two eigenvalues of [[gradX, diagonal], [diagonal,
                // gradY]]; gradX + gradY is its trace. Example: 100, 20 and 0 give strength 80 and
                // intensity 120. The cell is eligible because 120 > 50 and 80 > 0.45 * 120 = 54.
                edgeStrength = (float) Math.sqrt((gradX - gradY) * (gradX - gradY) + 4.0F * diagonal * diagonal);
                cellIntensity = gradX + gradY;
                labels[cellIndex] = cellIntensity > MIN_STRENGTH && edgeStrength > cellIntensity * MIN_DOMINANCE ? 0 : -1;
                // When edgeStrength > 0, normalizedDiff and coherence form a unit vector, (cos 2θ,
                // sin 2θ) of the dominant orientation. Their dot product below is cos(2Δθ).
                normalizedDiff[cellIndex] = edgeStrength > 0.0F ? (gradX - gradY) / edgeStrength : 0.0F;
                coherence[cellIndex] = edgeStrength > 0.0F ? 2.0F * meanThird[cellIndex] / edgeStrength : 0.0F;
            }
        }
        // Grow each eligible cell that has no region yet into a new region.
        for (int cellIndex = 0; cellIndex < cellCount; cellIndex++) {
            // Only eligible, unassigned cells start a region. Labels are set when a cell is
            // pushed, so no cell enters the stack twice, and stackCount never exceeds cellCount.
            if (labels[cellIndex] != 0) {
                continue;
            }
            regionCount++;
            int stackCount = 0;
            stack[stackCount++] = cellIndex;
            labels[cellIndex] = regionCount;
            float regionStrength = 0.0F, edgeStrength = 0.0F, diagonalWeight = 0.0F, leftEdge = 0.0F, topEdge = 0.0F, meanX, meanY;
            int memberCell, regionStart;
            // Iterate over the queue because neighbors can be appended while the region keeps growing.
            for (regionStart = 0; regionStart < stackCount; ) {
                int activeCell = stack[regionStart++];
                // meanX and meanY temporarily hold the integer cell column and row here.
                meanX = activeCell % width;
                meanY = activeCell / width;
                regionStrength += meanFirst[activeCell];
                edgeStrength += meanSecond[activeCell];
                diagonalWeight += meanThird[activeCell];
                leftEdge += meanX;
                topEdge += meanY;
                // Join eligible neighbours whose orientation agrees with the current cell.
                for (int y = Math.max(0, (int) meanY - 1); y <= Math.min(height - 1, (int) meanY + 1); y++) {
                    for (int x = Math.max(0, (int) meanX - 1); x <= Math.min(width - 1, (int) meanX + 1); x++) {
                        int neighborIndex = y * width + x;
                        // The scan includes activeCell itself, which is skipped because its label
                        // is already set. An alignment of 0.88 admits neighbours within about 14
                        // degrees of the current cell.
                        if (labels[neighborIndex] == 0 && !(normalizedDiff[activeCell] * normalizedDiff[neighborIndex] + coherence[activeCell] * coherence[neighborIndex] < MIN_ALIGNMENT)) {
                            labels[neighborIndex] = regionCount;
                            stack[stackCount++] = neighborIndex;
                        }
                    }
                }
            }
            // Small regions are dropped, but their cells keep the region label, so they are never
            // regrown.
            if (stackCount < REGION_MIN_SIZE) {
                continue;
            }
            // Principal axis of the summed matrix: half of atan2(2 * off-diagonal, difference of
            // diagonals).
            double angle = 0.5 * Math.atan2(2.0F * diagonalWeight, regionStrength - edgeStrength);
            // The centre is the mean of the cell centres in pixels, with cell x centred at (x +
            // 0.5) * cellSize.
            float cosAngle = (float) Math.cos(angle), sinAngle = (float) Math.sin(angle), centerX = (leftEdge / stackCount + 0.5F) * cellSize, centerY = (topEdge / stackCount + 0.5F) * cellSize, alongMin = 1e9F, alongMax = -1e9F, acrossMin = 1e9F, acrossMax = -1e9F;
            for (regionStart = 0; regionStart < stackCount; regionStart++) {
                memberCell = stack[regionStart];
                meanX = cellSize * (memberCell % width + 0.5F);
                meanY = cellSize * (memberCell / width + 0.5F);
                float along = (meanX - centerX) * cosAngle + (meanY - centerY) * sinAngle;
                float across = -(meanX - centerX) * sinAngle + (meanY - centerY) * cosAngle;
                alongMin = Math.min(alongMin, along);
                alongMax = Math.max(alongMax, along);
                acrossMin = Math.min(acrossMin, across);
                acrossMax = Math.max(acrossMax, across);
            }
            // Pads half a cell at each end along the axis only. Example: 4 cells in a row with
            // cellSize 8 give along -12..12, so length 32, which passes the minimum of 28.
            float halfCell = cellSize * 0.5F, minAlong = alongMin - halfCell, maxAlong = alongMax + halfCell, length = maxAlong - minAlong;
            if (length < cellSize * MIN_LENGTH) {
                continue;
            }
            // Mean trace per cell times sqrt(cell count) times length in pixels.
            float score = (regionStrength + edgeStrength) / stackCount * (float) Math.sqrt(stackCount) * length;
            Candidate[] candidateSlots = candidateLists[resolutionIndex];
            int candidateCount = candidateCounts[resolutionIndex], targetSlot = candidateCount < MAX_CANDIDATES ? candidateCount : MAX_CANDIDATES - 1;
            // When the list is full, a score equal to the lowest keeps the existing entry.
            if (candidateCount == MAX_CANDIDATES && candidateSlots[targetSlot].score >= score) {
                continue;
            }
            // The object in the target slot (the lowest when full) is recycled for the new entry.
            Candidate candidate = candidateSlots[targetSlot];
            // The strict < keeps earlier equal scores ahead of the new one.
            for (; targetSlot > 0 && candidateSlots[targetSlot - 1].score < score; targetSlot--) {
                candidateSlots[targetSlot] = candidateSlots[targetSlot - 1];
            }
            candidateSlots[targetSlot] = candidate;
            if (candidateCount < MAX_CANDIDATES) {
                candidateCounts[resolutionIndex]++;
            }
            candidate.centerX = centerX;
            candidate.centerY = centerY;
            candidate.cosTheta = cosAngle;
            candidate.sinTheta = sinAngle;
            candidate.left = minAlong;
            candidate.right = maxAlong;
            candidate.top = acrossMin;
            candidate.bottom = acrossMax;
            candidate.score = score;
        }
    }
}
