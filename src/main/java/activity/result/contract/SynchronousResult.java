/*
 * Wraps a value that is ready at once; LibraryExample hands one to a kind 4 dispatch task.
 */
package activity.result.contract;

/** A result known at once, without launching anything. */
public final class SynchronousResult {
    public final Object value;

    public SynchronousResult(Object value) {
        this.value = value;
    }
}
