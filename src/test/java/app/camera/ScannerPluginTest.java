/*
 * Runs under Robolectric and attaches ScannerPlugin to a fake engine binding. It then checks that
 * the factory it registers builds a ScannerView whose camera mask follows the requested formats,
 * and that a method channel is set up for that view's id.
 */
package app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ScannerPluginTest {
    @Test
    public void attachRegistersTheFactoryThatCreatesScannerViews() {
        Map<String, PlatformViewFactory> factories = new HashMap<>();
        Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
        // The fake messenger's send drops every message, and setMessageHandler records each
        // handler under its channel name for the final assertion.
        BinaryMessenger messenger = new BinaryMessenger() {
            @Override
            public void send(String channel, MethodCall call) {
            }

            @Override
            public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
                handlers.put(channel, handler);
            }
        };
        new ScannerPlugin().onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(messenger,
                (type, factory) -> factories.put(type, factory) == null));

        // Creates view id 7 with a creation map that asks only for qrCode.
        PlatformView view = factories.get("appeditor/scanner").create(RuntimeEnvironment.getApplication(), 7,
                Collections.singletonMap("formats", Collections.singletonList("qrCode")));
        assertTrue(view instanceof ScannerView);
        // Asking for qrCode alone gives mask 512.
        assertEquals(512, ((ScannerView) view).camera.formatMask);
        // A handler must be registered on the channel whose name ends in the view id 7.
        assertTrue(handlers.get("appeditor/scanner/7") != null);
    }
}
