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

    public float valueAt(long now) {
        throw new UnsupportedOperationException("text and list helpers: issue 9");
    }
}
