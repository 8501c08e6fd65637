/*
 * Receives an activity result; ActivityResultRegistry calls it with an ActivityResult.
 */
package activity.result;

/** An activity-result callback; handed in by the caller. */
public interface ActivityResultCallback<O> {
    void onActivityResult(O result);
}
