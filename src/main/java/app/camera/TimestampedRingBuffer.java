/*
 * Keeps timestamped values in a circular queue that doubles when full, with push, poll, pollUntil
 * and count synchronized on the instance. times and values are declared as Object and cast at each
 * use. The queue methods read them as parallel long[] and Object[] arrays, with head indexing the
 * oldest entry and size counting entries; packPairs reads them as boolean[] grids and
 * applyTypeface as a WeakReference to a TextView and a TextHelper, with head and size standing for
 * other numbers.
 */
package app.camera;

import app.compat.ViewHelper;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.WeakHashMap;

import app.tasks.ImageReleaseTask;
import widget.TextHelper;
import widget.TypefaceStyler;
import widget.TypefaceUpdateTask;

public final class TimestampedRingBuffer {
    public int head;
    public int size;
    public Object times;
    public Object values;

    public TimestampedRingBuffer() {
        this.times = new long[10];
        this.values = new Object[10];
    }

    /**
     * Appends at the tail; a time no later than the newest entry empties the buffer first, so
     * times 5 and 7 followed by push(7) leave only 7.
     */
    public void push(long time, Object value) {
        synchronized (this) {
            if (this.size > 0) {
                int last = (this.head + this.size - 1) % ((Object[]) this.values).length;
                // A timestamp that does not advance clears the buffer.
                if (((long[]) this.times)[last] >= time) {
                    synchronized (this) {
                        this.head = 0;
                        this.size = 0;
                        Arrays.fill((Object[]) this.values, (Object) null);
                    }
                }
            }
            // grow must run before the index is computed so that the tail slot exists and head has
            // been reset to 0 when the array was unrolled.
            grow();
            int index = (this.head + this.size) % ((Object[]) this.values).length;
            ((long[]) this.times)[index] = time;
            ((Object[]) this.values)[index] = value;
            this.size++;
        }
    }

    /**
     * Reads 16 ints as eight (row, col) pairs and returns an 8-bit value, first pair in the
     * highest bit, with size as width and head as height; negative coordinates wrap and shift the
     * other coordinate by 4 − ((dimension + 4) % 8), and each cell read is marked true in values.
     */
    public int packPairs(int... pairs) {
        int ret = 0;
        for (int i = 0; i < 16; i += 2) {
            ret <<= 1;
            int row = pairs[i];
            int col = pairs[i + 1];
            int w = this.size;
            int h = this.head;
            if (row < 0) {
                row += h;
                col += 4 - ((h + 4) % 8);
            }
            if (col < 0) {
                col += w;
                row += 4 - ((w + 4) % 8);
            }
            if (row >= h) {
                row -= h;
            }
            ((boolean[]) this.values)[row * w + col] = true;
            int val = ((boolean[]) this.times)[row * w + col] ? 1 : 0;
            ret |= val;
        }
        return ret;
    }

    /**
     * The task is posted to the main looper, so it runs later on the main thread rather than
     * inside this call.
     */
    public final void scheduleRefresh() {
        new Handler(Looper.getMainLooper()).post(new ImageReleaseTask(3, this));
    }

    /**
     * Doubles a full array and unrolls it so the oldest entry lands at 0: with length 10 and head
     * 6, old slots 6..9 move to 0..3 and 0..5 to 4..9.
     */
    public final void grow() {
        int old = ((Object[]) this.values).length;
        if (this.size < old) {
            return;
        }
        int n = old * 2;
        long[] times = new long[n];
        Object[] values = new Object[n];
        int len = old - this.head;
        System.arraycopy((long[]) this.times, this.head, times, 0, len);
        System.arraycopy((Object[]) this.values, this.head, values, 0, len);
        int i = this.head;
        if (i > 0) {
            System.arraycopy((long[]) this.times, 0, times, len, i);
            System.arraycopy((Object[]) this.values, 0, values, len, this.head);
        }
        this.times = times;
        this.values = values;
        this.head = 0;
    }

    /**
     * On API 28 and up, with head not −1, the typeface is restyled from head and bit 1 of size; it
     * reaches the view only while fontPending, posted when attached and set directly otherwise.
     */
    public final void applyTypeface(Typeface typeface) {
        int size = Build.VERSION.SDK_INT;
        Typeface typeface2 = typeface;
        if (size >= 28) {
            int i = this.head;
            if (i != -1) {
                int size2 = this.size;
                typeface2 = TypefaceStyler.create(typeface, i, (size2 & 2) != 0);
            }
        }
        TextHelper helper = (TextHelper) this.values;
        WeakReference weakReference = (WeakReference) this.times;
        if (helper.fontPending) {
            helper.typeface = typeface2;
            TextView textView = (TextView) weakReference.get();
            if (textView != null) {
                WeakHashMap weakHashMap = ViewHelper.viewMap;
                if (textView.isAttachedToWindow()) {
                    textView.post(new TypefaceUpdateTask(textView, typeface2, helper.style));
                } else {
                    textView.setTypeface(typeface2, helper.style);
                }
            }
        }
    }

    public Object poll() {
        synchronized (this) {
            if (this.size == 0) {
                return null;
            }
            return removeHead();
        }
    }

    /**
     * Removes every entry whose time is at or before now and returns the newest one removed, or
     * null; comparing the difference with zero keeps the order right across long wraparound.
     */
    public Object pollUntil(long now) {
        synchronized (this) {
            Object object = null;
            while (true) {
                if (this.size <= 0) {
                    break;
                }
                if (now - ((long[]) this.times)[this.head] < 0) {
                    break;
                }
                object = removeHead();
            }
            return object;
        }
    }

    public final Object removeHead() {
        util.Checks.checkState(this.size > 0);
        // Clears the slot after reading so the array no longer references the returned value.
        Object object = ((Object[]) this.values)[this.head];
        ((Object[]) this.values)[this.head] = null;
        this.head = (this.head + 1) % ((Object[]) this.values).length;
        this.size--;
        return object;
    }

    public synchronized int count() {
        return this.size;
    }

    public TimestampedRingBuffer(int i) {}
}
