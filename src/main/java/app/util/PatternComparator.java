/*
 * Descending comparator over candidate points that treats every hit count above cap as equal to
 * cap.
 */
package app.util;

import app.camera.CandidatePoint;

import java.util.Comparator;

/** Orders finder candidates by hit count, highest first; counts above the cap count as equal. */
public final class PatternComparator implements Comparator<CandidatePoint> {
    public final int cap;

    public PatternComparator(int cap) {
        this.cap = cap;
    }

    @Override
    public int compare(CandidatePoint a, CandidatePoint b) {
        // b comes before a, so higher counts sort first; with cap 3, counts 5 and 9 tie and a
        // count of 2 sorts after both.
        return Integer.compare(Math.min(b.count, cap), Math.min(a.count, cap));
    }
}
