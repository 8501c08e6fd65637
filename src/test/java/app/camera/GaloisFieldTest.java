/*
 * Tests GaloisField's Reed-Solomon correction on blocks made by zxing. encode fills the data part
 * with a fixed sequence and lets ReedSolomonEncoder write eccCount check symbols at the end. Each
 * test damages a copy and compares correctErrors' return value, and the block afterwards, with the
 * clean copy.
 */
package app.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonEncoder;

import org.junit.Test;

public class GaloisFieldTest {
    private static int[] encode(GenericGF field, int length, int eccCount) {
        int[] block = new int[length];
        for (int i = 0; i < length - eccCount; i++) {
            // (i * 37 + 11) & 255 stays within 0 to 255; i = 0 gives 11 and i = 7 gives 14.
            block[i] = (i * 37 + 11) & 255;
        }
        new ReedSolomonEncoder(field).encode(block, eccCount);
        return block;
    }

    @Test
    public void correctsErrorsAndErasuresUpToCapacity() {
        int[] clean = encode(GenericGF.QR_CODE_FIELD_256, 26, 10);
        int[] block = clean.clone();
        block[0] ^= 0x55;
        block[7] ^= 1;
        block[25] ^= 0xFF;
        // The erased values 122 and 199 become 0, so both really need repair. Three errors and two
        // erasures cost 2 × 3 + 2 = 8 of the 10 check symbols, and the return of 5 matches the
        // five symbols changed.
        int[] erasures = {3, 12};
        block[3] = 0;
        block[12] = 0;
        assertEquals(5, GaloisField.qrField.correctErrors(26, 10, block, erasures, 2));
        assertArrayEquals(clean, block);

        int[] dm = encode(GenericGF.DATA_MATRIX_FIELD_256, 12, 7);
        int[] damaged = dm.clone();
        damaged[2] ^= 9;
        // An intact block returns 0; it gets a clone so dm stays the reference for the next
        // assertion.
        assertEquals(0, GaloisField.dataMatrixField.correctErrors(12, 7, dm.clone(), null, 0));
        assertEquals(1, GaloisField.dataMatrixField.correctErrors(12, 7, damaged, null, 0));
        assertArrayEquals(dm, damaged);
    }

    @Test
    public void refusesTooManyErrorsAndLeavesTheBlock() {
        int[] block = encode(GenericGF.QR_CODE_FIELD_256, 20, 4);
        block[1] ^= 1;
        block[5] ^= 2;
        block[9] ^= 3;
        int[] before = block.clone();
        // Three errors would need 6 check symbols but only 4 exist, so the result is -1 and the
        // block is left as it was.
        assertEquals(-1, GaloisField.qrField.correctErrors(20, 4, block, null, 0));
        assertArrayEquals(before, block);
        // Five erasures outnumber the four check symbols, so this gives -1 as well.
        assertEquals(-1, GaloisField.qrField.correctErrors(20, 4, block, new int[] {1, 2, 3, 4, 5}, 5));
    }
}
