package app.camera;

/**
 * Groups three regions, ordered by priority.
 */
public final class HeapNode implements Comparable {
    public Region left, right, parent;

    public float priority;

    @Override
    public final int compareTo(Object other) {
        // Ascending priority. Float.compare puts NaN last and -0.0 before 0.0.
        return Float.compare(priority, ((HeapNode) other).priority);
    }
}
