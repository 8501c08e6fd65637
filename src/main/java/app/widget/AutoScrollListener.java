/*
 * Touch listener that turns a finger held near a list's edges into a scroll request. On each down
 * or move event it converts the touch position into a signed velocity per axis, based on how deep
 * the position sits inside an edge band. It stores that velocity in the shared ScrollState. If the
 * list can move in the y direction, it starts a DispatchRunnable either after the tap timeout or
 * at once. Up and cancel events call updateScroll. The enabled flag gates all handling, and four
 * booleans track the state of the current gesture.
 */
package app.widget;

import app.support.DispatchRunnable;

import app.compat.ViewHelper;

import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;

import java.util.WeakHashMap;

import app.views.ScrollableListView;

public final class AutoScrollListener implements View.OnTouchListener {
    public static final int TAP_TIMEOUT = ViewConfiguration.getTapTimeout();
    public boolean enabled;
    public boolean scrolling;
    public boolean animating;
    public boolean touchDown;
    public boolean scheduled;
    public final AccelerateInterpolator interpolator = new AccelerateInterpolator();
    public final ScrollableListView listView;
    public final ScrollableListView target;
    /**
     * Each per-axis array uses index 0 for x and 1 for y, matching the axis argument of
     * computeScrollVelocity.
     */
    public final float[] edgeRatio = {0.0f, 0.0f};
    public final float[] maxScroll = {Float.MAX_VALUE, Float.MAX_VALUE};
    public final float[] scrollSpeed = {0.0f, 0.0f};
    public final float[] minVelocity = {0.0f, 0.0f};
    public final float[] maxVelocity = {Float.MAX_VALUE, Float.MAX_VALUE};
    public final int edgeType;
    public final ScrollState scrollState;
    public final int delayTimeout;
    public DispatchRunnable scrollRunnable;

    public AutoScrollListener(ScrollableListView listView) {
        ScrollState s = new ScrollState();
        s.startTime = Long.MIN_VALUE;
        s.stopTime = -1L;
        s.deltaTime = 0L;
        scrollState = s;
        this.listView = listView;
        this.target = listView;
        float density = Resources.getSystem().getDisplayMetrics().density;
        // Scaled by density, rounded to an int, then divided by 1000: at density 2.0 the max is
        // 3150/1000 = 3.15 and the min is 630/1000 = 0.63.
        float maxRate = ((int) (1575.0f * density + 0.5f)) / 1000.0f;
        maxVelocity[0] = maxRate;
        maxVelocity[1] = maxRate;
        float minRate = ((int) (density * 315.0f + 0.5f)) / 1000.0f;
        minVelocity[0] = minRate;
        minVelocity[1] = minRate;
        edgeType = 1;
        maxScroll[0] = Float.MAX_VALUE;
        maxScroll[1] = Float.MAX_VALUE;
        // The edge band is 20% of the view size on each axis; maxScroll of Float.MAX_VALUE leaves
        // it uncapped.
        edgeRatio[0] = 0.2f;
        edgeRatio[1] = 0.2f;
        // The base velocity is 0.001 times the list's size on that axis, before clamping.
        scrollSpeed[0] = 0.001f;
        scrollSpeed[1] = 0.001f;
        delayTimeout = TAP_TIMEOUT;
        s.rampUpDuration = 500;
        s.rampDownDuration = 500;
    }

    public static float clamp(float value, float min, float max) {
        if (value > max) return max;
        if (value < min) return min;
        return value;
    }

    /**
     * Near the start edge the result is negative, near the end edge positive. Example: view 1000,
     * band 200, position 50 gives depth 1 - 50/200 = 0.75, so edgeDelta is -0.75. The default
     * AccelerateInterpolator squares it to 0.5625, and the result is negated. With a list size of
     * 1000 the magnitude is 0.5625, which the clamp raises to a min of 0.63, so the method returns
     * -0.63.
     */
    public final float computeScrollVelocity(int axis, float position, float viewSize, float targetSize) {
        float epsilon = edgeRatio[axis];
        float maxVal = maxScroll[axis];
        float clampedEdge = clamp(epsilon * viewSize, 0.0f, maxVal);
        float low = computeEdgeDistance(position, clampedEdge);
        float fromEnd = computeEdgeDistance(viewSize - position, clampedEdge);
        float edgeDelta = fromEnd - low;
        float interpolated;
        if (edgeDelta < 0.0f) {
            float val = -interpolator.getInterpolation(-edgeDelta);
            interpolated = clamp(val, -1.0f, 1.0f);
        } else if (!(edgeDelta > 0.0f)) {
            interpolated = 0.0f;
        } else {
            float val = interpolator.getInterpolation(edgeDelta);
            interpolated = clamp(val, -1.0f, 1.0f);
        }
        if (interpolated == 0.0f) {
            return 0.0f;
        }
        float speed = scrollSpeed[axis];
        float minV = minVelocity[axis];
        float maxV = maxVelocity[axis];
        float targetVelocity = speed * targetSize;
        if (interpolated > 0.0f) {
            return clamp(interpolated * targetVelocity, minV, maxV);
        }
        // Clamping the magnitude means any nonzero pull moves at least minVelocity and never
        // faster than maxVelocity.
        return -clamp((-interpolated) * targetVelocity, minV, maxV);
    }

    /**
     * Returns how deep a position lies in an edge band, from 1 at the edge down to 0 at the band's
     * inner limit: with band 200, position 150 gives 0.25. A position past the edge counts as 1
     * only with type 1 while scrolling is set; type 2 scales only negative positions.
     */
    public final float computeEdgeDistance(float position, float edge) {
        if (edge == 0.0f) return 0.0f;
        int type = edgeType;
        if (type == 2) {
            if (position < 0.0f) {
                return position / -edge;
            }
            return 0.0f;
        }
        if (type != 0 && type != 1) {
            return 0.0f;
        }
        if (position < edge) {
            if (position >= 0.0f) {
                return 1.0f - (position / edge);
            }
            if (scrolling && type == 1) {
                return 1.0f;
            }
            return 0.0f;
        }
        return 0.0f;
    }

    /**
     * If animating is set, only scrolling is cleared. Otherwise the time since startTime is
     * clamped into [0, rampDownDuration], so 800 ms with a 500 ms ramp records 500, and the ramp's
     * current value and the stop time are saved.
     */
    public final void updateScroll() {
        if (animating) {
            scrolling = false;
            return;
        }

        long now = AnimationUtils.currentAnimationTimeMillis();
        int elapsed = (int) (now - scrollState.startTime);
        ScrollState s = scrollState;
        int duration = s.rampDownDuration;
        if (elapsed > duration) {
            elapsed = duration;
        } else if (elapsed < 0) {
            elapsed = 0;
        }
        s.effectiveRampDown = elapsed;
        // stopValue is sampled at the same moment that is stored as stopTime.
        s.stopValue = s.valueAt(now);
        scrollState.stopTime = now;
    }

    public final boolean canScroll() {
        ScrollState ss = scrollState;
        // Sign of the y velocity; for zero, 0/0 is NaN, which casts to 0, so no vertical pull
        // means the list cannot scroll.
        int direction = (int) (ss.targetVelocityY / Math.abs(ss.targetVelocityY));
        Math.abs(ss.targetVelocityX);
        if (direction != 0) {
            int count = target.getCount();
            if (count != 0) {
                int childCount = target.getChildCount();
                int first = target.getFirstVisiblePosition();
                if (direction > 0) {
                    // Downward is possible while items lie past the last visible one, or while the
                    // last child's bottom extends below the list.
                    return (first + childCount < count ||
                            target.getChildAt(childCount - 1).getBottom() > target.getHeight());
                }
                if (direction < 0) {
                    // Upward is possible while the first item is not visible at the top, or while
                    // the first child starts above the list.
                    return (first > 0 || target.getChildAt(0).getTop() < 0);
                }
            }
        }
        return false;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        if (!enabled) return false;
        int action = event.getActionMasked();
        switch (action) {
            // ACTION_DOWN starts a fresh gesture and falls through to the move handling, so the
            // first touch can already start scrolling.
            case 0:
                touchDown = true;
                scheduled = false;
                // fall through
            case 2:
                float evX = event.getX();
                float viewW = view.getWidth();
                float listW = listView.getWidth();
                float scrollX = computeScrollVelocity(0, evX, viewW, listW);

                float evY = event.getY();
                float viewH = view.getHeight();
                float listH = listView.getHeight();
                float scrollY = computeScrollVelocity(1, evY, viewH, listH);

                ScrollState ss = scrollState;
                ss.targetVelocityX = scrollX;
                ss.targetVelocityY = scrollY;

                // Starts only when not already scrolling; the runnable is created once and reused.
                if (!scrolling && canScroll()) {
                    if (scrollRunnable == null) {
                        scrollRunnable = new DispatchRunnable(6, this);
                    }
                    scrolling = true;
                    animating = true;
                    // The first start in a gesture waits for the tap timeout; once scheduled is
                    // set, later starts run the runnable immediately.
                    if (!scheduled && this.delayTimeout > 0) {
                        ScrollableListView ref = listView;
                        DispatchRunnable runnable = scrollRunnable;
                        int timeout = delayTimeout;
                        WeakHashMap viewMap = ViewHelper.viewMap;
                        ref.postOnAnimationDelayed(runnable, timeout);
                    } else {
                        scrollRunnable.run();
                    }
                    scheduled = true;
                }
                // Returning false leaves the event unconsumed, so the view still handles the touch
                // itself.
                return false;
            case 1:
            case 3:
                // Up and cancel record the ramp-down and fall through to return false.
                updateScroll();
            default:
                return false;
        }
    }
}
