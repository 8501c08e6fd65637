package app.camera;

import app.dispatch.DispatchTask;
import app.tasks.IdentityTracker;
import app.tasks.PairTask;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.util.List;
import java.util.Map;

/**
 * A native viewfinder: camera preview plus barcode detection, exposed to
 * Flutter as a {@link PlatformView}.
 */
public final class ScannerView implements PlatformView, TextureView.SurfaceTextureListener {

    public final MethodChannel channel;
    public final FrameLayout container;
    public final TextureView textureView;
    public final CameraController camera;

    /** Preview size configured by the camera controller (sensor frame). */
    public Size previewSize;
    public boolean cameraAllowed = true;

    public SurfaceTexture surfaceTexture;
    public volatile int surfaceWidth;
    public volatile int surfaceHeight;

    /** Sensor orientation relative to the current display rotation; updated by
     *  {@link #updateTransform()}. */
    public volatile int sensorRotation = 90;

    /** Sensor orientation. */
    public int deviceRotation = 90;

    public boolean disposed;

    public ScannerView(Context context, BinaryMessenger messenger, int viewId, Object creationParams) {
        // The channel name carries the view id, so each view gets its own channel.
        channel = new MethodChannel(messenger, "appeditor/scanner/" + viewId);
        channel.setMethodCallHandler(new IdentityTracker(19, this));

        camera = new CameraController(context.getApplicationContext(), this);
        // Apply the configured barcode formats, if any.
        if (creationParams instanceof Map) {
            Map<?, ?> params = (Map<?, ?>) creationParams;
            // Replaces the default mask only when params is a Map. A missing or non-list formats
            // entry still yields all formats.
            camera.formatMask = parseFormats(params.get("formats"));
        }

        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);

        container = new FrameLayout(context);
        container.setBackgroundColor(Color.BLACK);
        container.addView(textureView, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    // ---------------------------------------------------------------------
    // Config / actions
    // ---------------------------------------------------------------------

    /** Returns the bit mask for the requested format names, or all formats if none match. */
    public static int parseFormats(Object raw) {
        if (!(raw instanceof List)) {
            return 2047;
        }
        int mask = 0;
        for (Object name : (List<?>) raw) {
            // Walks the eleven bits 1..1024. Names that match none of them are ignored.
            for (int bit = 1; bit <= 1024; bit <<= 1) {
                if (Detection.formatName(bit).equals(name)) {
                    mask |= bit;
                }
            }
        }
        // A list with no known names also falls back to all formats, so the mask is never zero.
        return mask != 0 ? mask : 2047;
    }

    // ---------------------------------------------------------------------
    // Camera
    // ---------------------------------------------------------------------

    /** Starts a new camera session on the worker threads, creating them if needed. */
    public void startCamera() {
        if (!disposed && cameraAllowed) {
            // Read once into a local, because onSurfaceTextureDestroyed can clear the field.
            SurfaceTexture texture = surfaceTexture;
            if (texture != null) {
                // reset bumps the id and queues the stop, and the increment below gives the new
                // session. Ids therefore advance by two per start, and the stop runs before the
                // start on the same handler.
                camera.reset();
                int session = ++camera.sessionId;
                if (camera.cameraThread == null) {
                    camera.cameraThread = new HandlerThread("appeditor-scanner-camera");
                    camera.cameraThread.start();
                    camera.cameraHandler = new Handler(camera.cameraThread.getLooper());
                    // The decode thread runs at priority -4, the value of
                    // Process.THREAD_PRIORITY_DISPLAY.
                    camera.decodeThread = new HandlerThread("appeditor-scanner-decode", -4);
                    camera.decodeThread.start();
                    camera.decodeHandler = new Handler(camera.decodeThread.getLooper());
                }
                camera.scanning = true;
                camera.cameraHandler.post(new DispatchTask(camera, texture, session));
            }
        }
    }

    // ---------------------------------------------------------------------
    // Coordinate mapping
    // ---------------------------------------------------------------------

    /**
     * Converts a normalized view point (0..1) to normalized coordinates in a
     * {@code srcW}-by-{@code srcH} sensor frame, undoing the center crop of the
     * preview and the sensor rotation.
     */
    public float[] mapToSensor(float nx, float ny, float srcW, float srcH) {
        boolean swap = sensorRotation % 180 != 0;
        float effW = swap ? srcH : srcW; // effective (display) frame after rotation
        float effH = swap ? srcW : srcH;
        // A floor of 1 keeps the scale finite before the surface has a size.
        float viewW = Math.max(1, surfaceWidth);
        float viewH = Math.max(1, surfaceHeight);
        // The larger ratio makes the frame cover the view and crops the overflow. Dividing by
        // scale below undoes that crop.
        float scale = Math.max(viewW / effW, viewH / effH); // FILL crop (view px per eff px)
        float xRel = (effW / 2f + (nx - 0.5f) * viewW / scale) / effW;
        float yRel = (effH / 2f + (ny - 0.5f) * viewH / scale) / effH;
        // Example: a 1920x1080 sensor frame at rotation 90 in a 1080x2400 view gives an effective
        // 1080x1920 and scale 1.25. The view corner (0, 0) gives xRel 0.1 and yRel 0, returned as
        // (0, 0.9).
        switch (sensorRotation) {
            case 90:  return new float[] { yRel, 1f - xRel };
            case 180: return new float[] { 1f - xRel, 1f - yRel };
            case 270: return new float[] { 1f - yRel, xRel };
            default:  return new float[] { xRel, yRel };
        }
    }

    /**
     * Computes the part of a {@code srcW}-by-{@code srcH} frame that is visible
     * in the view, widened by a 16-pixel margin and aligned to even coordinates.
     * Returns {@code null} when the view has no size yet or the area is smaller
     * than 64 pixels on a side.
     */
    public Rect computeScanRect(int srcW, int srcH) {
        if (surfaceWidth == 0 || surfaceHeight == 0) {
            return null;
        }
        // Rotation can swap the corners, so the bounds take min and max.
        float[] lo = mapToSensor(0f, 0f, srcW, srcH);
        float[] hi = mapToSensor(1f, 1f, srcW, srcH);
        int x0 = Math.round(Math.min(lo[0], hi[0]) * srcW);
        int x1 = Math.round(Math.max(lo[0], hi[0]) * srcW);
        int y0 = Math.round(Math.min(lo[1], hi[1]) * srcH);
        int y1 = Math.round(Math.max(lo[1], hi[1]) * srcH);
        final int margin = 16;
        // The margin is clamped to the frame, then rounded down to an even coordinate. x1 and y1
        // can lose one pixel to this rounding.
        x0 = Math.max(0, x0 - margin) & ~1;
        y0 = Math.max(0, y0 - margin) & ~1;
        x1 = Math.min(srcW, x1 + margin) & ~1;
        y1 = Math.min(srcH, y1 + margin) & ~1;
        // Nothing is scanned when either side is under 64 pixels.
        if (x1 - x0 < 64 || y1 - y0 < 64) {
            return null;
        }
        return new Rect(x0, y0, x1, y1);
    }

    // ---------------------------------------------------------------------
    // Preview transform
    // ---------------------------------------------------------------------

    /** Applies the preview→view transform for the current rotation. */
    public void updateTransform() {
        if (previewSize == null || surfaceWidth == 0 || surfaceHeight == 0) {
            return;
        }
        WindowManager windowManager = (WindowManager) container.getContext()
            .getSystemService(Context.WINDOW_SERVICE);
        int displayRotation = windowManager == null ? 0 : windowManager.getDefaultDisplay().getRotation();
        // Surface.ROTATION_* values are 0..3, hence the factor 90. Example: sensor 90 with the
        // display at ROTATION_90 gives 0, and at ROTATION_0 gives 90.
        sensorRotation = (deviceRotation - displayRotation * 90 + 360) % 360;

        // The swap follows the sensor orientation alone, not the display rotation.
        boolean swap = deviceRotation % 180 != 0;
        float previewWidth = swap ? previewSize.getHeight() : previewSize.getWidth();
        float previewHeight = swap ? previewSize.getWidth() : previewSize.getHeight();
        boolean rotated = displayRotation == Surface.ROTATION_90 || displayRotation == Surface.ROTATION_270;

        float cx = surfaceWidth / 2f;
        float cy = surfaceHeight / 2f;
        RectF bufferRect = new RectF(0, 0, surfaceWidth, surfaceHeight);
        RectF targetRect = new RectF(
            cx - previewWidth / 2f, cy - previewHeight / 2f,
            cx + previewWidth / 2f, cy + previewHeight / 2f);
        Matrix matrix = new Matrix();
        matrix.setRectToRect(bufferRect, targetRect, Matrix.ScaleToFit.FILL);

        // The larger ratio fills the view and crops the preview. With the display turned, the
        // preview sides are compared against the swapped view sides.
        float scale = rotated
            ? Math.max(surfaceWidth / previewHeight, surfaceHeight / previewWidth)
            : Math.max(surfaceWidth / previewWidth, surfaceHeight / previewHeight);
        matrix.postScale(scale, scale, cx, cy);
        // Rotation is applied after scaling, both about the view center.
        matrix.postRotate(-displayRotation * 90f, cx, cy);
        textureView.setTransform(matrix);
    }

    // ---------------------------------------------------------------------
    // PlatformView
    // ---------------------------------------------------------------------

    @Override
    public View getView() {
        return container;
    }

    @Override
    public void dispose() {
        // Set first, so a ReadyNotifier already posted to the main thread drops its event.
        disposed = true;
        channel.setMethodCallHandler(null);
        // Bumps the session and queues the stop ahead of the delayed task below on the same
        // handler.
        camera.reset();
        // Hand the worker threads to a task that runs after 5 s; the next start creates new ones.
        if (camera.cameraThread != null) {
            HandlerThread cam = camera.cameraThread;
            HandlerThread dec = camera.decodeThread;
            camera.cameraThread = null;
            // Only the camera thread field is cleared. The next startCamera sees null and creates
            // both threads anew.
            camera.cameraHandler.postDelayed(new PairTask(22, dec, cam), 5_000);
        }
        ViewRegistry.views.remove(this);
    }

    // ---------------------------------------------------------------------
    // SurfaceTextureListener
    // ---------------------------------------------------------------------

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surfaceTexture = texture;
        surfaceWidth = width;
        surfaceHeight = height;
        // startCamera does nothing when the view is disposed or the camera is not allowed.
        startCamera();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        // A size change only redoes the transform; the camera session keeps running.
        updateTransform();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        surfaceTexture = null;
        // Stop the camera; returning true lets the view release the texture.
        camera.reset();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
