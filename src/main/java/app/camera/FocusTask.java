/*
 * Tap-to-focus for one session generation. It builds metering rectangles around the tapped point
 * with a size argument of 0.12. It applies them to auto-exposure, and also to autofocus when the
 * device supports regions and AUTO mode. In that case it fires a one-shot focus scan as two single
 * captures. It then reinstalls the repeating request and schedules resetTask for 3000 ms later.
 */
package app.camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;

public final class FocusTask implements Runnable {
    public final CameraController owner;
    public final int generation;
    public final float focusX;
    public final float focusY;

    public FocusTask(CameraController target, int gen, float x, float y) {
        owner = target;
        generation = gen;
        focusX = x;
        focusY = y;
    }

    @Override
    public final void run() {
        // Drops the task if a newer session has started or no capture session exists yet.
        if (generation != owner.sessionId) return;
        if (owner.captureSession == null) return;
        try {
            MeteringRectangle[] regions = owner.meteringRectangle(focusX, focusY, 0.12f);
            Integer maxFocus = owner.characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
            Integer maxExposure = owner.characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
            // Regions are set only for routines that report at least one supported region.
            if (maxExposure != null && maxExposure > 0) {
                owner.requestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, regions);
            }
            Integer auto = CaptureRequest.CONTROL_AF_MODE_AUTO;
            if (maxFocus != null && maxFocus > 0 && owner.supportsAfMode(auto)) {
                owner.requestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, regions);
                owner.requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, auto);
                // The cancel capture clears any scan in progress, so the start capture begins a
                // new one. The trigger goes back to IDLE before the repeating request is built, so
                // repeating frames do not fire it again.
                owner.requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
                owner.captureSession.capture(owner.requestBuilder.build(), null, owner.cameraHandler);
                owner.requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
                owner.captureSession.capture(owner.requestBuilder.build(), null, owner.cameraHandler);
                owner.requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            }
            owner.captureSession.setRepeatingRequest(owner.requestBuilder.build(), null, owner.cameraHandler);
            owner.cameraHandler.removeCallbacks(owner.resetTask);
            // Removing the earlier reset first leaves exactly one queued, timed from the latest
            // tap.
            owner.cameraHandler.postDelayed(owner.resetTask, 3000L);
        } catch (CameraAccessException | IllegalStateException | IllegalArgumentException e) {}
    }
}
