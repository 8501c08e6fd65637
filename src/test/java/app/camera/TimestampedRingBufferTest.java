/*
 * Checks TimestampedRingBuffer as a time-ordered queue: values come out oldest first across
 * wrap-around and growth, pollUntil returns the newest value that is due, and a push at a time no
 * later than the newest replaces the contents.
 */
package app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class TimestampedRingBufferTest {
    @Test
    public void returnsValuesInTimeOrderAcrossWrapAndGrowth() {
        TimestampedRingBuffer b = new TimestampedRingBuffer();
        for (int t = 0; t < 8; t++) b.push(t, t);
        for (int t = 0; t < 5; t++) assertEquals(t, b.poll());
        // After 8 pushes and 5 polls the head is partway into the array, so these 10 pushes wrap
        // and grow the buffer; 3 + 10 = 13 remain.
        for (int t = 8; t < 18; t++) b.push(t, t);
        assertEquals(13, b.count());
        for (int t = 5; t < 18; t++) assertEquals(t, b.poll());
        assertNull(b.poll());
    }

    @Test
    public void pollUntilGivesNewestDueAndStaleTimeEmpties() {
        TimestampedRingBuffer b = new TimestampedRingBuffer();
        b.push(10, "a");
        b.push(20, "b");
        b.push(30, "c");
        assertNull(b.pollUntil(9));
        // Discards "a" and returns "b", the newest value with time at most 25, leaving only "c".
        assertEquals("b", b.pollUntil(25));
        assertEquals(1, b.count());
        // A push at time 30, no later than c's time, empties the buffer first, so "d" is all that
        // remains.
        b.push(30, "d");
        assertEquals(1, b.count());
        assertEquals("d", b.poll());
        assertThrows(IllegalStateException.class, b::removeHead);
    }
}
