package app.camera;

/** Reads a sampled QR Code module grid into its text. */
public final class CredentialContext {
    private CredentialContext() {}

    public static String decodeBits(boolean[] bits, boolean[] uncertain, int dimension) {
        throw new UnsupportedOperationException("QR Code: issue 3");
    }

    public static int[] getAlignmentPositions(int version) {
        throw new UnsupportedOperationException("QR Code: issue 3");
    }
}
