/*
 * Feeds ImageDecoder.filter one frame of detections at a time and checks which ones pass. A locked
 * detection passes at once. An unlocked one passes only when a detection with the same format and
 * text appeared in a frame that is still kept.
 */
package app.camera;

import static org.junit.Assert.assertEquals;

import app.decode.ImageDecoder;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ImageDecoderTest {
    static Detection code(int format, String text, boolean locked) {
        // new String gives each detection its own text object, so a match can only come from equal
        // contents; all eight corner values are zero.
        return new Detection(format, new String(text), new float[8], locked);
    }

    static ArrayList frame(Detection... detections) {
        return new ArrayList<>(Arrays.asList(detections));
    }

    @Test
    public void lockedPassesAtOnceUnlockedNeedsTheSameCodeInAKeptFrame() {
        ImageDecoder filter = new ImageDecoder(2, (byte) 0);
        Detection locked = code(512, "A", true);
        Detection again = code(1, "B", false);
        assertEquals(List.of(locked), filter.filter(frame(locked, code(1, "B", false))));
        // This B has format 2, while frame one's B has format 1, so it matches nothing and nothing
        // passes.
        assertEquals(List.of(), filter.filter(frame(code(2, "B", false))));
        // Frame one's format 1 B is still kept, so this frame's detection passes, and it is this
        // frame's own object that comes back.
        assertEquals(List.of(again), filter.filter(frame(again)));
        filter.filter(frame());
        filter.filter(frame());
        // Only the two empty frames are kept now.
        assertEquals(List.of(), filter.filter(frame(code(1, "B", false))));
        // After six filter calls, the empty frames included, counter reads 6.
        assertEquals(6, filter.counter);
    }
}
