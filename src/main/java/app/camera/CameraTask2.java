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
    /**
     * Zero selects the restore branch and any other value the release branch; the value is fixed
     * per instance.
     */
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
                CameraController outer = owner;
                // Release sets both fields to null, so a restore that runs after a release does
                // nothing.
                if (outer.captureSession != null && outer.requestBuilder != null) {
                    try {
                        // Continuous-picture focus is set only where the device lists it. Metering
                        // regions are reapplied before the repeating request is rebuilt, so the
                        // new request carries them. Errors are ignored because the session may
                        // close at any time.
                        if (outer.supportsAfMode(4)) {
                            outer.requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, 4);
                        }
                        outer.applyMeteringRegions();
                        outer.captureSession.setRepeatingRequest(outer.requestBuilder.build(), null, outer.cameraHandler);
                        return;
                    } catch (CameraAccessException | IllegalStateException | IllegalArgumentException e) {}
                    return;
                }
                return;
            }
            default: {
                CameraController outer2 = owner;
                // The pending reset is removed first so it cannot run against a session that is
                // being torn down.
                outer2.cameraHandler.removeCallbacks(outer2.resetTask);
                // Errors from closing are ignored. The field is still cleared, so a second release
                // finds nothing to close.
                try {
                    CameraCaptureSession session = outer2.captureSession;
                    if (session != null) {
                        session.close();
                    }
                } catch (Exception e2) {}
                outer2.captureSession = null;
                CameraDevice camera = outer2.cameraDevice;
                if (camera != null) {
                    camera.close();
                }
                outer2.cameraDevice = null;
                ImageReader reader = outer2.imageReader;
                if (reader != null) {
                    // The listener is removed first so no new frame callbacks arrive. Freeing the
                    // reader is posted to the decode handler, so it runs after work already queued
                    // there.
                    reader.setOnImageAvailableListener(null, null);
                    outer2.decodeHandler.post(new ImageReleaseTask(14, reader));
                }
                outer2.imageReader = null;
                Surface surface = outer2.previewSurface;
                if (surface != null) {
                    surface.release();
                }
                outer2.previewSurface = null;
                outer2.requestBuilder = null;
                return;
            }
        }
    }
}
