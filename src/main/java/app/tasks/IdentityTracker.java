/*
 * Handles the scanner view's method-channel calls from Dart. Torch, zoom and focus are not applied
 * here; each is wrapped with the current session id and posted to the camera handler, so that work
 * runs on the camera thread. Start and stop flip the view's cameraAllowed flag and then start or
 * reset the camera on the calling thread.
 */
package app.tasks;

import android.hardware.camera2.CaptureRequest;
import android.os.Handler;

import app.camera.CameraController;
import app.camera.DelayedZoomTask;
import app.camera.FocusTask;
import app.camera.ScannerView;
import app.dispatch.DispatchTask;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

/** Kind 19: the scanner view's handler for Dart's method calls. */
public final class IdentityTracker implements MethodChannel.MethodCallHandler {
    public final int kind;
    public final Object target;

    public IdentityTracker(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        ScannerView view = (ScannerView) target;
        CameraController camera = view.camera;
        // The camera handler exists once the camera was first started; the posted tasks drop
        // themselves when their session is gone.
        Handler handler = camera.cameraHandler;
        switch (call.method) {
            case "torch": {
                // Dart must send a bool; a null argument fails on unboxing.
                boolean on = (Boolean) call.arguments;
                // Before the camera handler exists, torch, zoom and focus are dropped but are
                // still answered with success.
                if (handler != null) {
                    // sessionId is read now, so a task queued before a restart carries the old id.
                    handler.post(new DispatchTask(camera.sessionId, 3, camera, (Runnable) () -> {
                        camera.requestBuilder.set(CaptureRequest.FLASH_MODE,
                                on ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
                        camera.torchEnabled = on;
                    }));
                }
                break;
            }
            case "zoom": {
                // Dart must send a double; the codec delivers an int as Integer, which fails this
                // cast.
                float zoom = ((Double) call.arguments).floatValue();
                if (handler != null) {
                    handler.post(new DispatchTask(camera.sessionId, 3, camera, new DelayedZoomTask(camera, zoom)));
                }
                break;
            }
            case "focus": {
                // Expects keys x and y holding doubles; captureSize is read here, at call time,
                // not when the task runs.
                Map<?, ?> point = (Map<?, ?>) call.arguments;
                if (handler != null) {
                    // View point (0..1) to the capture frame, which the metering regions use.
                    float[] p = view.mapToSensor(((Double) point.get("x")).floatValue(),
                            ((Double) point.get("y")).floatValue(),
                            camera.captureSize.getWidth(), camera.captureSize.getHeight());
                    handler.post(new FocusTask(camera, camera.sessionId, p[0], p[1]));
                }
                break;
            }
            case "start":
                view.cameraAllowed = true;
                view.startCamera();
                break;
            case "stop":
                view.cameraAllowed = false;
                camera.reset();
                break;
            default:
                // Returns early so the call is not also answered with success, since a result may
                // be replied to only once.
                result.notImplemented();
                return;
        }
        // Replies before the posted work runs, so success only means the request was accepted.
        result.success(null);
    }
}
