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
        CameraController controller = owner;
        int token = generation;
        float normX = focusX;
        float normY = focusY;
        // Drop the tap if the session changed since it was posted or the session has closed.
        if (token != controller.sessionId) return;
        if (controller.captureSession == null) return;
        try {
            MeteringRectangle[] regions = controller.meteringRectangle(normX, normY, 0.12f);
            Integer maxFocus = controller.characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
            Integer maxExposure = controller.characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
            // Exposure regions are set only when the device accepts at least one.
            if (maxExposure != null && maxExposure > 0) {
                controller.requestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, regions);
            }
            Integer auto = 1; // CONTROL_AF_MODE_AUTO
            // Cancel any running focus scan, then start a new one on the tapped region. The
            // trigger is then set back to idle so the repeating request does not restart the scan
            // on every frame.
            if (maxFocus != null && maxFocus > 0 && controller.supportsAfMode(auto)) {
                controller.requestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, regions);
                controller.requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, auto);
                controller.requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, 2 /* CONTROL_AF_TRIGGER_CANCEL */);
                controller.captureSession.capture(controller.requestBuilder.build(), null, controller.cameraHandler);
                controller.requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, 1 /* CONTROL_AF_TRIGGER_START */);
                controller.captureSession.capture(controller.requestBuilder.build(), null, controller.cameraHandler);
                controller.requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, 0 /* CONTROL_AF_TRIGGER_IDLE */);
            }
            controller.captureSession.setRepeatingRequest(controller.requestBuilder.build(), null, controller.cameraHandler);
            // Rescheduling the reset means repeated taps push it back instead of queueing several.
            // Every tap that gets here ends 3 s later in the reset.
            controller.cameraHandler.removeCallbacks(controller.resetTask);
            controller.cameraHandler.postDelayed(controller.resetTask, 3000L);
        } catch (CameraAccessException | IllegalStateException | IllegalArgumentException e) {}
    }
}
