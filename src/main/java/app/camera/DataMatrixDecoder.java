/*
 * Reads a Data Matrix (ECC200) symbol from a grid of module bits back into text. decodeMatrix
 * takes the sampled modules and one row of symbolTable, then strips the finder and alignment
 * borders of each region to leave a packed data grid. It walks that grid in the diagonal placement
 * order to collect codewords, and splits them into interleaved blocks for Reed-Solomon correction.
 * It then hands the corrected data codewords to BitStreamDecoder. A wrong codeword count, an
 * uncorrectable block or an index overrun in the decoder each yields null instead of a string.
 */
package app.camera;

public abstract class DataMatrixDecoder {
    /**
     * Each row describes one symbol size: width and height in modules, data codewords, error
     * correction codewords, interleaved blocks, and regions across and down. decodeMatrix expects
     * one of these rows as imageDimensions and reads it by these same column positions.
     */
    public static final int[][] symbolTable = new int[][] {
            //  W,   H,  D , R, I , Rw, Rh

            // Square symbols.
            {10,   10,    3,  5, 1,  1,  1},
            {12,   12,    5,  7, 1,  1,  1},
            {14,   14,    8, 10, 1,  1,  1},
            {16,   16,   12, 12, 1,  1,  1},
            {18,   18,   18, 14, 1,  1,  1},
            {20,   20,   22, 18, 1,  1,  1},
            {22,   22,   30, 20, 1,  1,  1},
            {24,   24,   36, 24, 1,  1,  1},
            {26,   26,   44, 28, 1,  1,  1},
            {32,   32,   62, 36, 1,  2,  2},
            {36,   36,   86, 42, 1,  2,  2},
            {40,   40,  114, 48, 1,  2,  2},
            {44,   44,  144, 56, 1,  2,  2},
            {48,   48,  174, 68, 1,  2,  2},
            {52,   52,  204, 84, 2,  2,  2},
            {64,   64,  280, 112,2,  4,  4},
            {72,   72,  368, 144,4,  4,  4},
            {80,   80,  456, 192,4,  4,  4},
            {88,   88,  576, 224,4,  4,  4},
            {96,   96,  696, 272,4,  4,  4},
            {104, 104,  816, 336,6,  4,  4},
            {120, 120, 1050, 408,6,  6,  6},
            {132, 132, 1304, 496,8,  6,  6},
            {144, 144, 1558, 620,10, 6,  6},

            // Rectangular symbols.
            {8,   18,   5,  7,  1,  1,  1},
            {8,   32,  10, 11,  1,  1,  2},
            {12,  26,  16, 14,  1,  1,  1},
            {12,  36,  22, 18,  1,  1,  2},
            {16,  36,  32, 24,  1,  1,  2},
            {16,  48,  49, 28,  1,  1,  2}
    };



    /**
     * dataMatrix is column major with symbolHeight values per column, so physical module (x, y)
     * sits at x * symbolHeight + y.
     */
    public static String decodeMatrix(boolean[] dataMatrix, int[] imageDimensions){
        int symbolWidth = imageDimensions[0];
        int symbolHeight = imageDimensions[1];
        int regionsAcross = imageDimensions[5];
        // Each region loses one module on every side to its finder or alignment border, hence the
        // minus two; for 32x32 this is 32 / 2 - 2 = 14, giving a 28x28 data grid.
        int regionDataWidth = symbolWidth / regionsAcross - 2;
        int regionsDown = imageDimensions[6];
        int regionDataHeight = symbolHeight / regionsDown - 2;
        int symbolDataWidth = regionsAcross * regionDataWidth;
        int symbolDataHeight = regionsDown * regionDataHeight;

        // strip the finder and alignment patterns around every region
        boolean[] logicalMatrix = new boolean[symbolDataWidth * symbolDataHeight];
        for (int i = 0; i < symbolDataWidth; i++){
            for(int j = 0; j < symbolDataHeight; j++){
                int dataMatrixIndex = i * symbolDataHeight + j;
                // Each region boundary crossed adds two border modules, and the +1 skips the outer
                // border. For 32x32, i = 13 maps to 14, while i = 14 maps to 14 / 14 * 2 + 15 =
                // 17, jumping over physical columns 15 and 16.
                int matrixIndex = (i / regionDataWidth * 2 + (i+1)) * symbolHeight + (j / regionDataHeight * 2 + (j+1));
                logicalMatrix[dataMatrixIndex] = dataMatrix[matrixIndex];
            }
        }

        int numberOfCodewords = imageDimensions[2] + imageDimensions[3];
        int interleavedBlocks = imageDimensions[4];
        // The buffer's fields are reused as a grid: times holds the stripped modules, head the
        // data width and size the data height. values is a same-sized flag array that the walk
        // reads as processed, since both names refer to one array.
        TimestampedRingBuffer adjacentGrid = new TimestampedRingBuffer(0);
        adjacentGrid.times = logicalMatrix;
        adjacentGrid.head = symbolDataWidth;
        adjacentGrid.size = symbolDataHeight;
        adjacentGrid.values = new boolean[logicalMatrix.length];
        boolean[] processed = (boolean[]) adjacentGrid.values;
        int[] codewords = new int[numberOfCodewords];

        int codewordIndex = 0;
        int col = 0;
        // The walk starts at row 4, column 0. On a 10x10 symbol (8x8 data), the first three
        // codewords are anchored at (4,0), (2,2) and (0,4).
        int row = 4;
        while (codewordIndex < numberOfCodewords){
            // The corner shapes are tried only when the walk stands just past or near the grid
            // edge, and which ones apply depends on the data height modulo 4 or 8. Each one
            // consumes one codeword before the regular diagonals continue.
            if (row == symbolDataWidth && col == 0){//corner case 1
                codewords[codewordIndex] = adjacentGrid.packPairs(new int[]{
                        symbolDataWidth -1, 0, symbolDataWidth -1, 1, symbolDataWidth -1, 2, 0, symbolDataHeight -2,
                        0, symbolDataHeight -1, 1, symbolDataHeight -1, 2, symbolDataHeight -1, 3, symbolDataHeight -1});
                codewordIndex++;
            } else if (row == symbolDataWidth - 2 && col == 0 && symbolDataHeight % 4 != 0){//corner case 2
                codewords[codewordIndex] = adjacentGrid.packPairs(new int[]{
                        symbolDataWidth -3, 0, symbolDataWidth -2, 0, symbolDataWidth -1, 0, 0, symbolDataHeight -4,
                        0, symbolDataHeight -3, 0, symbolDataHeight -2, 0, symbolDataHeight -1, 1, symbolDataHeight -1});
                codewordIndex++;
            } else if (row == symbolDataWidth - 2 && col == 0 && symbolDataHeight % 8 == 4){//corner case 3
                codewords[codewordIndex] = adjacentGrid.packPairs(new int[]{
                        symbolDataWidth -3, 0, symbolDataWidth -2, 0, symbolDataWidth -1, 0, 0, symbolDataHeight -2,
                        0, symbolDataHeight -1, 1, symbolDataHeight -1, 2, symbolDataHeight -1, 3, symbolDataHeight -1});
                codewordIndex++;
            } else if (row == symbolDataWidth + 4 && col == 2 && symbolDataHeight % 8 == 0){//corner case 4
                codewords[codewordIndex] = adjacentGrid.packPairs(new int[]{
                        symbolDataWidth -1, 0, symbolDataWidth -1, symbolDataHeight -1, 0, symbolDataHeight -3, 0, symbolDataHeight -2,
                        0, symbolDataHeight -1, 1, symbolDataHeight -3, 1, symbolDataHeight -2, 1, symbolDataHeight -1});
                codewordIndex++;
            }

            do{//module traversals, upward-right
                // A codeword is read only when its anchor module is inside the grid and not
                // flagged in the shared array. packPairs gets eight row, column pairs, with the
                // anchor last.
                if ((row < symbolDataWidth) && (col >= 0) && (codewordIndex < numberOfCodewords) && !processed[row * symbolDataHeight + col]){
                    codewords[codewordIndex] = adjacentGrid.packPairs(new int[]{
                            row -2, col -2, row -2, col -1, row -1, col -2, row -1, col -1,
                            row -1, col, row, col -2, row, col -1, row, col});
                    codewordIndex++;
                }
                row = row - 2;
                col = col + 2;
            }while((row >= 0) && (col < symbolDataHeight));

            // After leaving the top or right edge, the walk moves one row down and three columns
            // right to start the opposite diagonal; in the 8x8 example, (-2, 6) becomes (-1, 7).
            row = row + 1;
            col = col +3;

            do{//module traversals, downward-left
                if ((row >= 0) && (col < symbolDataHeight) && (codewordIndex < numberOfCodewords) && !processed[row * symbolDataHeight + col]){
                    codewords[codewordIndex] = adjacentGrid.packPairs(new int[]{
                            row -2, col -2, row -2, col -1, row -1, col -2, row -1, col -1,
                            row -1, col, row, col -2, row, col -1, row, col});
                    codewordIndex++;
                }
                row = row + 2;
                col = col - 2;
            }while((row < symbolDataWidth) && (col >= 0));

            // Moves to the next upward diagonal start; in the 8x8 example, (7, -1) becomes (10,
            // 0).
            row = row + 3;
            col = col +1;

            // Leaving the grid on both axes ends the walk even if codewords are still missing, and
            // the count check below then turns that into null.
            if ((row >= symbolDataWidth) && (col >= symbolDataHeight)){
                break;
            }
        }

        if (codewordIndex != numberOfCodewords) codewords = null;
        if (codewords != null) {
            // Error codewords divide evenly across blocks, for example 620 / 10 = 62 for 144x144.
            int eccPerBlock = imageDimensions[3] / interleavedBlocks;
            int [] originalData = new int[imageDimensions[2]];
            for (int block = 0; block < interleavedBlocks; ++block) {
                // This is the ceiling of (data codewords - block) / blocks, so earlier blocks take
                // the remainder. With 1558 data codewords in 10 blocks, blocks 0 to 7 hold 156 and
                // blocks 8 and 9 hold 155.
                int dataCodewordCount = (imageDimensions[2] - block + interleavedBlocks - 1) / interleavedBlocks;
                int blockSize = dataCodewordCount + eccPerBlock;
                int[] blockCodewords = new int[blockSize];

                // de-interleave the data codewords of this block
                for (int k = 0; k < dataCodewordCount; k++) {
                    // Data codewords are interleaved round robin, so codeword k of a block sits at
                    // k * blocks + block.
                    blockCodewords[k] = codewords[k * interleavedBlocks + block];
                }

                // the 144x144 symbol shifts its error correction blocks by two
                int ecBlock = symbolWidth == 144 ? (block + 2) % interleavedBlocks : block;
                for (int k = 0; k < eccPerBlock; k++) {
                    // Error codewords follow all data codewords and are interleaved the same way,
                    // offset by the data codeword count.
                    blockCodewords[dataCodewordCount + k] = codewords[k * interleavedBlocks + imageDimensions[2] + ecBlock];
                }

                /* Correct the codeword blocks */
                if (GaloisField.dataMatrixField.correctErrors(blockSize, eccPerBlock, blockCodewords, null, 0) < 0) return null;

                // Writing each block back to its interleaved positions rebuilds the original data
                // order for the bit stream decoder.
                for (int k = 0; k < dataCodewordCount; k++) {
                    originalData[k * interleavedBlocks + block] = blockCodewords[k];
                }
            }
            // A bit stream that makes BitStreamDecoder throw IndexOutOfBoundsException is reported
            // as null, like the other failures.
            try{
                return new BitStreamDecoder(originalData).decode();
            }catch (IndexOutOfBoundsException e){
                return null;
            }
        }
        return null;
    }


}
