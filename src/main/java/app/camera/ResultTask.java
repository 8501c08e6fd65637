/*
 * Converts one batch of detections into maps of text, format name and corners, then sends them to
 * Flutter through the view's channel as a "scan" call. run drops the whole batch if the session id
 * has changed, the controller is closing or the view is disposed. Each detection's four corners
 * are rotated from sensor to display orientation, then mapped into fractions of the preview
 * surface. Detections are kept sorted by squared distance of their centre from the preview centre.
 */
package app.camera;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reports detections to Flutter while they still belong to the current session,
 * ordered by distance from the preview centre.
 */
public final class ResultTask implements Runnable {
    public final CameraController controller;
    public final int requestId;
    public final ArrayList detections;
    public final int width, height;

    public ResultTask(CameraController controller, int requestId, ArrayList detections, int width, int height) {
        this.controller = controller;
        this.requestId = requestId;
        this.detections = detections;
        this.width = width;
        this.height = height;
    }

    @Override
    public final void run() {
        if (requestId != controller.sessionId || controller.closing || controller.view.disposed) {
            return;
        }

        ArrayList results = new ArrayList();
        ArrayList scores = new ArrayList();
        int detectionCount = detections.size();
        for (int index = 0; index < detectionCount; index++) {
            Detection detection = (Detection) detections.get(index);
            ArrayList corners = new ArrayList(8);
            float centerX = 0.0F, centerY = 0.0F;
            // Corners are four x,y pairs stored flat in eight floats.
            for (int i = 0; i < 8; i += 2) {
                float x = detection.corners[i], y = detection.corners[i + 1];
                float displayWidth = width, displayHeight = height;
                // Rotations of 90 and 270 swap the display dimensions. For example, a 640x480
                // frame at 90 gives a 480-wide display, and corner (100, 50) maps to (430, 100).
                switch (controller.view.sensorRotation) {
                    case 90:
                        displayWidth = height;
                        displayHeight = width;
                        x = displayWidth - detection.corners[i + 1];
                        y = detection.corners[i];
                        break;
                    case 180:
                        x = displayWidth - x;
                        y = displayHeight - y;
                        break;
                    case 270:
                        displayWidth = height;
                        displayHeight = width;
                        x = detection.corners[i + 1];
                        y = displayHeight - detection.corners[i];
                        break;
                }
                // Clamping to 1 avoids dividing by zero before the surface size is known.
                float previewWidth = Math.max(1, controller.view.surfaceWidth);
                float previewHeight = Math.max(1, controller.view.surfaceHeight);
                // Taking the larger ratio fills the preview and crops the overflow. For a
                // 1080x1920 preview and a 480x640 display, scale is 3.0, so some x values fall
                // outside 0 to 1.
                float scale = Math.max(previewWidth / displayWidth, previewHeight / displayHeight);
                float[] cornerNormalized = {(previewWidth / 2.0F + (x - displayWidth / 2.0F) * scale) / previewWidth,
                        (previewHeight / 2.0F + (y - displayHeight / 2.0F) * scale) / previewHeight};
                corners.add((double) cornerNormalized[0]);
                corners.add((double) cornerNormalized[1]);
                centerX += cornerNormalized[0] / 4.0F;
                centerY += cornerNormalized[1] / 4.0F;
            }
            // A centre outside the unit square lies off the visible preview, so that detection is
            // skipped.
            if (centerX < 0.0F || centerY < 0.0F || centerX > 1.0F || centerY > 1.0F) {
                continue;
            }

            HashMap result = new HashMap();
            result.put("text", detection.text);
            result.put("format", Detection.formatName(detection.format));
            result.put("corners", corners);
            float deltaX = centerX - 0.5F;
            float deltaY = centerY - 0.5F;
            float distanceSquared = deltaX * deltaX + deltaY * deltaY;
            int insertIndex = 0;
            // scores runs parallel to results. Using <= places a tie after the entries already
            // stored, so equal distances keep their input order.
            while (insertIndex < results.size() && ((Float) scores.get(insertIndex)).floatValue() <= distanceSquared) {
                insertIndex++;
            }
            results.add(insertIndex, result);
            scores.add(insertIndex, Float.valueOf(distanceSquared));
        }
        if (!results.isEmpty()) {
            controller.view.channel.invokeMethod("scan", results);
        }
    }
}
