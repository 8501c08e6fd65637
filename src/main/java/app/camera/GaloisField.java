package app.camera;

/**
 * GF(256) arithmetic and Reed-Solomon error correction.
 */
public final class GaloisField {
    /**
     * Fields for the primitive polynomials 0x11D (generator base 0) and 0x12D (generator base 1).
     */
    public static final GaloisField qrField = new GaloisField(0x11D, 0), dataMatrixField = new GaloisField(0x12D, 1);
    /**
     * Log and exponent lookup tables over the 255 non-zero field elements.
     */
    public final int[] expTable = new int[512], logTable = new int[256];

    /**
     * Exponent of the first consecutive root of the generator polynomial.
     */
    public final int generatorBase;

    /**
     * expTable[i] = 2^i in the field. logTable[0] is never set; multiply and the zero checks avoid
     * reading it as a logarithm.
     */
    public GaloisField(int primitive, int generatorBase) {
        this.generatorBase = generatorBase;
        int field = 1;
        for (int i = 0; i < 255; i++) {
            expTable[i] = field;
            logTable[field] = i;
            field <<= 1;
            // A carry into bit 8 is cleared by XOR with the primitive, whose bit 8 is set.
            if (field > 255) {
                field ^= primitive;
            }
        }

        // Repeat the table so a sum of two logarithms needs no reduction
        for (int i = 255; i < 512; i++) {
            // Two logarithms sum to at most 508, which stays below 512.
            expTable[i] = expTable[i - 255];
        }
    }

    /**
     * Corrects errors in a codeword block using Reed-Solomon decoding.
     *
     * @param length       the total number of data and ECC symbols in the block
     * @param eccCount     the number of ECC symbols
     * @param buffer       the array to correct
     * @param erasures     positions of known erasures
     * @param erasureCount number of known erasures
     * @return the number of symbols corrected, or -1 if decoding failed
     */
    public final int correctErrors(int length, int eccCount, int[] buffer, int[] erasures, int erasureCount) {
        // More erasures than ECC symbols cannot be resolved.
        if (erasureCount > eccCount) {
            return -1;
        }

        // Compute the syndromes
        int[] syndromes = new int[eccCount];
        // A clean block returns 0 and leaves buffer untouched.
        if (!checkSyndromes(length, eccCount, buffer, syndromes)) {
            return 0;
        }

        int[] coefficients = new int[eccCount + 1];
        coefficients[0] = 1;

        // Incorporate known erasures into the error locator polynomial
        for (int i = 0; i < erasureCount; i++) {
            // buffer[0] carries the highest power, so positions count from the end.
            int location = length - 1 - erasures[i];
            int factor = exp(location);
            // After i erasures the polynomial has degree i, so higher coefficients are still zero.
            for (int j = Math.min(i + 1, eccCount); j > 0; j--) {
                coefficients[j] = coefficients[j] ^ multiply(coefficients[j - 1], factor);
            }
        }

        // Run Berlekamp-Massey to find the rest of the error locator polynomial
        int oldErasureCount = erasureCount, steps = erasureCount;
        int[] old = coefficients.clone(), next = new int[eccCount + 1];
        for (int i = oldErasureCount + 1; i <= eccCount; i++) {
            int discrepancy = 0;
            for (int j = 0; j < i; j++) {
                discrepancy ^= multiply(coefficients[j], syndromes[i - 1 - j]);
            }

            if (discrepancy == 0) {
                // Shifting by one multiplies the old polynomial by x.
                System.arraycopy(old, 0, old, 1, eccCount);
                old[0] = 0;
            } else {
                next[0] = coefficients[0];
                for (int j = 0; j < eccCount; j++) {
                    next[j + 1] = coefficients[j + 1] ^ multiply(discrepancy, old[j]);
                }

                int twoSteps = oldErasureCount + i;
                if (2 * steps <= twoSteps - 1) {
                    steps = twoSteps - steps;
                    // Inverse of discrepancy, computed as 2^(255 - log d).
                    int factor = expTable[255 - logTable[discrepancy]];
                    for (int j = 0; j <= eccCount; j++) {
                        old[j] = multiply(factor, coefficients[j]);
                    }
                } else {
                    System.arraycopy(old, 0, old, 1, eccCount);
                    old[0] = 0;
                }

                System.arraycopy(next, 0, coefficients, 0, coefficients.length);
            }
        }

        int degree = eccCount;
        while (degree > 0 && coefficients[degree] == 0) {
            degree--;
        }
        // Needs 2 * errors + erasures <= eccCount. Example: eccCount 10 with 2 erasures allows
        // degree 6 (4 + 4 + 2 = 10) but rejects degree 7.
        if (degree == 0 || (degree - oldErasureCount) * 2 + oldErasureCount > eccCount) {
            return -1;
        }

        // Compute the evaluator polynomial
        int[] evaluator = new int[eccCount];
        for (int i = 0; i < eccCount; i++) {
            int value = 0;
            for (int j = 0; j <= Math.min(i, degree); j++) {
                value ^= multiply(syndromes[i - j], coefficients[j]);
            }
            evaluator[i] = value;
        }

        // Forney algorithm
        int[] output = buffer.clone();
        int errorsFound = 0;
        for (int i = 0; i < length; i++) {
            int index = (length - 1) - i;
            int errorLocator = 0;
            for (int j = 0; j <= degree; j++) {
                // Evaluates the locator at 2^-index to test whether this position is a root.
                errorLocator ^= multiply(coefficients[j], exp(-index * j));
            }

            if (errorLocator == 0) {
                // Found a root; evaluate the corresponding error value
                int numerator = 0;
                for (int j = 0; j < eccCount; j++) {
                    numerator ^= multiply(evaluator[j], exp(-index * j));
                }

                int denominator = 0;
                // In characteristic 2 the derivative keeps only odd-degree terms.
                for (int j = 1; j <= degree; j += 2) {
                    denominator ^= multiply(coefficients[j], exp(-index * (j - 1)));
                }

                if (denominator == 0) {
                    return -1;
                }

                // Adjusts for generatorBase; with base 1 the factor is 1.
                int error = numerator == 0 ? 0 : multiply(exp((1 - generatorBase) * index), multiply(numerator, expTable[255 - logTable[denominator]]));
                output[i] = output[i] ^ error;
                errorsFound++;
            }
        }

        // The error locator must contain exactly the number of roots we found.
        if (errorsFound != degree || checkSyndromes(length, eccCount, output, syndromes)) {
            return -1;
        }

        // buffer changes only after the corrected block re-checks clean.
        System.arraycopy(output, 0, buffer, 0, length);
        return errorsFound;
    }

    // Multiply two elements in the field
    public final int multiply(int a, int b) {
        if (a == 0 || b == 0) {
            return 0;
        }
        return expTable[logTable[a] + logTable[b]];
    }

    // Raise the generator to a power
    public final int exp(int power) {
        // Java's % keeps the sign of the dividend, so negatives are wrapped. Example: -3 becomes
        // 252.
        int index = power % 255;
        if (index < 0) {
            index += 255;
        }
        return expTable[index];
    }

    // Compute syndromes and return whether any is non-zero. An all-zero syndrome block means the input is already a valid codeword.
    public final boolean checkSyndromes(int length, int eccCount, int[] buffer, int[] syndromes) {
        boolean nonZeroSyndrome = false;
        for (int i = 0; i < eccCount; i++) {
            int root = exp(generatorBase + i);
            int value = 0;
            for (int j = 0; j < length; j++) {
                value = multiply(value, root) ^ buffer[j];
            }

            syndromes[i] = value;
            if (value != 0) {
                nonZeroSyndrome = true;
            }
        }
        return nonZeroSyndrome;
    }
}
