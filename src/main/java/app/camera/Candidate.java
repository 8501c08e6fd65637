/*
 * Plain mutable record of one oriented region: its centre, its direction as cosine and sine, its
 * four extents and a score.
 */
package app.camera;

/**
 * An oriented bar region found by RegionDetector: its centre, its direction and its extent along
 * (left, right) and across (top, bottom) that direction, relative to the centre.
 */
public final class Candidate {
    public float centerX, centerY, cosTheta, sinTheta, left, right, top, bottom, score;
}
