/*
 * Plain mutable record of a point, with a module size, a count and a visited flag.
 */
package app.camera;

/**
 * Plain mutable holder with no behaviour of its own.
 */
public final class CandidatePoint {
    public float centerX, centerY, moduleSize;
    public int count;
    public boolean visited;
}
