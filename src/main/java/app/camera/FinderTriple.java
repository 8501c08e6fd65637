/*
 * Holds three CandidatePoint references and a priority. compareTo orders instances by ascending
 * priority, so sorting them puts the lowest priority first.
 */
package app.camera;

/**
 * Groups three regions, ordered by priority.
 */
public final class FinderTriple implements Comparable {
    public CandidatePoint left, right, parent;

    public float priority;

    @Override
    public final int compareTo(Object other) {
        // Ascending priority. Float.compare puts NaN last and -0.0 before 0.0.
        return Float.compare(priority, ((FinderTriple) other).priority);
    }
}
