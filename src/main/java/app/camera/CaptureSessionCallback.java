/*
 * Handles the outcome of configuring a capture session, keyed by the session id the callback was
 * created with. On success for the current session, it stores the session and starts the repeating
 * request from the controller's builder on the camera handler. It then posts a ReadyNotifier to
 * the main thread carrying orientation, flash, zoom and tap-focus support. A failed configuration
 * or a failed request reports camera_failed.
 */
package app.camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;

/** Receives the result of creating / configuring the camera capture session. */
public final class CaptureSessionCallback extends CameraCaptureSession.StateCallback {
    public final CameraController camera;
    /**
     * Copied at creation and compared with the controller's current id.
     */
    public final int sessionId;

    public CaptureSessionCallback(CameraController camera, int sessionId) {
        this.camera = camera;
        this.sessionId = sessionId;
    }

    @Override
    public void onConfigured(CameraCaptureSession session) {
        if (sessionId != camera.sessionId || camera.cameraDevice == null) {
            return; // stale session or camera already closed
        }
        camera.captureSession = session;
        try {
            session.setRepeatingRequest(camera.requestBuilder.build(), null, camera.cameraHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            camera.reportError(sessionId, "camera_failed");
            return;
        }
        Integer orientation = camera.characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        Boolean hasFlash = camera.characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        // Falls back to 90 degrees when the sensor orientation is absent.
        int sensorOrientation = orientation != null ? orientation : 90;
        boolean torch = hasFlash != null && hasFlash;
        Integer maxAf = camera.characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
        // Tap focus needs both at least one AF region and the AUTO AF mode.
        boolean tapFocus = maxAf != null && maxAf > 0 && camera.supportsAfMode(CaptureRequest.CONTROL_AF_MODE_AUTO);
        camera.mainHandler.post(new ReadyNotifier(this, sessionId, camera.outputSize, sensorOrientation, torch,
            camera.maxZoom, tapFocus));
    }

    @Override
    public void onConfigureFailed(CameraCaptureSession session) {
        camera.reportError(sessionId, "camera_failed");
    }
}
