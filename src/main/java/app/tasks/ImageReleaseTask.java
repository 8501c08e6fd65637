/*
 * A Runnable whose run branches on kind, so the target must be the type that kind expects.
 */
package app.tasks;

import android.media.ImageReader;

import app.camera.TimestampedRingBuffer;
import widget.TextHelper;

/** Kind 14 closes an image reader; kind 3 re-applies a text helper's typeface on the main thread. */
public final class ImageReleaseTask implements Runnable {
    public final int kind;
    public final Object target;

    public ImageReleaseTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        // Every kind other than 14 takes the typeface branch.
        if (kind == 14) {
            ((ImageReader) target).close();
        } else {
            // Kind 3: the text helper's current typeface goes to its text view again.
            TimestampedRingBuffer buffer = (TimestampedRingBuffer) target;
            // The typeface is read when the task runs, not when it was posted, so the latest one
            // is applied.
            buffer.applyTypeface(((TextHelper) buffer.values).typeface);
        }
    }
}
