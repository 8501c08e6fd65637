/*
 * Holds fields only, with no logic; whoever has it reads and writes them directly.
 */
package widget;

import android.graphics.Typeface;

/** A text view's font state: whether a font is awaited, the typeface and the style. */
public final class TextHelper {
    public boolean fontPending;
    public Typeface typeface;
    public int style;
}
