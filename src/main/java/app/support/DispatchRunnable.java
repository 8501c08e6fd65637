/*
 * Runs one animation frame of an auto-scroll. It moves the list by elapsed time, times a speed
 * factor, times the target velocity. It then reposts itself through postOnAnimation, so one
 * instance loops until one of its early returns.
 */
package app.support;

import android.view.animation.AnimationUtils;

import app.widget.AutoScrollListener;
import app.widget.ScrollState;

/** Kind 6: one step of the auto-scroll. */
public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public DispatchRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        AutoScrollListener l = (AutoScrollListener) target;
        // If the flag is already false, returning without reposting ends the loop.
        if (!l.scrolling) {
            return;
        }
        ScrollState s = l.scrollState;
        long now = AnimationUtils.currentAnimationTimeMillis();
        // The first step of a scroll starts the ramp-up.
        if (l.animating) {
            l.animating = false;
            s.startTime = now;
            // -1 marks that no stop has been requested yet, because the end check below counts
            // only positive stop times.
            s.stopTime = -1L;
            // deltaTime starts at now, so the first step's elapsed time is 0 and it scrolls
            // nothing.
            s.deltaTime = now;
            s.stopValue = 0.5f;
        }
        // Done once the ramp-down after a stop has run out, or when the list cannot go further.
        if ((s.stopTime > 0 && now > s.stopTime + s.effectiveRampDown) || !l.canScroll()) {
            l.scrolling = false;
            return;
        }
        // The ramp value v gives the speed factor 4v(1 - v): 0 at rest, 1 at full speed.
        float value = s.valueAt(now);
        float scale = 4.0f * value * (1.0f - value);
        long elapsed = now - s.deltaTime;
        s.deltaTime = now;
        // Example: 16 ms elapsed, v = 0.5 so scale 1, and velocity 0.5 gives 8 pixels. The int
        // cast truncates, and deltaTime has already moved on, so a dropped fraction is never
        // carried forward.
        l.target.scrollListBy((int) (elapsed * scale * s.targetVelocityY));
        l.target.postOnAnimation(this);
    }
}
