/*
 * Drives the scanner platform view end to end under Robolectric, with the test playing both the
 * Flutter engine and Dart. open() attaches ScannerPlugin to a messenger that records every
 * native-to-Dart call in dart and keeps the Dart-to-native handler in commands. It then creates
 * view 1 from the factory registered as "appeditor/scanner", lays it out at 480x640 and makes its
 * surface available. send() feeds Dart commands through that handler, and last() and scan() read
 * back what Dart was told. Every step that reaches the camera is followed by idle(), so the
 * camera's queued work has finished before anything is asserted.
 */
package app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static app.example.ScannerExample.addBackCamera;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.HandlerThread;
import android.util.Size;
import android.view.View;

import app.example.FrameReader;
import app.example.ScannerExample;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformViewFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The scanner view from the plug-in's start, with a test messenger playing Dart. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FrameReader.class, ScannerViewTest.Cameras.class})
public class ScannerViewTest {
    /** A decoder that finds nothing in 80 ms. */
    @Implements(EdgeDetector.class)
    public static class Slow {
        /**
         * Blocks the decoding thread for 80 ms and returns an empty list for every frame, so each
         * frame is slow and finds nothing. Only the slow-frames test installs it.
         */
        @Implementation
        protected ArrayList detectLines(byte[] pixels, int width, int height, int formats, int flags)
                throws InterruptedException {
            Thread.sleep(80);
            return new ArrayList();
        }
    }

    /** Robolectric's camera manager, refusing access while {@code denied} is set. */
    @Implements(CameraManager.class)
    public static class Cameras extends ShadowCameraManager {
        /**
         * Static, so it outlives any one view or test; cameraErrorsReachDart clears it right after
         * the one command it is meant to affect.
         */
        static boolean denied;

        /**
         * While denied is set this throws SecurityException, not the declared
         * CameraAccessException, and the view reports that to Dart as "permission". Otherwise it
         * lists the cameras held by Robolectric's manager.
         */
        @Implementation
        @Override
        protected String[] getCameraIdList() throws CameraAccessException {
            if (denied) {
                throw new SecurityException();
            }
            return super.getCameraIdList();
        }
    }

    // Every native-to-Dart call, in the order sent; last() takes the latest of one method.
    final List<MethodCall> dart = new ArrayList<>();
    // One entry per command Dart sent: the method name on success, or "not implemented".
    // dartCommandsDriveTheCamera compares the whole sequence.
    final List<String> answers = new ArrayList<>();
    // The same texture is reported on every surface callback, so losing the surface and getting it
    // back refer to one object.
    final SurfaceTexture texture = new SurfaceTexture(0);
    // Set when the plug-in registers its handler; dispose clears it to null, as
    // resizeSurfaceLossAndDispose checks.
    MethodChannel.MethodCallHandler commands;
    ScannerView view;
    CameraController camera;

    // Robolectric's shadow of this service holds the cameras added for a test and can trigger
    // disconnects.
    static CameraManager manager() {
        return (CameraManager) RuntimeEnvironment.getApplication().getSystemService("camera");
    }

    /** Plays the engine: attaches the plug-in, creates view 1, lays it out and gives it a surface. */
    void open(Object params) {
        Map<String, PlatformViewFactory> factories = new HashMap<>();
        BinaryMessenger messenger = new BinaryMessenger() {
            @Override
            public void send(String channel, MethodCall call) {
                dart.add(call);
            }

            @Override
            public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
                commands = handler;
            }
        };
        // The registry lambda returns true only for a view type with no factory yet, because
        // Map.put returns the factory it replaced, or null.
        new ScannerPlugin().onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(messenger,
                (type, factory) -> factories.put(type, factory) == null));
        // params are the creation arguments, either null or a map whose "formats" list picks the
        // barcode formats to read.
        view = (ScannerView) factories.get("appeditor/scanner").create(RuntimeEnvironment.getApplication(), 1, params);
        camera = view.camera;
        View root = view.getView();
        // Measures and lays out the view exactly 480 wide and 640 tall, the same size the surface
        // is then reported with.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 640);
        // Calling the listener by hand makes the surface available;
        // surfaceOpensTheCameraAndDartGetsReady shows that this is what opens the camera.
        view.textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 480, 640);
        idle();
    }

    // Lets the camera work queued so far finish through ScannerExample.idle before the test goes
    // on.
    void idle() {
        ScannerExample.idle(camera);
    }

    // Plays a Dart call. The Result records success by method name and notImplemented as "not
    // implemented", and idle() runs afterwards so any camera work the command starts has finished.
    void send(String method, Object args) {
        commands.onMethodCall(new MethodCall(method, args), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answers.add(method);
            }

            @Override
            public void notImplemented() {
                answers.add("not implemented");
            }
        });
        idle();
    }

    /** The arguments of the last call Dart got with this method, or null. */
    Object last(String method) {
        // Scans the whole list and keeps the last match. The result is null both when Dart got no
        // call of that name and when the call's arguments were null.
        Object args = null;
        for (MethodCall call : dart) {
            args = call.method.equals(method) ? call.arguments : args;
        }
        return args;
    }

    @Test
    public void surfaceOpensTheCameraAndDartGetsReady() {
        // One back camera at rotation 90 offering only a 640x480 output.
        addBackCamera(90, new Size(640, 480));
        open(null);
        assertEquals(Map.of("torch", true, "maxZoom", 4.0, "focusPoint", true), last("ready"));
        // The only size offered becomes the preview size.
        assertEquals(new Size(640, 480), view.previewSize);
    }

    @Test
    public void cameraErrorsReachDart() {
        // No camera has been added yet, so opening reports "no_camera" instead of "ready".
        open(null);
        assertEquals("no_camera", last("error"));
        addBackCamera(90, new Size(640, 480));
        Cameras.denied = true;
        send("start", null);
        Cameras.denied = false;
        assertEquals("permission", last("error"));
        send("start", null);
        // Robolectric's disconnect of the open device reaches Dart as "camera_in_use".
        shadowOf(manager()).triggerDisconnect();
        idle();
        assertEquals("camera_in_use", last("error"));
        send("start", null);
        // ShadowCameraManager keeps the StateCallback from the last openCamera in a private static
        // field. Calling onError on it plays a device failure, which Dart gets as "camera_failed".
        CameraDevice.StateCallback callback = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastCallback");
        callback.onError(camera.cameraDevice, CameraDevice.StateCallback.ERROR_CAMERA_DEVICE);
        idle();
        assertEquals("camera_failed", last("error"));
    }

    @Test
    public void dartCommandsDriveTheCamera() {
        addBackCamera(90, new Size(640, 480));
        open(null);
        send("torch", true);
        // Turning the torch on sets FLASH_MODE_TORCH in the request builder and also sets the
        // torchEnabled flag.
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) camera.requestBuilder.get(CaptureRequest.FLASH_MODE));
        assertEquals(true, camera.torchEnabled);
        send("zoom", 2.0);
        // The zoom factor applied is sent back to Dart.
        assertEquals(2.0, last("zoom"));
        // The view's top left corner is the sensor frame's bottom left at rotation 90, in the 2x crop.
        send("focus", Map.of("x", 0.0, "y", 0.0));
        // Weight 1000 is the highest that camera2 metering regions allow.
        assertEquals(new MeteringRectangle(880, 2070, 240, 180, 1000),
                camera.requestBuilder.get(CaptureRequest.CONTROL_AF_REGIONS)[0]);
        // stop releases the device, and start opens it again through to a capture session.
        send("stop", null);
        assertNull(camera.cameraDevice);
        send("start", null);
        assertNotNull(camera.captureSession);
        // The view does not handle "flip", so it answers notImplemented, which closes the expected
        // list.
        send("flip", null);
        assertEquals(Arrays.asList("torch", "zoom", "focus", "stop", "start", "not implemented"), answers);
    }

    @Test
    public void resizeSurfaceLossAndDispose() throws InterruptedException {
        addBackCamera(90, new Size(640, 480));
        open(null);
        // Reports a 640x480 surface for the portrait view, which makes the view redo the
        // TextureView transform.
        view.onSurfaceTextureSizeChanged(texture, 640, 480);
        float[] m = new float[9];
        view.textureView.getTransform(null).getValues(m);
        // 16/9 is (640/480) × (640/480).
        assertEquals(16 / 9f, m[Matrix.MSCALE_Y], 1e-4f);
        // Losing the surface closes the capture session, and the view opens again once a surface
        // comes back.
        view.onSurfaceTextureDestroyed(texture);
        idle();
        assertNull(camera.captureSession);
        view.onSurfaceTextureAvailable(texture, 480, 640);
        idle();
        // Taken before dispose, which clears controller fields such as imageReader.
        HandlerThread cameraThread = camera.cameraThread;
        HandlerThread decodeThread = camera.decodeThread;
        CameraDevice device = camera.cameraDevice;
        view.dispose();
        // Advancing the camera looper lets the queued shutdown run; join then waits up to 5 s for
        // each thread.
        shadowOf(cameraThread.getLooper()).idleFor(Duration.ofSeconds(5));
        cameraThread.join(5000);
        decodeThread.join(5000);
        assertFalse(cameraThread.isAlive() || decodeThread.isAlive());
        assertNull(commands);
        assertNull(camera.imageReader);
    }

    @Test
    @Config(shadows = Slow.class)
    public void slowFramesStoreSmallFramesAndRestartWithSmallerFrames() {
        // The camera offers two sizes; 1280x720 is the one the restart must fall back to.
        addBackCamera(90, new Size(1920, 1080), new Size(1280, 720));
        open(Map.of("formats", List.of("qrCode")));
        // Twelve full-size frames, each held 80 ms by Slow, are enough for the view to mark frames
        // as slow and reopen.
        for (int i = 0; i < 12; i++) {
            FrameReader.deliver(camera.imageReader, new byte[1920 * 1080], 1920, 1080);
            idle();
        }
        // The choice persists in the "appeditor_scanner" preferences under "small_frames".
        assertTrue(camera.context.getSharedPreferences("appeditor_scanner", 0).getBoolean("small_frames", false));
        // "ready" is sent once at open and once more after the restart with smaller frames.
        assertEquals(2, dart.stream().filter(call -> call.method.equals("ready")).count());
        assertEquals(new Size(1280, 720), camera.captureSize);
    }

    /** Dart's last scan: its codes as "text format" and the first one's corners to two places. */
    List<Object> scan() {
        List<Object> found = new ArrayList<>();
        // Each code is a map with "text", "format" and "corners". The first code's corners, a flat
        // list of doubles, are rounded to hundredths as longs, so 0.594 becomes 59.
        for (Object item : (List<?>) last("scan")) {
            Map<?, ?> code = (Map<?, ?>) item;
            found.add(code.get("text") + " " + code.get("format"));
        }
        List<?> corners = (List<?>) ((Map<?, ?>) ((List<?>) last("scan")).get(0)).get("corners");
        corners.forEach(c -> found.add(Math.round((Double) c * 100)));
        return found;
    }

    @Test
    public void framesGiveScansNearestTheCentreFirstInTheAskedFormats() {
        addBackCamera(90, new Size(640, 480));
        // QR Codes at 4 pixels a module: "centre" in the middle, "side" 220 pixels left of it.
        byte[] frame = Barcodes.draw(Barcodes.encode(BarcodeFormat.QR_CODE, "centre", null), 640, 480, 4, 0, 0);
        byte[] side = Barcodes.draw(Barcodes.encode(BarcodeFormat.QR_CODE, "side", null), 200, 200, 4, 0, 0);
        // Copies the 200x200 "side" image row by row into the frame at x 20 to 219 and y 140 to
        // 339.
        for (int y = 0; y < 200; y++) {
            System.arraycopy(side, y * 200, frame, (140 + y) * 640 + 20, 200);
        }
        // With only dataMatrix asked for, the QR frame must give no scan.
        open(Map.of("formats", List.of("dataMatrix")));
        FrameReader.deliver(camera.imageReader, frame, 640, 480);
        idle();
        assertNull(last("scan"));
        // Formats are creation parameters, so the test disposes the view and opens a new one to
        // change them.
        view.dispose();
        open(Map.of("formats", List.of("qrCode")));
        // A frame past the decoder's 140 ms deadline (a cold or busy JVM) gives nothing, so up to five.
        for (int i = 0; i < 5 && last("scan") == null; i++) {
            FrameReader.deliver(camera.imageReader, frame, 640, 480);
            idle();
        }
        // "centre" spans frame pixels 278..362 x 198..282; at rotation 90 the view's x runs up the frame's y.
        assertEquals(List.of("centre qrCode", "side qrCode", 59L, 43L, 59L, 57L, 41L, 57L, 41L, 43L), scan());
    }

    @Test
    public void fiveMissesWithSmallModulesStepTheZoomUp() {
        addBackCamera(90, new Size(640, 480));
        open(Map.of("formats", List.of("qrCode")));
        // A QR Code at 2 pixels a module with a quarter wiped: found, never read.
        byte[] frame = Barcodes.draw(Barcodes.encode(BarcodeFormat.QR_CODE, "far", Map.of(EncodeHintType.MARGIN, 0)),
                640, 480, 2, 0, 0);
        // Fills a 22x22 block starting at (320, 240) with grey 220.
        for (int y = 240; y < 262; y++) {
            Arrays.fill(frame, y * 640 + 320, y * 640 + 342, (byte) 220);
        }
        int frames = 0;
        // Five misses at least; a frame past the decoder's deadline may miss the symbol and undo one.
        for (; frames < 15 && last("zoom") == null; frames++) {
            FrameReader.deliver(camera.imageReader, frame, 640, 480);
            idle();
        }
        assertTrue(frames >= 5);
        // Compared with 1.35f widened to double (1.350000023841858…), not the double 1.35, because
        // that is the exact value Dart receives.
        assertEquals((double) 1.35f, last("zoom"));
    }
}
