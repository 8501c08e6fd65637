/*
 * checkState throws a bare IllegalStateException, with no message, whenever it is passed false.
 */
package util;

/** Precondition checks. */
public final class Checks {
    private Checks() {}

    public static void checkState(boolean condition) {
        if (!condition) {
            throw new IllegalStateException();
        }
    }
}
