/*
 * Handles each frame from the camera's ImageReader. It copies the luminance plane of the view's
 * scan rectangle into the controller and runs line detection on it, filtered through the
 * controller's buffer pool. It keeps a smoothed decode time and switches to smaller frames when
 * large frames decode slowly. It shifts detected corners back to full-frame coordinates and posts
 * any results to the main thread as a ResultTask. Empty results drive a miss counter that posts a
 * CameraTask to the camera handler after enough misses.
 */
package app.camera;

import app.decode.ImageDecoder;

import android.content.Context;
import android.graphics.Rect;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;

public final class ImageScanListener implements ImageReader.OnImageAvailableListener {
    public final CameraController owner;
    public final int generation;

    public ImageScanListener(CameraController controller, int gen) {
        owner = controller;
        generation = gen;
    }

    @Override
    public final void onImageAvailable(ImageReader reader) {
        CameraController controller = owner;
        int token = generation;
        Image frame;
        try {
            // acquireLatestImage drops older queued frames; a null image or an
            // IllegalStateException ends the call with nothing processed.
            frame = reader.acquireLatestImage();
            if (frame == null) {
                return;
            }
        } catch (IllegalStateException e3) {
            return;
        }
        int frameWidth = frame.getWidth();
        int frameHeight = frame.getHeight();
        Rect region;
        try {
            // Frames for a superseded session, or that arrive while closing, are released
            // unprocessed.
            if (token != controller.sessionId || controller.closing) {
                frame.close();
                return;
            }
            region = controller.view.computeScanRect(frameWidth, frameHeight);
            if (region == null) {
                // When the view gives no scan rectangle, the whole frame is used.
                region = new Rect(0, 0, frameWidth, frameHeight);
            }
            controller.copyPlane(frame.getPlanes()[0], region);
        } catch (IllegalStateException e2) {
            frame.close();
            return;
        } catch (Throwable th) {
            frame.close();
            throw th;
        }
        // The image is closed once its plane is copied; detection works on the controller's
        // luminance copy.
        frame.close();
        // The first frame after scanning was set clears the pool and resets the timing statistics.
        if (controller.scanning) {
            controller.scanning = false;
            ImageDecoder pool = controller.bufferPool;
            ((ArrayList) pool.items).clear();
            pool.counter = 0;
            controller.timedFrames = 0;
            controller.decodeMillis = 0.0f;
        }
        long started = System.nanoTime();
        ArrayList decoded;
        try {
            // frameCount is post-incremented, so each detection call gets the next index. A
            // RuntimeException skips this frame without touching the timing or miss counters.
            decoded = controller.bufferPool.filter(controller.decoder.detectLines(controller.luminance, region.width(), region.height(), controller.formatMask, controller.frameCount++));
        } catch (RuntimeException e) {
            return;
        }
        float elapsed = (System.nanoTime() - started) / 1000000.0f;
        int frameArea = frameWidth * frameHeight;
        controller.timedFrames++;
        // The first four timed frames are left out of the average.
        if (controller.timedFrames > 4) {
            float blended = controller.decodeMillis;
            // Exponential average with weight 0.15 on the new frame: an average of 60 ms followed
            // by a 100 ms frame gives 60*0.85 + 100*0.15 = 66 ms. A zero average is seeded with
            // the raw time.
            controller.decodeMillis = blended != 0.0f ? (blended * 0.85f) + (0.15f * elapsed) : elapsed;
            if (Log.isLoggable("AppEditorScanner", Log.DEBUG) && controller.timedFrames % 10 == 0) {
                Log.d("AppEditorScanner", "decode " + Math.round(controller.decodeMillis) + " ms, frame of " + frameArea + " pixels");
            }
            // Needs at least 12 timed frames, an average of 70 ms or more, and more than 921600
            // pixels: 1920x1080 = 2073600 qualifies, while 1280x720 = 921600 does not.
            if (controller.timedFrames >= 12 && !(controller.decodeMillis < 70.0f) && frameArea > 921600) {
                // Decoding large frames is too slow: remember to use smaller frames
                controller.timedFrames = 0;
                controller.context.getSharedPreferences("appeditor_scanner", Context.MODE_PRIVATE)
                        .edit().putBoolean("small_frames", true).apply();
                // Runs only after the preference has been queued for saving; timedFrames was reset
                // so the check starts over.
                controller.mainHandler.post(new CameraTask(controller, token, 1));
            }
        }
        // Shift the detected corner points from region to frame coordinates
        for (Object item : decoded) {
            Detection detection = (Detection) item;
            // The eight slots hold four x,y pairs: even indexes get region.left added and odd ones
            // get region.top.
            for (int i = 0; i < 8; i += 2) {
                detection.corners[i] = detection.corners[i] + region.left;
                int ix = i + 1;
                detection.corners[ix] = detection.corners[ix] + region.top;
            }
        }
        if (decoded.isEmpty()) {
            float level = controller.decoder.peak;
            // Only a peak in (0, 2.4] counts as a miss; any other peak lowers errorCount by one
            // toward zero. At 5 misses the count resets and a CameraTask with mode 0 is posted to
            // the camera handler, if one exists.
            if (!(level <= 0.0f) && !(level > 2.4f)) {
                controller.errorCount++;
                if (controller.errorCount >= 5) {
                    controller.errorCount = 0;
                    Handler handler = controller.cameraHandler;
                    if (handler != null) {
                        handler.post(new CameraTask(controller, token, 0));
                        return;
                    }
                    return;
                }
                return;
            } else if (controller.errorCount > 0) {
                controller.errorCount--;
                return;
            } else {
                return;
            }
        }
        // A successful decode clears the miss count before the results go to the main thread.
        controller.errorCount = 0;
        controller.mainHandler.post(new ResultTask(controller, token, decoded, frameWidth, frameHeight));
    }
}
