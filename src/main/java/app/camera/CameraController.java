/*
 * Holds the Camera2 state of one scanner view and the helpers that configure it. Its public fields
 * are filled in by other classes, such as the worker threads in ScannerView and the session in
 * CaptureSessionCallback, while these methods pick a camera, choose sizes under a pixel cap and
 * set the zoom crop and metering regions on the request builder. Work is split across the main,
 * camera and decode handlers. sessionId is the shared counter by which posted tasks and callbacks
 * spot a session that has since been stopped or replaced. copyPlane turns an image plane into a
 * packed one-byte-per-pixel luminance array that is reused across frames.
 */
package app.camera;

import app.decode.ImageDecoder;

import app.dispatch.DispatchTask;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/** Drives the scanner camera via the Camera2 API. */
public final class CameraController {

    public final Context context;
    public final ScannerView view;
    public final EdgeDetector decoder = new EdgeDetector();
    /**
     * setZoom and reportError post their results here, and CaptureSessionCallback posts its ready
     * notice here.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Created lazily by ScannerView.startCamera; reset posts to cameraHandler only while
     * cameraThread is non-null, and dispose sets cameraThread back to null.
     */
    public HandlerThread cameraThread;
    public Handler cameraHandler;
    public HandlerThread decodeThread;
    public Handler decodeHandler;

    /**
     * Must be set before the size, zoom and metering helpers run, since chooseCaptureSize,
     * cropRegionForZoom, applyMeteringRegions and supportsAfMode read it without a null check.
     */
    public CameraCharacteristics characteristics;
    public CameraDevice cameraDevice;
    public CameraCaptureSession captureSession;
    /**
     * setZoom and applyMeteringRegions write into this builder, and CaptureSessionCallback builds
     * it into the repeating request.
     */
    public CaptureRequest.Builder requestBuilder;
    public ImageReader imageReader;
    public Surface previewSurface;

    public final ImageDecoder bufferPool = new ImageDecoder(5, (byte) 0);

    public boolean busy;
    public int timedFrames;

    public Size captureSize;
    /**
     * CaptureSessionCallback passes this to ReadyNotifier as the preview size for the view.
     */
    public Size outputSize;
    /**
     * Stays 1 until something sets it, so until then setZoom clamps every request to 1.
     */
    public float maxZoom = 1f;
    public float zoom = 1f;
    public boolean torchEnabled;
    /** Incremented on every start and stop; callbacks of an older session are ignored. */
    public volatile int sessionId;
    public volatile boolean closing;

    /** Bit mask of the barcode formats to search for. */
    public volatile int formatMask = 2047;
    /**
     * ScannerView.startCamera sets this to true before it posts the start task.
     */
    public volatile boolean scanning;

    /** Reused luminance buffer. */
    public byte[] luminance = new byte[0];
    /** Reused scratch row buffer for planes with a pixel stride above one. */
    public byte[] rowBuffer = new byte[0];

    public int frameCount;
    public float decodeMillis;
    public int errorCount;

    public final CameraTask2 resetTask = new CameraTask2(this, 0);

    public CameraController(Context context, ScannerView view) {
        this.context = context;
        this.view = view;
    }

    /** Returns the first back camera with continuous-picture autofocus; otherwise
     *  the last back camera, or else the first camera found. */
    public static String findBackCameraId(CameraManager manager) throws CameraAccessException {
        // Front cameras take this slot only while it is empty, back cameras without
        // continuous-picture AF overwrite it, and other or unknown-facing cameras fill it only
        // while it is empty.
        String fallback = null;
        for (String id : manager.getCameraIdList()) {
            CameraCharacteristics c = manager.getCameraCharacteristics(id);
            Integer facing = c.get(CameraCharacteristics.LENS_FACING);
            if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                if (fallback != null) {
                    continue;
                }
            } else {
                int afModes = 0;
                int[] afAvailable = c.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
                if (afAvailable != null) {
                    for (int m : afAvailable) {
                        if (m == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE) {
                            afModes |= 1;
                        }
                    }
                }
                // A back camera with continuous-picture AF ends the search at once, so later
                // cameras are never examined.
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK && afModes != 0) {
                    return id;
                }
                // Example: for ids front, back without AF, external, the front camera fills the
                // empty slot, the back camera replaces it and the external one is skipped, so the
                // back id is returned.
                if (fallback != null && (facing == null || facing != CameraCharacteristics.LENS_FACING_BACK)) {
                    continue;
                }
            }
            fallback = id;
        }
        return fallback;
    }

    /** Picks the largest size up to the pixel cap, favoring sizes whose aspect
     *  matches {@code visible}. */
    public static Size chooseSizeByAspect(Size[] candidates, Size visible) {
        // An empty array also yields null, because best is never set.
        if (candidates == null || visible == null) {
            return null;
        }
        float targetAspect = (float) visible.getWidth() / (float) visible.getHeight();
        Size best = null;
        float bestScore = -1f;
        for (Size s : candidates) {
            int pixels = s.getWidth() * s.getHeight();
            // Sizes above 2088960 pixels are skipped whatever their aspect.
            if (pixels > 2088960) {
                continue;
            }
            float aspect = (float) s.getWidth() / (float) s.getHeight();
            float diff = Math.abs(aspect - targetAspect);
            // Largest size that is close to the target aspect wins, not the
            // absolute largest overall.
            float aspectScore = diff < 0.02f ? 10.0f : 1.0f / (1.0f + diff * 10.0f);
            // Example for a 16:9 target: 1920x1080 has diff 0 and scores 2073600 x 10, while
            // 1440x1080 (aspect 1.333, diff 0.444) gets the factor 1/(1+4.44) ≈ 0.18 and scores
            // about 286000, so the matching size wins.
            float score = (float) pixels * aspectScore;
            // The strict comparison keeps the first of equally scored sizes.
            if (score > bestScore) {
                bestScore = score;
                best = s;
            }
        }
        return best;
    }

    /** Chooses the largest size within a pixel budget (smaller on constrained
     *  devices), weighting screen-like aspects higher; falls back to the
     *  smallest size. */
    public Size chooseCaptureSize(Size[] sizes) {
        // An empty array also returns null, and characteristics must already be set.
        if (sizes == null) {
            return null;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        Integer hwLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        SharedPreferences prefs = context.getSharedPreferences(
            "appeditor_scanner", Context.MODE_PRIVATE);
        boolean smallFrames = prefs.getBoolean("small_frames", false);
        boolean constrained =
            smallFrames
                || (am != null && am.isLowRamDevice())
                || Runtime.getRuntime().availableProcessors() < 6
                || (hwLevel != null
                    && hwLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        // With a constrained device the cap is 921600, so 1280x720 (exactly 921600 pixels) still
        // fits but 1920x1080 does not; otherwise 1920x1080 fits under 2088960.
        int targetBudget =
            constrained ? 921600 : 2088960;
        Size best = null;
        float bestScore = -1f;
        for (Size s : sizes) {
            int pixels = s.getWidth() * s.getHeight();
            if (pixels > targetBudget) {
                continue;
            }
            float aspect = (float) s.getWidth() / (float) s.getHeight();
            // Screen-like 4:3..16:9 gets preference.
            float aspectBonus = (aspect > 1.20f && aspect < 1.85f) ? 1.0f : 0.5f;
            // Off-range aspects count half, so a square 1080x1080 scores 583200 and loses to
            // 1280x720 at 921600.
            float score = (float) pixels * aspectBonus;
            if (score > bestScore) {
                bestScore = score;
                best = s;
            }
        }
        if (best != null) {
            return best;
        }
        // Nothing fits the budget; take the smallest.
        for (Size s : sizes) {
            // The strict comparison keeps the first of equally small sizes.
            if (best == null || s.getWidth() * s.getHeight() < best.getWidth() * best.getHeight()) {
                best = s;
            }
        }
        return best;
    }

    public void setZoom(float requested) {
        // The zoom field is set before the crop and metering are written, because
        // meteringRectangle reads it; this call changes only the builder.
        zoom = Math.max(1f, Math.min(maxZoom, requested));
        requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegionForZoom(zoom));
        applyMeteringRegions();
        final float appliedZoom = zoom;
        // The session id is captured now, so the posted task carries the session in which this
        // zoom was applied.
        final int currentSession = sessionId;
        mainHandler.post(new ZoomInvokeTask(this, currentSession, appliedZoom));
    }

    // ---------------------------------------------------------------------
    // Zoom / focus
    // ---------------------------------------------------------------------

    /** Computes a centered crop region for the given zoom factor. */
    public Rect cropRegionForZoom(float factor) {
        Rect active = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        if (active == null) {
            return new Rect(0, 0, 100, 100);
        }
        // Example: a 4000x3000 active array at zoom 2 gives a 2000x1500 crop with left 1000 and
        // top 750, centered in the array.
        int cropWidth = Math.round(active.width() / factor);
        int cropHeight = Math.round(active.height() / factor);
        int cropLeft = (active.width() - cropWidth) / 2;
        int cropTop = (active.height() - cropHeight) / 2;
        return new Rect(cropLeft, cropTop, cropLeft + cropWidth, cropTop + cropHeight);
    }

    /** Sets centered AF/AE metering regions on the request builder, where the
     *  camera supports them. */
    public void applyMeteringRegions() {
        // The region is centered and covers 45% of the crop's width and height. Each key is set
        // only when the camera reports at least one region of that kind; otherwise the builder
        // keeps its earlier value.
        MeteringRectangle[] regions = meteringRectangle(0.5f, 0.5f, 0.45f);
        Integer maxAf = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
        Integer maxAe = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
        if (maxAf != null && maxAf > 0) {
            requestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, regions);
        }
        if (maxAe != null && maxAe > 0) {
            requestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, regions);
        }
    }

    /**
     * Returns a metering rectangle centered at the normalized point
     * ({@code nx}, {@code ny}) of the current zoom crop, sized {@code side} of
     * the crop's width and height.
     */
    public MeteringRectangle[] meteringRectangle(float nx, float ny, float side) {
        Rect crop = cropRegionForZoom(zoom);
        int w = Math.max(2, Math.round(crop.width() * side));
        int h = Math.max(2, Math.round(crop.height() * side));
        // Example with the 2000x1500 crop at (1000, 750) and side 0.45: w=900, h=675,
        // left=1000+1000-450=1550, top=750+750-337=1163.
        int left = crop.left
            + Math.round(crop.width() * nx) - w / 2;
        int top = crop.top
            + Math.round(crop.height() * ny) - h / 2;
        // Clamping keeps the right and bottom edges inside the crop and the origin non-negative; w
        // and h are never below 2.
        left = Math.max(0, Math.min(left, crop.right - w));
        top = Math.max(0, Math.min(top, crop.bottom - h));
        return new MeteringRectangle[] {
            new MeteringRectangle(left, top, w, h, MeteringRectangle.METERING_WEIGHT_MAX) };
    }

    // ---------------------------------------------------------------------
    // Frame processing
    // ---------------------------------------------------------------------

    /** Copies the {@code crop} region of {@code plane} into {@link #luminance}, one byte per pixel. */
    public void copyPlane(Image.Plane plane, Rect crop) {
        ByteBuffer buffer = plane.getBuffer();
        int width = crop.width();
        int height = crop.height();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        // The array only grows, so it can be longer than width*height after an earlier, larger
        // crop; only the first width*height bytes belong to this frame.
        if (luminance.length < width * height) {
            luminance = new byte[width * height];
        }

        for (int row = 0; row < height; row++) {
            // Each row start is computed from the crop alone, so the buffer position left by the
            // previous row does not matter.
            int rowStart = (crop.top + row) * rowStride + crop.left * pixelStride;
            if (pixelStride == 1) {
                ((Buffer) buffer).position(rowStart);
                buffer.get(luminance, row * width, width);
            } else {
                // Only the bytes up to the last used sample are read, not a full stride. Example:
                // width 4 with pixel stride 2 reads 7 bytes and keeps indices 0, 2, 4 and 6.
                int span = (width - 1) * pixelStride + 1;
                if (rowBuffer.length < span) {
                    rowBuffer = new byte[span];
                }
                ((Buffer) buffer).position(rowStart);
                buffer.get(rowBuffer, 0, span);
                for (int col = 0; col < width; col++) {
                    luminance[row * width + col] = rowBuffer[col * pixelStride];
                }
            }
        }
    }

    public boolean supportsAfMode(int mode) {
        // An absent mode list counts as unsupported.
        int[] available = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        if (available != null) {
            for (int m : available) {
                if (m == mode) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---------------------------------------------------------------------
    // Lifecycle
    // ---------------------------------------------------------------------

    /** Invalidates the current session and, if the camera thread runs, posts the stop task to it. */
    public void reset() {
        // The counter rises before the stop task is posted, so callbacks still queued for the old
        // session already see a mismatch.
        sessionId++;
        if (cameraThread != null) {
            cameraHandler.post(new CameraTask2(this, 1));
        }
    }

    public void reportError(final int thisSession, final String code) {
        // Posts to the main thread with the caller's session id alongside the error code.
        mainHandler.post(new DispatchTask(thisSession, 2, this, code));
    }
}
