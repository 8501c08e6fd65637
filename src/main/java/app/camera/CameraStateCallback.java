/*
 * Handles the lifecycle callbacks of one camera open attempt, tagged with the generation number it
 * was created with. On disconnect or error it closes the device and clears the controller's device
 * field only when it still holds that same device. It then reports an error string together with
 * the generation. On open it first compares the generation with the controller's current sessionId
 * and closes devices opened for an older request. Otherwise it builds a preview request that
 * targets both the preview surface and the image reader surface, picks an auto-exposure fps range
 * and applies metering regions. It then creates a capture session whose callback carries the same
 * generation.
 */
package app.camera;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.util.Range;

import java.util.Arrays;

public final class CameraStateCallback extends CameraDevice.StateCallback {
    public final CameraController owner;
    /**
     * Snapshot of the controller's sessionId when this callback was made; onOpened compares it
     * with the live sessionId, and both error paths pass it to reportError.
     */
    public final int generation;

    public CameraStateCallback(CameraController controller, int gen) {
        super();
        owner = controller;
        generation = gen;
    }

    @Override
    public final void onDisconnected(CameraDevice device) {
        device.close();
        CameraController controller = owner;
        // Identity check, so a callback for an older device does not clear a newer device already
        // stored on the controller.
        if (controller.cameraDevice == device) {
            controller.cameraDevice = null;
        }
        controller.reportError(generation, "camera_in_use");
    }

    @Override
    public final void onError(CameraDevice device, int error) {
        device.close();
        CameraController controller = owner;
        if (controller.cameraDevice == device) {
            controller.cameraDevice = null;
        }
        // ERROR_CAMERA_IN_USE and ERROR_MAX_CAMERAS_IN_USE map to camera_in_use; every other code
        // maps to camera_failed.
        String cause = error != ERROR_CAMERA_IN_USE && error != ERROR_MAX_CAMERAS_IN_USE ? "camera_failed" : "camera_in_use";
        controller.reportError(generation, cause);
    }

    @Override
    public final void onOpened(CameraDevice opened) {
        // A newer open request has started since this callback was created, so this device is
        // closed instead of being installed.
        if (generation != owner.sessionId) {
            opened.close();
            return;
        }
        CameraController controller = owner;
        controller.cameraDevice = opened;
        int token = generation;
        try {
            // Any exception while building the request or creating the session is caught below and
            // reported as camera_failed; a null imageReader, for example, would throw here.
            controller.requestBuilder = controller.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            controller.requestBuilder.addTarget(controller.previewSurface);
            controller.requestBuilder.addTarget(controller.imageReader.getSurface());
            controller.requestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            controller.requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            if (controller.supportsAfMode(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)) {
                controller.requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            }
            Range<Integer>[] fpsRanges = controller.characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            Range<Integer> bestRange = null;
            if (fpsRanges != null) {
                // Prefer an upper bound near 30 fps, then a lower bound near 15 fps
                int bestScore = Integer.MIN_VALUE;
                for (Range<Integer> candidate : fpsRanges) {
                    // The upper bound's distance from 30 is weighted 20 times the lower bound's
                    // distance from 15: [15,30] scores 0, [7,30] scores -8, [30,30] scores -15 and
                    // [15,24] scores -120. Only a strictly greater score replaces the best, so
                    // ties keep the first range seen.
                    int score = (Math.abs(((Integer) candidate.getUpper()) - 30) * -20)
                            - Math.abs(((Integer) candidate.getLower()) - 15);
                    if (score > bestScore) {
                        bestScore = score;
                        bestRange = candidate;
                    }
                }
            }
            // With no ranges reported, the template's own fps setting is left unchanged.
            if (bestRange != null) {
                controller.requestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, bestRange);
            }
            controller.applyMeteringRegions();
            // The session callback receives the same token, so its work can also be tied to this
            // generation.
            controller.cameraDevice.createCaptureSession(
                    Arrays.asList(controller.previewSurface, controller.imageReader.getSurface()),
                    new CaptureSessionCallback(controller, token),
                    controller.cameraHandler
            );
        } catch (Exception e) {
            controller.reportError(token, "camera_failed");
        }
    }
}
