/*
 * Debounces detections across camera frames. filter is called once per frame and returns the
 * detections worth reporting. It also stores that frame's list in a ring of at most capacity
 * lists. The ring and counter are shared by all calls, and ArrayList is not synchronized, so calls
 * must not overlap.
 */
package app.decode;

import app.camera.Detection;

import java.util.ArrayList;

/** The cross-frame filter between the decoder and the results sent to Dart. */
public final class ImageDecoder {
    /**
     * Must be at least 1, because the slot index is counter % capacity.
     */
    public final int capacity;
    /**
     * The ring is an ArrayList of per-frame detection lists, cast back in filter.
     */
    public final Object items = new ArrayList();
    public int counter;

    public ImageDecoder(int capacity, byte mode) {
        this.capacity = capacity;
    }

    /**
     * Passes locked detections at once and others once the same text and format were among the
     * detections of the earlier frames kept; then keeps this frame's detections, replacing the
     * oldest frame when {@code capacity} frames are held.
     */
    public ArrayList filter(ArrayList detections) {
        ArrayList frames = (ArrayList) items;
        ArrayList passed = new ArrayList();
        for (Object item : detections) {
            Detection detection = (Detection) item;
            boolean seen = detection.locked;
            // Only lists from earlier calls are searched, since this frame is stored after the
            // loop, so a text repeated within one frame does not pass on that alone.
            for (int f = 0; f < frames.size() && !seen; f++) {
                for (Object earlier : (ArrayList) frames.get(f)) {
                    Detection other = (Detection) earlier;
                    // text must not be null for equals.
                    if (other.format == detection.format && other.text.equals(detection.text)) {
                        seen = true;
                        break;
                    }
                }
            }
            if (seen) {
                passed.add(detection);
            }
        }
        // The frames form a ring: counter picks the slot of the oldest once all are filled.
        if (frames.size() < capacity) {
            // The caller's list itself is stored, not a copy, so later changes to it alter what
            // future frames match against.
            frames.add(detections);
        } else {
            // Example with capacity 3: calls 1 to 3 append; call 4 has counter 3 and overwrites
            // slot 0, the oldest; call 5 overwrites slot 1.
            frames.set(counter % capacity, detections);
        }
        counter++;
        return passed;
    }
}
