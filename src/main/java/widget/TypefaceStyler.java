/*
 * A thin static wrapper over the platform's Typeface.create(family, weight, italic); the private
 * constructor blocks instantiation.
 */
package widget;

import android.graphics.Typeface;

/** Builds a typeface of a given weight and slant. */
public final class TypefaceStyler {
    private TypefaceStyler() {}

    public static Typeface create(Typeface family, int weight, boolean italic) {
        return Typeface.create(family, weight, italic);
    }
}
