/*
 * Keys are held weakly, so an entry disappears once its key view is collected.
 */
package app.compat;

import java.util.WeakHashMap;

/** Per-view state kept outside the views. */
public final class ViewHelper {
    public static final WeakHashMap viewMap = new WeakHashMap();

    private ViewHelper() {}
}
