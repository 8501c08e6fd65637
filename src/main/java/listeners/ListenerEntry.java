/*
 * Per-listener record whose released and pendingFlush fields are volatile, so a write on one
 * thread is seen by later reads on any other.
 */
package listeners;

import java.util.HashSet;

/** A registered listener with its release state, the ids it was notified of and its flush mark. */
public final class ListenerEntry {
    public final Object listener;
    public final HashSet<Integer> flags = new HashSet<>();
    public volatile boolean released;
    public volatile boolean pendingFlush;

    public ListenerEntry(Object listener) {
        this.listener = listener;
    }
}
