/*
 * Single-method callback, so a lambda can supply the per-listener action.
 */
package listeners;

/** An event delivered to each listener of a set; handed in by the caller. */
public interface ListenerEvent {
    void invoke(Object listener);
}
