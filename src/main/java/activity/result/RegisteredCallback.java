/*
 * Holds the callback kept in keyToCallback; a null callback makes dispatchResult park results
 * instead of delivering them.
 */
package activity.result;

/** A registered activity-result callback. */
public final class RegisteredCallback {
    public final ActivityResultCallback callback;

    public RegisteredCallback(ActivityResultCallback callback) {
        this.callback = callback;
    }
}
