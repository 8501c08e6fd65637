package app.camera;

import android.util.Size;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the {@code ready} event to Dart once the capture session is configured.
 * Runs on the main thread; a ready from an outdated session, or one arriving
 * after the view was disposed, is dropped.
 */
public final class ReadyNotifier implements Runnable {
    public final CaptureSessionCallback owner;
    public final int sessionId;
    public final Size previewSize;
    public final int sensorOrientation;
    public final boolean torch;
    public final float maxZoom;
    public final boolean tapFocus;

    public ReadyNotifier(CaptureSessionCallback owner, int sessionId, Size previewSize, int sensorOrientation, boolean torch,
                  float maxZoom, boolean tapFocus) {
        this.owner = owner;
        this.sessionId = sessionId;
        this.previewSize = previewSize;
        this.sensorOrientation = sensorOrientation;
        this.torch = torch;
        this.maxZoom = maxZoom;
        this.tapFocus = tapFocus;
    }

    @Override
    public void run() {
        // Checked again here because a restart or dispose can happen between the post on the
        // camera thread and this run; startCamera and reset both bump camera.sessionId.
        if (sessionId != owner.camera.sessionId || owner.camera.view.disposed) return;
        ScannerView view = owner.camera.view;
        view.previewSize = previewSize;
        view.deviceRotation = sensorOrientation;
        // Both fields above must be set first; updateTransform returns early while previewSize is
        // null.
        view.updateTransform();
        Map<String, Object> args = new HashMap<>();
        args.put("torch", torch);
        args.put("maxZoom", (double)maxZoom);
        args.put("focusPoint", tapFocus);
        view.channel.invokeMethod("ready", args);
    }
}
