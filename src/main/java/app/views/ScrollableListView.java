/*
 * A plain ListView subclass that adds only the one-argument Context constructor.
 */
package app.views;

import android.content.Context;
import android.widget.ListView;

/** The list that AutoScrollListener scrolls. */
public class ScrollableListView extends ListView {
    public ScrollableListView(Context context) {
        super(context);
    }
}
