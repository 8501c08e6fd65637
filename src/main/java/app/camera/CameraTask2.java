/*
 * Performs one of two jobs against a CameraController, chosen by the mode number. Mode 0 rebuilds
 * the repeating preview request with continuous-picture autofocus, when the device supports it,
 * and fresh metering regions. It does nothing unless both a session and a request builder exist.
 * Every other mode cancels a pending resetTask and then closes the session and the device. It then
 * hands the image reader off for release, releases the preview surface and nulls each of these
 * fields, including the request builder.
 */
package app.camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.view.Surface;

import app.tasks.ImageReleaseTask;

// Mode 0 restores continuous autofocus; any other mode releases the camera.
public final class CameraTask2 implements Runnable {
    public final int mode;
    public final CameraController owner;

    public CameraTask2(CameraController owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                // Both fields are null after a teardown, so mode 0 becomes a no-op once the camera
                // has been released.
                if (owner.captureSession != null && owner.requestBuilder != null) {
                    try {
                        if (owner.supportsAfMode(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)) {
                            owner.requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        }
                        owner.applyMeteringRegions();
                        // Access, state and argument errors are swallowed; the builder keeps the
                        // changes made above for the next repeating request.
                        owner.captureSession.setRepeatingRequest(owner.requestBuilder.build(), null, owner.cameraHandler);
                    } catch (CameraAccessException | IllegalStateException | IllegalArgumentException ignored) {
                    }
                }
                break;
            }
            default: {
                // Removes a queued resetTask so that it does not run after teardown.
                owner.cameraHandler.removeCallbacks(owner.resetTask);
                try {
                    CameraCaptureSession session = owner.captureSession;
                    if (session != null) {
                        session.close();
                    }
                } catch (Exception ignored) {
                }
                // Cleared even when close threw, so later tasks see no session.
                owner.captureSession = null;
                CameraDevice camera = owner.cameraDevice;
                if (camera != null) {
                    camera.close();
                }
                owner.cameraDevice = null;
                ImageReader reader = owner.imageReader;
                if (reader != null) {
                    // The listener is detached before the hand-off, so no further frames reach it.
                    // The reader is released by a task posted to the decode handler, which runs
                    // after work already queued there.
                    reader.setOnImageAvailableListener(null, null);
                    owner.decodeHandler.post(new ImageReleaseTask(14, reader));
                }
                owner.imageReader = null;
                Surface surface = owner.previewSurface;
                if (surface != null) {
                    // The surface is released last, after the session and device that used it have
                    // been closed.
                    surface.release();
                }
                owner.previewSurface = null;
                owner.requestBuilder = null;
            }
        }
    }
}
