/*
 * Runs one scanner view end to end with a registered fake camera, a printing message channel and
 * an image named on the command line. The image becomes a grey byte buffer, and a back camera
 * whose sizes match it is registered. The plug-in is attached to a binding whose messenger records
 * each outgoing method name and keeps the incoming handler. After the view's surface is announced,
 * the loopers are idled until "ready" or "error" is heard. Two frames then go through FrameReader,
 * one command is sent, and disposal is checked on the device and both worker threads.
 */
package app.example;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Size;
import android.view.View;

import app.camera.CameraController;
import app.camera.ScannerPlugin;
import app.camera.ScannerView;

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
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Plays the Flutter engine and Dart for one scanner view: run by
 * {@code mvn -q test -Dtest=ScannerExample -Dsurefire.failIfNoSpecifiedTests=false -Dimage=code.png
 * -Dformats=qrCode -Dcommand=zoom:2.0} (a raw grey image also needs {@code -Dsize=640x480};
 * {@code -Dcamera=none} registers no camera).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FrameReader.class)
public class ScannerExample {
    /** Registers a back camera with flash, tap focus, 4x zoom and the given YUV and preview sizes. */
    public static void addBackCamera(int orientation, Size... sizes) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = shadowOf(c);
        s.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        s.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {1, 4});
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        s.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : sizes) {
            // Each size is added once under format 35, the format FrameReader's images report, and
            // once through the overload that takes no format.
            map.addOutputSize(35, size).addOutputSize(size);
        }
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        // The camera is added as id "0" to the camera service's shadow, so later lookups in the
        // same test find it.
        shadowOf((CameraManager) RuntimeEnvironment.getApplication().getSystemService("camera")).addCamera("0", c);
    }

    /** Runs what the camera, decode and main threads have queued, a few hops deep. */
    public static void idle(CameraController camera) {
        // Three rounds let a task posted from one looper to another, and back again, still run
        // before idle returns.
        for (int i = 0; i < 3; i++) {
            // Until the controller starts its threads, cameraThread is null and only the main
            // looper runs. decodeThread is read only when cameraThread is set.
            if (camera.cameraThread != null) {
                shadowOf(camera.cameraThread.getLooper()).idle();
                shadowOf(camera.decodeThread.getLooper()).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Holds the method name of every message sent toward Dart, in order; the readiness loop polls
     * it.
     */
    final List<String> heard = new ArrayList<>();
    /**
     * Holds the handler the plug-in last registered, or null after it removes one; the command is
     * delivered through it.
     */
    MethodChannel.MethodCallHandler commands;

    @Test
    public void run() throws Exception {
        File file = new File(System.getProperty("image"));
        int width;
        int height;
        byte[] grey;
        BufferedImage png = ImageIO.read(file);
        // ImageIO.read returns null when no installed reader recognises the file. The file is then
        // taken as raw grey bytes with its size from -Dsize, for example 640x480.
        if (png == null) {
            String[] size = System.getProperty("size").split("x");
            width = Integer.parseInt(size[0]);
            height = Integer.parseInt(size[1]);
            grey = Files.readAllBytes(file.toPath());
        } else {
            width = png.getWidth();
            height = png.getHeight();
            grey = new byte[width * height];
            for (int i = 0; i < grey.length; i++) {
                int rgb = png.getRGB(i % width, i / width);
                // Luma weighs red, green and blue by 299, 587 and 114 per thousand. Pure red gives
                // 255 × 299 / 1000 = 76, and white gives 255.
                grey[i] = (byte) (((rgb >> 16 & 255) * 299 + (rgb >> 8 & 255) * 587 + (rgb & 255) * 114) / 1000);
            }
        }
        // With -Dcamera=none no camera is registered, so the view has none to find.
        if (!"none".equals(System.getProperty("camera"))) {
            addBackCamera(0, new Size(width, height));
        }

        // The engine's part: a binding whose messenger prints every message, the plug-in attached.
        BinaryMessenger messenger = new BinaryMessenger() {
            @Override
            public void send(String channel, MethodCall call) {
                System.out.println("to Dart on " + channel + ": " + call.method + " " + call.arguments);
                heard.add(call.method);
            }

            @Override
            public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
                System.out.println("handler on " + channel + (handler == null ? " removed" : " set"));
                commands = handler;
            }
        };
        Map<String, PlatformViewFactory> factories = new HashMap<>();
        // The registry lambda stores each factory by view type and answers true only when that
        // type was not taken yet.
        new ScannerPlugin().onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(messenger,
                (type, factory) -> factories.put(type, factory) == null));
        String formats = System.getProperty("formats");
        ScannerView view = (ScannerView) factories.get("appeditor/scanner").create(RuntimeEnvironment.getApplication(),
                0, formats == null ? null : Map.of("formats", Arrays.asList(formats.split(","))));
        CameraController camera = view.camera;
        View root = view.getView();
        // The root is laid out at exactly the image size, the same size then given for the
        // surface.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        // Announces a surface of the image size by calling the texture view's listener directly.
        view.textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), width, height);
        // Gives up after 100 idle rounds even if neither "ready" nor "error" has been heard.
        for (int i = 0; i < 100 && !heard.contains("ready") && !heard.contains("error"); i++) {
            idle(camera);
        }

        // Two frames, so that a code that must show twice passes the cross-frame filter.
        for (int i = 0; i < 2 && camera.imageReader != null; i++) {
            FrameReader.deliver(camera.imageReader, grey, width, height);
            idle(camera);
        }

        // The command is split once into name and argument. "zoom:2.0" sends the Double 2.0,
        // "name:0.3,0.7" sends a map with x 0.3 and y 0.7, "name:true" sends a Boolean, and a bare
        // name sends null.
        String[] command = System.getProperty("command", "zoom:2.0").split(":", 2);
        Object args = null;
        if (command.length > 1) {
            String[] xy = command[1].split(",");
            args = xy.length == 2 ? Map.of("x", Double.valueOf(xy[0]), "y", Double.valueOf(xy[1]))
                    : command[1].matches("true|false") ? (Object) Boolean.valueOf(command[1]) : Double.valueOf(command[1]);
        }
        System.out.println("from Dart: " + command[0] + " " + args);
        // If the plug-in never set a handler, commands is null and this call throws
        // NullPointerException.
        commands.onMethodCall(new MethodCall(command[0], args), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                System.out.println("answer: success " + result);
            }

            @Override
            public void notImplemented() {
                System.out.println("answer: not implemented");
            }
        });
        idle(camera);

        // The threads and device are read before dispose so they can still be checked after it.
        HandlerThread cameraThread = camera.cameraThread;
        HandlerThread decodeThread = camera.decodeThread;
        CameraDevice device = camera.cameraDevice;
        view.dispose();
        // The worker threads are quit by a task that runs 5 s after dispose.
        shadowOf(cameraThread.getLooper()).idleFor(Duration.ofSeconds(5));
        // Each join waits at most 5 s, so a thread that never ends shows as running instead of
        // holding up the run.
        cameraThread.join(5000);
        decodeThread.join(5000);
        String state = "not open";
        try {
            if (device != null) {
                // A closed device throws IllegalStateException here, which is how "closed" is told
                // apart from "open"; a null device was never opened.
                device.createCaptureRequest(1);
                state = "open";
            }
        } catch (IllegalStateException closed) {
            state = "closed";
        }
        System.out.println("disposed: camera " + state + "; camera thread " + (cameraThread.isAlive() ? "running" : "ended")
                + ", decode thread " + (decodeThread.isAlive() ? "running" : "ended"));
    }
}
