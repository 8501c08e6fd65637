package A0;

/** Turns Data Matrix data codewords into text. */
public final class BitStreamDecoder {
    public final int[] codewords;

    public BitStreamDecoder(int[] codewords) {
        this.codewords = codewords;
    }

    public String decode() {
        throw new UnsupportedOperationException("Data Matrix: issue 4");
    }
}
