/*
 * Finds one two-dimensional matrix symbol in a thresholded camera image and decodes it.
 * findBestMatrix groups dark runs into connected components, ranks up to six of them by size and
 * closeness to the centre, and estimates four corners from each outline. It then picks the corner
 * joining two solid edges and tries each symbol size from DataMatrixDecoder.symbolTable.
 * prepareWarp and setGrid load a warp and the expected pattern points, computeScore rates the
 * match through computeHomography and transformPoint, and climbWarp nudges the corners to raise
 * that score. The best warp is sampled cell by cell and passed to DataMatrixDecoder.decodeMatrix,
 * and the first successful decode is added to the output. All of this shares mutable fields, so
 * setGrid must run before computeHomography, computeHomography before transformPoint, and
 * transformPoint's results are read back from sampleX and sampleY.
 */
package app.camera;

import java.util.ArrayList;

public final class GridDetector {
   /**
    * Number of components kept for corner analysis; the sorted candidates and scores arrays in
    * findBestMatrix are sized to it.
    */
   private static final int MAX_CANDIDATES = 6;
   /**
    * Image the components are found in, set at the start of each findBestMatrix call.
    */
   public AdaptiveImage image;
   /**
    * Image that computeScore and the cell sampling read from: either image or the full resolution
    * source chosen once a symbol size is accepted.
    */
   public AdaptiveImage activeImage;
   /**
    * Factor that turns coordinates in image into full resolution coordinates; reported corners
    * found in image are multiplied by it.
    */
   public float scale;
   /**
    * Parallel run arrays indexed by run number, allocated once with 120000 entries: row of the
    * run, first dark column (inclusive) and end column (exclusive).
    */
   public int[] runRows;
   public int[] runStarts;
   public int[] runEnds;
   /**
    * Number of runs filled by the last scan; entries beyond it are stale.
    */
   public int runCount;
   /**
    * Union-find parent links. A run is a root when parents[i] == i, and merges always keep the
    * smaller index as root, so a root is the lowest-numbered run of its component.
    */
   public int[] parents;
   /**
    * Dark pixel count of a component, valid only at its root.
    */
   public int[] runSizes;
   /**
    * Component bounding box, valid only at the root: left inclusive, right exclusive (copied from
    * runEnds), top and bottom both inclusive rows.
    */
   public int[] bboxLeft;
   public int[] bboxRight;
   public int[] bboxTop;
   public int[] bboxBottom;
   /**
    * Corners estimated from the outline, in order around the shape: 0 and 2 end the diagonal, and
    * 1 and 3 lie on either side of it.
    */
   public final float[] cornersX;
   public final float[] cornersY;
   /**
    * Image corners of the grid being scored; climbWarp treats 0→1 and 3→2 as the width direction
    * and 0→3 and 1→2 as the height direction.
    */
   public final float[] warpX;
   public final float[] warpY;
   /**
    * Nine projective coefficients from computeHomography; transformPoint uses them to map
    * normalized grid coordinates to image pixels.
    */
   public final float[] homography;
   /**
    * Check points in grid cell units with their expected colour (true means dark); only the first
    * pointCount entries are valid, and the arrays grow but never shrink.
    */
   public float[] pointX;
   public float[] pointY;
   public boolean[] pointValues;
   public int pointCount;
   /**
    * symbolTable row in use: index 0 is rows, 1 is columns, 5 and 6 are the region counts used by
    * setGrid.
    */
   public int[] gridParams;
   public int gridHeight;
   public int gridWidth;
   /**
    * System.nanoTime value after which the candidate and refinement loops stop starting new work.
    */
   public long deadline;
   /**
    * Output of transformPoint, read by callers right after each call.
    */
   public float sampleX;
   public float sampleY;

   /**
    * Starts with empty arrays so the first findBestMatrix call allocates the run buffers (it tests
    * runRows.length == 0) and setGrid grows the point arrays; the other run arrays stay null until
    * then.
    */
   public GridDetector() {
      this.runRows = new int[0];
      this.cornersX = new float[4];
      this.cornersY = new float[4];
      this.warpX = new float[4];
      this.warpY = new float[4];
      this.homography = new float[9];
      this.pointX = new float[0];
      this.pointY = new float[0];
      this.pointValues = new boolean[0];
   }

   /**
    * Adds at most one Detection to output and returns as soon as a candidate decodes; it adds
    * nothing when the image is under 40 pixels in either dimension, no component passes the
    * filters, or the deadline runs out.
    */
   public final void findBestMatrix(AdaptiveImage source, AdaptiveImage fullResolutionSource, float sourceScale,
                                    ArrayList output, long deadline) {
      this.image = source;
      this.deadline = deadline;
      this.scale = sourceScale;
      if (source.width >= 40 && source.height >= 40) {
         // Thresholds must exist before the scan, because every pixel is compared against its
         // block's threshold.
         source.computeThresholds();
         // Buffers are allocated once and reused across calls; 120000 caps the runs recorded per
         // image.
         if (this.runRows.length == 0) {
            this.runRows = new int[120000];
            this.runStarts = new int[120000];
            this.runEnds = new int[120000];
            this.parents = new int[120000];
            this.runSizes = new int[120000];
            this.bboxLeft = new int[120000];
            this.bboxRight = new int[120000];
            this.bboxTop = new int[120000];
            this.bboxBottom = new int[120000];
         }
         // While row y is scanned, runs of the previous row occupy [previousRowStart, rowStart)
         // and runs of the current row start at rowStart.
         int runTotal = 0;
         int previousRowStart = 0;
         int rowStart = 0;

         // Collect dark runs row by row and join runs touching the previous row (union-find).
         rows:
         for(int y = 0; y < this.image.height; ++y) {
            // Thresholds come in 8×8 pixel blocks: with blockColumns 10, pixel (35, 17) uses block
            // row 2 (offset 20) and column 4, so thresholds[24].
            int rowOffset = this.image.width * y;
            int blockRow = (y >> 3) * this.image.blockColumns;

            for(int x = 0; x < this.image.width; ) {
               // Skip light pixels, those strictly above their block threshold; & 255 reads the
               // byte as 0..255.
               while(x < this.image.width && (this.image.pixels[rowOffset + x] & 255) > this.image.thresholds[blockRow + (x >> 3)]) {
                  ++x;
               }

               if (x >= this.image.width) {
                  break;
               }

               int runStart = x;

               // Pixels at or below the threshold extend the run, so x ends as the exclusive end
               // column.
               while(x < this.image.width && (this.image.pixels[rowOffset + x] & 255) <= this.image.thresholds[blockRow + (x >> 3)]) {
                  ++x;
               }

               // When the buffer is full the scan stops for all rows, and the runs collected so
               // far are still labelled and ranked.
               if (runTotal == 120000) {
                  break rows;
               }

               this.runRows[runTotal] = y;
               this.runStarts[runTotal] = runStart;
               this.runEnds[runTotal] = x;
               this.parents[runTotal] = runTotal;
               this.runSizes[runTotal] = x - runStart;
               this.bboxLeft[runTotal] = runStart;
               this.bboxRight[runTotal] = x;
               this.bboxTop[runTotal] = y;
               this.bboxBottom[runTotal] = y;

               // Runs in both rows are ordered left to right, so previous-row runs ending before
               // this run can never touch a later run either, and the pointer only moves forward.
               while(previousRowStart < rowStart && this.runEnds[previousRowStart] < runStart) {
                  ++previousRowStart;
               }

               // The overlap test treats diagonal contact as touching: a previous run [3, 7) has
               // its last pixel at column 6 and joins a current run starting at 7 because runEnds
               // 7 ≥ runStart 7.
               for(int previous = previousRowStart; previous < rowStart && this.runStarts[previous] <= x; ++previous) {
                  int currentRoot = runTotal;

                  // Path halving: each visited node is relinked to its grandparent, keeping later
                  // lookups short.
                  while(this.parents[currentRoot] != currentRoot) {
                     currentRoot = this.parents[currentRoot] = this.parents[this.parents[currentRoot]];
                  }

                  int previousRoot = previous;
                  while(this.parents[previousRoot] != previousRoot) {
                     previousRoot = this.parents[previousRoot] = this.parents[this.parents[previousRoot]];
                  }

                  if (currentRoot != previousRoot) {
                     // Swap so the larger index becomes the child, which keeps each root at its
                     // component's lowest run index; the outline pass relies on this.
                     if (currentRoot < previousRoot) {
                        int temp = currentRoot;
                        currentRoot = previousRoot;
                        previousRoot = temp;
                     }

                     // The lower index stays the root and accumulates the component's size and bounds.
                     this.parents[currentRoot] = previousRoot;
                     this.runSizes[previousRoot] += this.runSizes[currentRoot];
                     this.bboxLeft[previousRoot] = Math.min(this.bboxLeft[previousRoot], this.bboxLeft[currentRoot]);
                     this.bboxRight[previousRoot] = Math.max(this.bboxRight[previousRoot], this.bboxRight[currentRoot]);
                     this.bboxTop[previousRoot] = Math.min(this.bboxTop[previousRoot], this.bboxTop[currentRoot]);
                     this.bboxBottom[previousRoot] = Math.max(this.bboxBottom[previousRoot], this.bboxBottom[currentRoot]);
                  }
               }

               ++runTotal;
            }

            // At the end of a row, its runs become the previous row for the next one.
            previousRowStart = rowStart;
            rowStart = runTotal;
         }

         this.runCount = runTotal;
         // Both arrays are kept sorted by descending score, and candidates holds root run indices.
         int[] candidates = new int[MAX_CANDIDATES];
         float[] scores = new float[MAX_CANDIDATES];
         int selectedCount = 0;

         // Keep the best components, preferring large ones close to the image centre.
         for(int i = 0; i < this.runCount; ++i) {
            // Only roots carry the full size and box of a component.
            if (this.parents[i] == i) {
                int width = this.bboxRight[i] - this.bboxLeft[i];
                int height = this.bboxBottom[i] - this.bboxTop[i] + 1;
                // Filters: at least 14 pixels each way, sides within 5:1, width at most 80% of the
                // image, and at least 12% of the box dark. A 100×100 box needs 1200 dark pixels.
                if (width >= 14 && height >= 14 && width <= height * 5 && height <= width * 5 && (float)width <= (float)this.image.width * 0.8F && !((float)this.runSizes[i] < (float)width * 0.12F * (float)height)) {
                    float bboxCenterX = (this.bboxLeft[i] + this.bboxRight[i]) / 2.0F;
                    float bboxCenterY = (this.bboxTop[i] + this.bboxBottom[i]) / 2.0F;
                    float imageCenterX = (float)this.image.width / 2.0F;
                    float imageCenterY = (float)this.image.height / 2.0F;
                    float distanceToCenter = (float)Math.hypot(bboxCenterX - imageCenterX, bboxCenterY - imageCenterY);
                    // Size over distance: a 60×70 component whose box centre is 40 pixels from the
                    // image centre scores 60 / (80 + 40) = 0.5; sides beyond 160 add nothing.
                    float score = (float)Math.min(160, Math.min(width, height)) / (80.0F + distanceToCenter);
                   // When the list is full, a score that does not beat the current worst is
                   // dropped, so ties keep the earlier component.
                   if (selectedCount == MAX_CANDIDATES && !(scores[selectedCount - 1] < score)) {
                       continue;
                   }

                   // Insertion sort; when the list is full, insertion starts at the last slot, so
                   // the old worst entry is overwritten.
                   int insertAt = selectedCount < MAX_CANDIDATES ? selectedCount : MAX_CANDIDATES - 1;
                   for(; insertAt > 0 && scores[insertAt - 1] < score; --insertAt) {
                       scores[insertAt] = scores[insertAt - 1];
                       candidates[insertAt] = candidates[insertAt - 1];
                   }

                   scores[insertAt] = score;
                   candidates[insertAt] = i;
                   if (selectedCount < MAX_CANDIDATES) {
                       ++selectedCount;
                   }
                }
            }
        }

         // Candidates are tried in score order, and the deadline is checked only before each
         // candidate begins.
         for(int i = 0; i < selectedCount && System.nanoTime() <= this.deadline; ++i) {
             int currentRoot = candidates[i];
             int bboxHeight = this.bboxBottom[currentRoot] - this.bboxTop[currentRoot] + 1;
             // Two outline entries per box row: even index for the left edge, odd for the right
             // edge.
             int totalCount = 2 * bboxHeight;
             float[] boundaryX = new float[totalCount];
             float[] boundaryY = new float[totalCount];

             // Left and right outline point of the component for each of its rows.
             int row;
             for(row = 0; row < bboxHeight; ++row) {
                 // Sentinels let the first run on each row set both edges through min and max.
                 boundaryX[row * 2] = 1.0E9F;
                 boundaryX[row * 2 + 1] = -1.0E9F;
                 boundaryY[row * 2] = boundaryY[row * 2 + 1] = (float)(this.bboxTop[currentRoot] + row) + 0.5F;
             }

             // Runs are stored in row order and the root is the component's first run, so scanning
             // from the root until the row passes bboxBottom covers every run of the component;
             // the box test only skips runs cheaply before the root lookup.
             for(row = currentRoot; row < this.runCount && this.runRows[row] <= this.bboxBottom[currentRoot]; ++row) {
                 if (this.runStarts[row] >= this.bboxLeft[currentRoot] && this.runEnds[row] <= this.bboxRight[currentRoot]) {
                     int rootX = row;

                     while(this.parents[rootX] != rootX) {
                         rootX = this.parents[rootX] = this.parents[this.parents[rootX]];
                     }

                     if (rootX == currentRoot) {
                         int rowIndex = (this.runRows[row] - this.bboxTop[currentRoot]) * 2;
                         // Edges sit at pixel centres: the first dark pixel plus 0.5 and the
                         // exclusive end minus 0.5.
                         boundaryX[rowIndex] = Math.min(boundaryX[rowIndex], (float)this.runStarts[row] + 0.5F);
                         boundaryX[rowIndex + 1] = Math.max(boundaryX[rowIndex + 1], (float)this.runEnds[row] - 0.5F);
                     }
                 }
             }

             // Repeatedly jump to the farthest outline point to find a diagonal.
             row = 0;
             int bottomIndex = 0;

             float distance;
             // row now indexes outline points, starting at the top row's left edge. Each of four
             // jumps moves to the farthest point by squared distance, and bottomIndex keeps the
             // point jumped from, so the last pair approximates the longest span, which for a
             // square is a diagonal.
             for(int iteration = 0; iteration < 4; ++iteration) {
                 int candidateIndex = row;
                 float bestDistance = -1.0F;

                 for(int j = 0; j < totalCount; ++j) {
                     distance = boundaryX[j] - boundaryX[row];
                     float dy = boundaryY[j] - boundaryY[row];
                     distance = distance * distance + dy * dy;

                     if (distance > bestDistance) {
                         bestDistance = distance;
                         candidateIndex = j;
                     }
                 }

                 bottomIndex = row;
                 row = candidateIndex;
             }

             float triangleSideX = boundaryX[row] - boundaryX[bottomIndex];
             float triangleSideY = boundaryY[row] - boundaryY[bottomIndex];
             float baseLength = (float)Math.hypot(triangleSideX, triangleSideY);
             int topLeftIndex = -1;
             int topRightIndex = -1;
             float topLeftDistance = 0.0F;
             float topRightDistance = 0.0F;

             // The outline points farthest on either side of the diagonal are the other two corners.
             for(int j = 0; j < totalCount; ++j) {
                 // Cross product of the diagonal with the offset to point j: its sign tells the
                 // side of the diagonal, and its size equals the perpendicular distance times
                 // baseLength.
                 distance = (boundaryY[j] - boundaryY[bottomIndex]) * triangleSideX - (boundaryX[j] - boundaryX[bottomIndex]) * triangleSideY;

                 if (distance > topLeftDistance) {
                     topLeftDistance = distance;
                     topLeftIndex = j;
                 }

                 if (distance < topRightDistance) {
                     topRightDistance = distance;
                     topRightIndex = j;
                 }
             }

             // Same units as the cross product, so a corner must lie more than 0.1 × baseLength
             // from the diagonal. For a diagonal of 100, that is 10 pixels, while a square's side
             // corners sit about 50 away.
             float minimumCornerDistance = 0.1F * baseLength * baseLength;
             boolean leftCornerFound = topLeftIndex >= 0 && topLeftDistance > minimumCornerDistance;
             boolean rightCornerFound = topRightIndex >= 0 && topRightDistance < -minimumCornerDistance;

             // Shapes with neither side corner far enough from the diagonal are thin and are
             // skipped.
             if (leftCornerFound || rightCornerFound) {
                 this.cornersX[0] = boundaryX[bottomIndex];
                 this.cornersY[0] = boundaryY[bottomIndex];
                 this.cornersX[2] = boundaryX[row];
                 this.cornersY[2] = boundaryY[row];
                 // A missing corner is mirrored from the opposite one.
                 this.cornersX[1] = rightCornerFound
                         ? boundaryX[topRightIndex]
                         : (this.cornersX[0] + this.cornersX[2] - boundaryX[topLeftIndex]);
                 this.cornersY[1] = rightCornerFound
                         ? boundaryY[topRightIndex]
                         : (this.cornersY[0] + this.cornersY[2] - boundaryY[topLeftIndex]);
                 this.cornersX[3] = leftCornerFound
                         ? boundaryX[topLeftIndex]
                         : (this.cornersX[0] + this.cornersX[2] - boundaryX[topRightIndex]);
                 this.cornersY[3] = leftCornerFound
                         ? boundaryY[topLeftIndex]
                         : (this.cornersY[0] + this.cornersY[2] - boundaryY[topRightIndex]);

                 // edgeScore[e] rates the edge from corner e to corner e+1, with & 3 wrapping 3
                 // back to 0.
                 float[] edgeScore = new float[4];
                 float centroidX = (this.cornersX[0] + this.cornersX[1] + this.cornersX[2] + this.cornersX[3]) / 4.0F;
                 float centroidY = (this.cornersY[0] + this.cornersY[1] + this.cornersY[2] + this.cornersY[3]) / 4.0F;
                 this.activeImage = this.image;

                 // Share of dark samples along each edge, slightly moved towards the centre.
                 for(int edge = 0; edge < 4; ++edge) {
                     int nextEdge = (edge + 1) & 3;

                     for(int inset = 1; inset <= 8; ++inset) {
                         // Insets 1 to 8 move both endpoints 1.68% to 13.44% of the way to the
                         // centroid. Taking the maximum over them lets a solid edge score high
                         // even when the corner estimates sit slightly outside it.
                         float factor = (float)inset * 0.012F;
                         float startX = this.cornersX[edge] + (centroidX - this.cornersX[edge]) * factor * 1.4F;
                         float startY = this.cornersY[edge] + (centroidY - this.cornersY[edge]) * factor * 1.4F;
                         float endX = this.cornersX[nextEdge] + (centroidX - this.cornersX[nextEdge]) * factor * 1.4F;
                         float endY = this.cornersY[nextEdge] + (centroidY - this.cornersY[nextEdge]) * factor * 1.4F;
                         float deltaX = endX - startX;
                         float deltaY = endY - startY;
                         // About two samples per pixel of edge length, taking samples + 1 points
                         // including both ends.
                         int samples = (int)(2.0F * (float)Math.hypot(deltaX, deltaY));
                         int dark = 0;

                         for(int sample = 0; sample <= samples; ++sample) {
                             float ratio = (float)sample / (float)samples;
                             float pointX = startX + deltaX * ratio;
                             float pointY = startY + deltaY * ratio;

                             // Same dark rule as the run scan: at or below the local threshold.
                             if (this.image.sampleBilinear(pointX, pointY) <= this.image.thresholdAt(pointX, pointY)) {
                                 ++dark;
                             }
                         }

                         edgeScore[edge] = Math.max(edgeScore[edge], (float)dark / (float)(samples + 1));
                     }
                 }

                 // Pick the corner between two solid edges whose other edges are least solid.
                 int weakestCorner = 0;
                 float weakestScore = -1.0F;

                 for(int corner = 0; corner < 4; ++corner) {
                     // Both edges meeting at a corner must be solid, and the stronger of the other
                     // two counts against it. Edges [0.95, 0.5, 0.55, 0.9] give corner 0:
                     // min(0.95, 0.9) − 0.5 × 0.55 = 0.625.
                     float contrast = Math.min(edgeScore[corner], edgeScore[(corner + 3) & 3]);
                     contrast -= Math.max(edgeScore[(corner + 1) & 3], edgeScore[(corner + 2) & 3]) * 0.5F;

                     if (contrast > weakestScore) {
                         weakestScore = contrast;
                         weakestCorner = corner;
                     }
                 }

                 Detection detectedCode = null;

                 // Both solid edges at the chosen corner need at least 76% dark samples; otherwise
                 // this candidate yields no detection.
                 if (!(Math.min(edgeScore[weakestCorner], edgeScore[(weakestCorner + 3) & 3]) < 0.76F)) {
                     int oppositeCorner = (weakestCorner + 2) & 3;
                     int nextCorner = (weakestCorner + 1) & 3;
                     int previousCorner = (weakestCorner + 3) & 3;
                   // The cross product sign gives the turning direction at the chosen corner, so
                   // anchorA and anchorB keep the same roles whether the outline traced the
                   // corners clockwise or counter-clockwise.
                   float cross = (this.cornersX[nextCorner] - this.cornersX[weakestCorner]) * (this.cornersY[previousCorner] - this.cornersY[weakestCorner])
                               - (this.cornersY[nextCorner] - this.cornersY[weakestCorner]) * (this.cornersX[previousCorner] - this.cornersX[weakestCorner]);
                     int anchorA = cross < 0.0F ? nextCorner : previousCorner;
                     int anchorB = cross < 0.0F ? previousCorner : nextCorner;
                     // spanA is the length towards anchorB and spanB the length towards anchorA.
                     float spanA = (float)Math.hypot(this.cornersX[anchorB] - this.cornersX[weakestCorner], this.cornersY[anchorB] - this.cornersY[weakestCorner]);
                     float spanB = (float)Math.hypot(this.cornersX[anchorA] - this.cornersX[weakestCorner], this.cornersY[anchorA] - this.cornersY[weakestCorner]);
                     // Two guesses for the fourth grid corner: the detected opposite corner, or
                     // the parallelogram completion. The first array holds the X values and the
                     // second the Y values.
                     float[] anchorAOptions = new float[]{this.cornersX[oppositeCorner], this.cornersX[anchorB] + this.cornersX[anchorA] - this.cornersX[weakestCorner]};
                     float[] anchorBOptions = new float[]{this.cornersY[oppositeCorner], this.cornersY[anchorB] + this.cornersY[anchorA] - this.cornersY[weakestCorner]};
                     // Sixty hypotheses: symbol / 2 picks a symbolTable row and symbol & 1 picks
                     // the fourth-corner guess; -1 marks a skipped or used one.
                     float[] score = new float[60];

                     // Score every symbol size with both guesses for the fourth corner.
                     int symbol;
                     for(symbol = 0; symbol < 60; ++symbol) {
                         int squareLevel = symbol / 2;
                       int[] currentSymbol = DataMatrixDecoder.symbolTable[squareLevel];
                         score[symbol] = -1.0F;
                         // prepareWarp makes spanB the width and spanA the height, so this is
                         // pixels per column over pixels per row, near 1 for a matching size.
                         // Sizes off by more than 2× or with cells under 1.6 pixels are not
                         // scored.
                         float aspectRatio = spanB / spanA * (float)currentSymbol[0] / (float)currentSymbol[1];
                         if (!(aspectRatio < 0.5F) && !(aspectRatio > 2.0F) && !(Math.min(spanB, spanA) < Math.min(currentSymbol[0], currentSymbol[1]) * 1.6F)) {
                             this.prepareWarp(anchorAOptions[symbol & 1], anchorBOptions[symbol & 1], weakestCorner, anchorA, anchorB, currentSymbol);
                            score[symbol] = this.computeScore();
                        }
                    }

                     int[] bestSymbol = null;
                     // A refined score must exceed 0.6 to be accepted.
                     float bestScore = 0.600F;
                     float[] bestWarp = new float[8];

                     // Refine the most promising hypotheses and keep the best warp.
                     int refinementStep;
                     // Up to four refinements, each taking the highest remaining initial score,
                     // climbing from it and then marking it used.
                     for(refinementStep = 0; refinementStep < 4; ++refinementStep) {
                         symbol = 0;

                         int bestHypothesis;
                         for(bestHypothesis = 1; bestHypothesis < 60; ++bestHypothesis) {
                             if (score[bestHypothesis] > score[symbol]) {
                                 symbol = bestHypothesis;
                             }
                         }

                         if (score[symbol] < 0.2F || System.nanoTime() > this.deadline) {
                             break;
                         }

                         bestHypothesis = symbol / 2;
                       int[] dimensions = DataMatrixDecoder.symbolTable[bestHypothesis];
                         this.prepareWarp(anchorAOptions[symbol & 1], anchorBOptions[symbol & 1], weakestCorner, anchorA, anchorB, dimensions);
                         // Climbing starts with steps of one whole cell.
                         float refinedScore = this.climbWarp(score[symbol], 1.0F);
                        score[symbol] = -1.0F;

                        // Strictly higher scores only, so ties keep the earlier hypothesis.
                        if (!(refinedScore <= bestScore)) {
                             bestScore = refinedScore;
                             bestSymbol = DataMatrixDecoder.symbolTable[bestHypothesis];

                             for(int corner = 0; corner < 4; ++corner) {
                                 bestWarp[corner * 2] = this.warpX[corner];
                                 bestWarp[corner * 2 + 1] = this.warpY[corner];
                             }

                             // A score above 0.93 ends the refinement early.
                             if (refinedScore > 0.930F) {
                                 break;
                             }
                         }
                     }

                     if (bestSymbol != null) {
                         // Cell size is warp edge 0→1 over the column count: a 120 pixel edge with
                         // 20 columns gives 6 pixels, which stays in image.
                         float estimatedCellSize = (float)Math.hypot(
                                 bestWarp[2] - bestWarp[0],
                                 bestWarp[3] - bestWarp[1]
                         ) / (float)bestSymbol[1];
                         // Small cells are sampled from the full resolution image instead.
                         float imageScale = fullResolutionSource != this.image
                                 && estimatedCellSize < 4.5F
                                 ? sourceScale
                                 : 1.0F;
                         // The chosen image needs its thresholds before thresholdAt is read from
                         // it.
                         this.activeImage = imageScale != 1.0F ? fullResolutionSource : source;
                         this.activeImage.computeThresholds();

                         for(int corner = 0; corner < 4; ++corner) {
                             this.warpX[corner] = bestWarp[corner * 2] * imageScale;
                             this.warpY[corner] = bestWarp[corner * 2 + 1] * imageScale;
                         }

                         int[] decodeParams = bestSymbol;
                       // setGrid reloads the check points for the accepted size, because later
                       // prepareWarp calls may have left another hypothesis's grid loaded.
                       this.setGrid(decodeParams);

                        if (imageScale != 1.0F) {
                            // After scaling up, a finer climb with 0.3 cell steps realigns the
                            // corners on full resolution pixels.
                            this.climbWarp(this.computeScore(), 0.3F);
                        }

                        // Recomputed from the final warp, because climbWarp's last computeScore
                        // may have built the homography for a rejected move.
                        this.computeHomography();
                        int cellCount = this.gridHeight * this.gridWidth;
                        float[] cellValues = new float[cellCount];
                        float[] cellThresholds = new float[cellCount];
                        boolean[] binary = new boolean[cellCount];

                        // Cells are stored row-major at cellY × gridWidth + cellX, and cell
                        // centres sit at +0.5.
                        for(int cellY = 0; cellY < this.gridHeight; ++cellY) {
                            for(int cellX = 0; cellX < this.gridWidth; ++cellX) {
                                float total = 0.0F;

                                // Average the cell centre and four nearby samples.
                                for(int sample = 0; sample < 5; ++sample) {
                                    // Sample 0 is the centre, 1 and 2 are ±0.2 cell in x, and 3
                                    // and 4 are ±0.2 cell in y.
                                    float offsetX = sample == 1 ? 0.2F : (sample == 2 ? -0.2F : 0.0F);
                                    float offsetY = sample == 3 ? 0.2F : (sample == 4 ? -0.2F : 0.0F);
                                    this.transformPoint((float)cellX + 0.5F + offsetX, (float)cellY + 0.5F + offsetY);
                                    total += this.activeImage.sampleBilinear(this.sampleX, this.sampleY);
                                }

                                // Transform the centre again, since sampleX and sampleY still hold
                                // the last offset sample, so the threshold is read at the cell
                                // centre.
                                this.transformPoint((float)cellX + 0.5F, (float)cellY + 0.5F);
                              int index = cellY * this.gridWidth + cellX;
                              cellValues[index] = total / 5.0F;
                              cellThresholds[index] = this.activeImage.thresholdAt(this.sampleX, this.sampleY);
                            }
                        }

                        for(int index = 0; index < cellCount; ++index) {
                            // true means dark, matching the pointValues convention.
                            binary[index] = cellValues[index] <= cellThresholds[index];
                        }

                         String payload = DataMatrixDecoder.decodeMatrix(binary, this.gridParams);

                         if (payload == null) {
                             // Retry with a global threshold from the known pattern points and increasing sharpening.
                             int blackCount = 0;
                             float blackSum = 0.0F;
                             int whiteCount = 0;
                             float whiteSum = 0.0F;

                             for(int point = 0; point < this.pointCount; ++point) {
                                 this.transformPoint(this.pointX[point], this.pointY[point]);
                               float value = this.activeImage.sampleBilinear(this.sampleX, this.sampleY);
                               if (this.pointValues[point]) {
                                   blackSum += value;
                                   ++blackCount;
                               } else {
                                   whiteSum += value;
                                   ++whiteCount;
                               }
                             }

                             float blackAverage = blackSum / (float)Math.max(1, blackCount);
                             float sharpenedThreshold = (blackAverage + whiteSum / (float)Math.max(1, whiteCount)) / 2.0F;

                             // Float steps give three passes, with strengths 0, 0.12 and 0.24; the
                             // first is plain global thresholding.
                             for(float strength = 0.0F; strength < 0.3F; strength += 0.12F) {
                                 for(int cellY = 0; cellY < this.gridHeight; ++cellY) {
                                     for(int cellX = 0; cellX < this.gridWidth; ++cellX) {
                                         int index = cellY * this.gridWidth + cellX;
                                         float value = cellValues[index];
                                         // distance is reused for the sharpened value v × (1 + 4s)
                                         // − s × (sum of four neighbours), with border cells
                                         // standing in for missing neighbours. At s = 0.12, v =
                                         // 100 with neighbours 150 each gives 148 − 72 = 76.
                                         distance = value * (1.0F + 4.0F * strength);
                                         float neighborSum = 0.0F;

                                         if (cellX > 0) {
                                             neighborSum += cellValues[index - 1];
                                         } else {
                                             neighborSum += value;
                                         }

                                         if (cellX < this.gridWidth - 1) {
                                             neighborSum += cellValues[index + 1];
                                         } else {
                                             neighborSum += value;
                                         }

                                         if (cellY > 0) {
                                             neighborSum += cellValues[index - this.gridWidth];
                                         } else {
                                             neighborSum += value;
                                         }

                                         if (cellY < this.gridHeight - 1) {
                                             neighborSum += cellValues[index + this.gridWidth];
                                         } else {
                                             neighborSum += value;
                                         }

                                         binary[index] = distance - neighborSum * strength <= sharpenedThreshold;
                                     }
                                 }

                                 payload = DataMatrixDecoder.decodeMatrix(binary, this.gridParams);

                                 if (payload != null) {
                                     break;
                                 }
                             }
                         }

                         if (payload != null) {
                             // Reported corners are always in full resolution coordinates: corners
                             // found in image are multiplied by scale, and corners already on the
                             // full resolution source are kept as they are.
                             float coordinateScale = this.activeImage == this.image ? this.scale : 1.0F;
                             float[] finalWarp = new float[8];

                             for(int corner = 0; corner < 4; ++corner) {
                                 finalWarp[corner * 2] = this.warpX[corner] * coordinateScale;
                                 finalWarp[corner * 2 + 1] = this.warpY[corner] * coordinateScale;
                             }

                           detectedCode = new Detection(1024, payload, finalWarp, true);
                        }
                     }
                 }

                 if (detectedCode != null) {
                     // The first decode ends the whole call, so the remaining candidates are not
                     // tried.
                     output.add(detectedCode);
                     return;
                 }
             }
         }

      }
   }

   /**
    * Rebuilds the homography from the warp each time, then sums over the check points. Points that
    * agree with their expected colour add and points that disagree subtract the
    * threshold-minus-brightness gap, clipped to ±45. The total is divided by 1 plus the absolute
    * gaps plus 30 for each point outside the image, so the result is below 1 in magnitude. Gaps of
    * 45, 45 and −10 give 80 / 101 ≈ 0.79.
    */
   public final float computeScore() {
     AdaptiveImage scoredImage = this.activeImage;
      this.computeHomography();
      float totalWeight = 1.0F;
      float score = 0.0F;

       // Compares the finder and timing pattern points with the image; points outside it are penalised.
       for(int i = 0; i < this.pointCount; ++i) {
           this.transformPoint(this.pointX[i], this.pointY[i]);
           if (!(this.sampleX < 0.0F) && !(this.sampleY < 0.0F) && !(this.sampleX >= (float)scoredImage.width) && !(this.sampleY >= (float)scoredImage.height)) {
               float valueError = scoredImage.thresholdAt(this.sampleX, this.sampleY) - scoredImage.sampleBilinear(this.sampleX, this.sampleY);
               // Clipping keeps one very dark or bright pixel from dominating the score.
               if (valueError > 45.0F) {
                   valueError = 45.0F;
               } else if (valueError < -45.0F) {
                   valueError = -45.0F;
               }

               score = score + (this.pointValues[i] ? valueError : -valueError);
               totalWeight += Math.abs(valueError);
           } else {
               totalWeight += 30.0F;
           }
       }

      return score / totalWeight;
   }

   /**
    * Moves one warp corner at a time and keeps a move only if computeScore rises, then returns the
    * best score. Steps are fractions of one grid cell: stepX and stepY average edges 0→1 and 3→2
    * over gridWidth, and stepUx and stepUy average 0→3 and 1→2 over gridHeight. A 100 pixel square
    * with gridWidth 10 gives stepX = 10.
    */
   public final float climbWarp(float initialScore, float initialStep) {
     float score = initialScore;
     float stepX = (this.warpX[1] - this.warpX[0] + this.warpX[2] - this.warpX[3]) / 2.0F / (float)this.gridWidth;
     float stepY = (this.warpY[1] - this.warpY[0] + this.warpY[2] - this.warpY[3]) / 2.0F / (float)this.gridWidth;
     float stepUx = (this.warpX[3] - this.warpX[0] + this.warpX[2] - this.warpX[1]) / 2.0F / (float)this.gridHeight;
     float stepUy = (this.warpY[3] - this.warpY[0] + this.warpY[2] - this.warpY[1]) / 2.0F / (float)this.gridHeight;

       // Hill climbing: move each corner in 8 directions by a shrinking fraction of a cell.
       for(float step = initialStep; step > 0.08F && (!(step < initialStep) || !(score < 0.45F)); step *= 0.5F) {
         boolean changed = true;

           // Up to four passes per step size, repeating only while some move was accepted.
           for(int pass = 0; pass < 4 && changed; ++pass) {
               changed = false;

               for(int corner = 0; corner < 4; ++corner) {
                   for(int direction = 0; direction < 8; ++direction) {
                       float oldX = this.warpX[corner];
                       float oldY = this.warpY[corner];
                       float signX = 0.0F;
                       float signY = 0.0F;

                       // Directions 0 to 3 move along one grid axis (+x, −x, +y, −y) and 4 to 7
                       // move diagonally.
                       if (direction == 0 || direction == 4 || direction == 5) {
                           signX = 1.0F;
                       }

                       if (direction == 1 || direction == 6 || direction == 7) {
                           signX = -1.0F;
                       }

                       if (direction == 2 || direction == 4 || direction == 6) {
                           signY = 1.0F;
                       }

                       if (direction == 3 || direction == 5 || direction == 7) {
                           signY = -1.0F;
                       }

                       this.warpX[corner] = oldX + step * (stepX * signX + stepUx * signY);
                       this.warpY[corner] = oldY + step * (stepY * signX + stepUy * signY);
                      float candidateScore = this.computeScore();
                      // A move must improve the score by more than 0.0001, otherwise the corner is
                      // restored; the homography still holds the rejected trial.
                      if (candidateScore > score + 0.0001F) {
                          score = candidateScore;
                           changed = true;
                       } else {
                           this.warpX[corner] = oldX;
                           this.warpY[corner] = oldY;
                       }
                   }
               }
           }
       }

      return score;
   }

   /**
    * Calls setGrid first so gridWidth and gridHeight match params, then places cornerIndex at warp
    * corner 3, nextCorner at 2, previousCorner at 0 and the given point at 1.
    */
   public final void prepareWarp(float cornerX, float cornerY, int cornerIndex, int nextCorner,
                                 int previousCorner, int[] params) {
      this.setGrid(params);
      this.warpX[3] = this.cornersX[cornerIndex];
      this.warpY[3] = this.cornersY[cornerIndex];
      this.warpX[2] = this.cornersX[nextCorner];
      this.warpY[2] = this.cornersY[nextCorner];
      this.warpX[0] = this.cornersX[previousCorner];
      this.warpY[0] = this.cornersY[previousCorner];
      this.warpX[1] = cornerX;
      this.warpY[1] = cornerY;
   }

   /**
    * Builds the check points for a size: params[0] rows, params[1] columns, params[5] region rows,
    * params[6] region columns.
    */
   public final void setGrid(int[] params) {
      this.gridParams = params;
      this.gridHeight = params[0];
      this.gridWidth = params[1];
      int dataRegions = params[5];
      int regionColumns = params[6];
      // The loops add gridHeight × (2 × regionColumns + 2) + gridWidth × (2 × dataRegions + 2)
      // points, half this bound. A 12×12 grid with one region reserves 192 and fills 96.
      int pointsNeeded = 4 * (this.gridWidth + this.gridHeight)
              + 4 * (this.gridHeight * regionColumns + this.gridWidth * dataRegions);

      if (this.pointX.length < pointsNeeded) {
          this.pointX = new float[pointsNeeded];
          this.pointY = new float[pointsNeeded];
          this.pointValues = new boolean[pointsNeeded];
      }

      this.pointCount = 0;
      int regionHeight = this.gridHeight / dataRegions;
      int regionWidth = this.gridWidth / regionColumns;

      // Expected colours of the region borders and of the quiet zone around the symbol.
      int row;
      int regionColumnIndex;
      // Per row: each region's left column is expected dark and its right column dark on odd rows
      // only, with a light point one cell outside each side edge.
      for(row = 0; row < this.gridHeight; ++row) {
          for(regionColumnIndex = 0; regionColumnIndex < regionColumns; ++regionColumnIndex) {
              int left = regionColumnIndex * regionWidth;
              this.addPoint(left, row, true);
              this.addPoint(left + regionWidth - 1, row, (row & 1) == 1);
          }

          this.addPoint(-1, row, false);
          this.addPoint(this.gridWidth, row, false);
      }

      // Per column: each region's bottom row is expected dark and its top row dark on even columns
      // only, with a light point one cell beyond the top and bottom edges.
      for(row = 0; row < this.gridWidth; ++row) {
          for(regionColumnIndex = 0; regionColumnIndex < dataRegions; ++regionColumnIndex) {
              int top = regionColumnIndex * regionHeight;
              this.addPoint(row, top + regionHeight - 1, true);
              this.addPoint(row, top, (row & 1) == 0);
          }

          this.addPoint(row, -1, false);
          this.addPoint(row, this.gridHeight, false);
      }

   }

   /**
    * Stores the cell centre; there is no bounds check, so setGrid must have sized the arrays.
    */
   public final void addPoint(int x, int y, boolean black) {
      this.pointX[this.pointCount] = (float)x + 0.5F;
      this.pointY[this.pointCount] = (float)y + 0.5F;
      this.pointValues[this.pointCount++] = black;
   }

   /**
    * Narrows the nine coefficients to float; call it after any change to warpX or warpY and before
    * transformPoint.
    */
   public final void computeHomography() {
     double[] values = Detector.quadToSquare(
             this.warpX[0], this.warpY[0],
             this.warpX[1], this.warpY[1],
             this.warpX[2], this.warpY[2],
             this.warpX[3], this.warpY[3]
     );

       for(int i = 0; i < 9; ++i) {
           this.homography[i] = (float)values[i];
       }

   }

   /**
    * Normalizes grid coordinates so that (gridWidth, gridHeight) becomes (1, 1), then applies the
    * projective map with divisor homography[6] × gx + homography[7] × gy + 1. The result goes to
    * sampleX and sampleY.
    */
   public final void transformPoint(float x, float y) {
      float gridX = x / (float)this.gridWidth;
      float gridY = y / (float)this.gridHeight;
      float denominator = 1.0F / (this.homography[6] * gridX + this.homography[7] * gridY + 1.0F);
      this.sampleX = (this.homography[0] * gridX + this.homography[1] * gridY + this.homography[2]) * denominator;
      this.sampleY = (this.homography[3] * gridX + this.homography[4] * gridY + this.homography[5]) * denominator;
   }
}
