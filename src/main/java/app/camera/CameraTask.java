/*
 * Each task holds a controller, a request id and an action code. run first compares the id with
 * controller.sessionId, so a task whose id no longer matches does nothing.
 */
package app.camera;

import android.hardware.camera2.CameraAccessException;

/**
 * Runs one camera action while its session is current: action 0 steps the zoom up,
 * any other action calls startCamera on the view.
 */
public final class CameraTask implements Runnable {
    public final int action;
    public final CameraController controller;
    public final int requestId;

    public CameraTask(CameraController controller, int requestId, int action) {
        this.action = action;
        this.controller = controller;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                if (requestId == controller.sessionId && controller.captureSession != null && controller.requestBuilder != null && !controller.busy && !(controller.zoom >= 2.5F)) {
                    try {
                        // Zoom grows by 35 percent per step and is capped at 2.5. For example,
                        // from 2.0 the product 2.7 becomes 2.5, and after that the check above
                        // skips any further steps.
                        controller.setZoom(Math.min(2.5F, controller.zoom * 1.35F));
                        // Failures while rebuilding the repeating request are swallowed, so the
                        // task simply ends.
                        controller.captureSession.setRepeatingRequest(controller.requestBuilder.build(), null, controller.cameraHandler);
                    } catch (CameraAccessException | IllegalArgumentException | IllegalStateException ignored) {
                    }
                }
                break;
            default:
                if (requestId == controller.sessionId) {
                    controller.view.startCamera();
                }
        }
    }
}
