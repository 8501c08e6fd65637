/*
 * Robolectric tests of three widget helpers, each driven the way the framework would drive it and
 * checked through the view it changes. ContentReceiver pastes a ContentPayload of clip data into
 * an EditText. AutoScrollListener scrolls a list while real MotionEvents hold a touch near its top
 * or bottom, with the main looper advanced in 16 ms frames. A TimestampedRingBuffer, its fields
 * set by hand, applies a typeface to a TextView, partly through work posted to the main looper.
 */
package app.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.camera.TimestampedRingBuffer;
import app.compat.ContentPayload;
import app.compat.ContentPayloadData;
import app.views.ScrollableListView;

import java.lang.ref.WeakReference;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import widget.TextHelper;

@RunWith(RobolectricTestRunner.class)
public class WidgetHelpersTest {
    /**
     * Fills the field with "say hello there" and selects "hello", pastes a two-item clip whose
     * first item is a bold "A", and returns how many StyleSpans the text ends with.
     */
    private static int paste(int source, int flags, String expected) {
        EditText edit = new EditText(RuntimeEnvironment.getApplication());
        edit.setText("say hello there");
        // The selection is given backwards, end 4 before start 9, and still covers "hello",
        // characters 4 to 8.
        edit.setSelection(9, 4);
        SpannableString first = new SpannableString("A");
        first.setSpan(new StyleSpan(Typeface.BOLD), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ClipData clip = new ClipData("c", new String[] {"text/plain"}, new ClipData.Item(first));
        clip.addItem(new ClipData.Item("B"));
        ContentPayload payload = new ContentPayload(new ContentPayloadData(clip, source, flags));
        ContentPayload left = ContentReceiver.receiveContent(edit, payload);
        // Source 2 is declined: the whole payload comes back and the text is left as it was. Other
        // sources are consumed in full and return null.
        assertSame(source == 2 ? payload : null, left);
        assertEquals(expected, edit.getText().toString());
        return edit.getText().getSpans(0, edit.length(), StyleSpan.class).length;
    }

    @Test
    public void pasteReplacesSelectionAndPutsLaterItemsOnNewLines() {
        // The bold first item keeps its span unless flag 1 asks for plain text.
        assertEquals(1, paste(0, 0, "say A\nB there"));
        assertEquals(0, paste(1, 1, "say A\nB there"));
        paste(2, 0, "say hello there");
    }

    /**
     * Advances the main looper in 16 ms steps until ms is covered, one frame per step while the
     * choreographer is paused; frames(50) runs four steps, at 0, 16, 32 and 48.
     */
    private static void frames(int ms) {
        for (int i = 0; i < ms; i += 16) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /**
     * Builds a 200-item list 1000 px tall and holds a touch at height y for one second of frames.
     * It returns how far the first visible item moved, positive meaning down the list.
     */
    private static int scrollWithTouchAt(float y) {
        // Frames then come only as the clock advances, so the hold time is what the test gives.
        ShadowChoreographer.setPaused(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScrollableListView list = new ScrollableListView(activity);
        String[] items = new String[200];
        for (int i = 0; i < items.length; i++) items[i] = "item " + i;
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, items));
        activity.setContentView(list, new FrameLayout.LayoutParams(300, 1000));
        frames(50);
        // A touch near the top needs items above it, so the list first jumps to item 100.
        if (y < 500) list.setSelection(100);
        frames(50);
        int before = list.getFirstVisiblePosition();
        AutoScrollListener listener = new AutoScrollListener(list);
        // The listener is off until enabled is set, so the test turns it on before the touch.
        listener.enabled = true;
        long t = SystemClock.uptimeMillis();
        list.setOnTouchListener(listener);
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, y, 0));
        frames(1000);
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 150, y, 0));
        // One more second after the touch lifts lets any scrolling end, which the check on
        // scrolling confirms.
        frames(1000);
        assertTrue(!listener.scrolling);
        return list.getFirstVisiblePosition() - before;
    }

    @Test
    public void touchHeldNearAnEdgeScrollsTheList() {
        // 980 is 20 px from the bottom edge and 20 is 20 px from the top; 500, the middle, must
        // not move the list at all.
        assertTrue(scrollWithTouchAt(980) > 5);
        assertTrue(scrollWithTouchAt(20) < -5);
        assertEquals(0, scrollWithTouchAt(500));
    }

    @Test
    public void retrievedTypefaceReachesTheTextViewAndRefreshAppliesItAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Runs twice: first with the view detached, then with it set as the activity's content.
        for (boolean attach : new boolean[] {false, true}) {
            TextView view = new TextView(activity);
            if (attach) activity.setContentView(view);
            // The buffer's fields are set by hand: times holds a weak reference to the view,
            // values holds the helper, and head and size are given 700 and 2 before applyTypeface
            // runs.
            TimestampedRingBuffer b = new TimestampedRingBuffer(0);
            TextHelper helper = new TextHelper();
            helper.fontPending = true;
            b.times = new WeakReference<>(view);
            b.values = helper;
            b.head = 700;
            b.size = 2;
            b.applyTypeface(Typeface.SERIF);
            // What ends up in helper.typeface is a different Typeface object from SERIF.
            assertNotSame(Typeface.SERIF, helper.typeface);
            // A detached view gets the typeface at once, while an attached one gets it only when
            // the main looper runs the posted work.
            assertEquals(!attach, view.getTypeface() == helper.typeface);
            shadowOf(Looper.getMainLooper()).idle();
            assertSame(helper.typeface, view.getTypeface());
            view.setTypeface(Typeface.MONOSPACE);
            // The refresh is posted, even for a detached view, so the view keeps MONOSPACE until
            // the looper runs.
            b.scheduleRefresh();
            assertNotSame(helper.typeface, view.getTypeface());
            shadowOf(Looper.getMainLooper()).idle();
            assertSame(helper.typeface, view.getTypeface());
        }
    }
}
