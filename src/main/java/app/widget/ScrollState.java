/*
 * Holds one auto-scroll's times, ramp durations and target velocities as public fields, and turns
 * a time into a ramp value, clamping each fraction with AutoScrollListener.clamp.
 */
package app.widget;

/** Timing and target velocities of an auto-scroll. */
public final class ScrollState {
    public long startTime;
    public long stopTime;
    public long deltaTime;
    public int rampUpDuration;
    public int rampDownDuration;
    public int effectiveRampDown;
    public float stopValue;
    public float targetVelocityX;
    public float targetVelocityY;

    /**
     * Ramp position at a time: 0 before the start, rising to 0.5 over the ramp-up, then after a
     * stop from 1 - stopValue to 1 over the effective ramp-down.
     */
    public float valueAt(long now) {
        if (now < startTime) {
            return 0.0f;
        }
        // A negative stopTime counts as not stopped, so only the ramp-up applies; with
        // rampUpDuration 500, a time 250 after start gives 0.5 × 0.5 = 0.25, and from 500 on the
        // value holds at 0.5.
        if (stopTime < 0 || now < stopTime) {
            return 0.5f * AutoScrollListener.clamp((now - startTime) / (float) rampUpDuration, 0.0f, 1.0f);
        }
        // With stopValue 0.5 and effectiveRampDown 200, a time 100 after stopTime gives 0.5 + 0.5
        // × 0.5 = 0.75.
        return (1.0f - stopValue)
                + stopValue * AutoScrollListener.clamp((now - stopTime) / (float) effectiveRampDown, 0.0f, 1.0f);
    }
}
