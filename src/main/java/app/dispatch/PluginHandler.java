/*
 * Immutable holder of the Delegate through which dispatch code reaches the owning plug-in with an
 * id and a payload.
 */
package app.dispatch;

/** Holds the delegate that DispatchTask kind 0 calls back. */
public final class PluginHandler {
    public final Delegate delegate;

    public PluginHandler(Delegate delegate) {
        this.delegate = delegate;
    }

    /** Handed in by the plug-in that owns the handler. */
    public interface Delegate {
        void fireCallback(int id, Object payload);
    }
}
