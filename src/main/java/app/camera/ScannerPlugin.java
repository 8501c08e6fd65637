/*
 * Entry point that Flutter calls when the plug-in joins an engine; detaching tears nothing down,
 * since onDetachedFromEngine is empty.
 */
package app.camera;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.StandardMessageCodec;

/** The plug-in's start: registers the scanner view factory for the view type appeditor/scanner. */
public final class ScannerPlugin implements FlutterPlugin {
    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        // The view-type string must match the one Dart uses to create the view; the factory gets
        // the standard codec for creation arguments and the engine's binary messenger.
        binding.getPlatformViewRegistry().registerViewFactory("appeditor/scanner",
                new ScannerViewFactory(StandardMessageCodec.INSTANCE, binding.getBinaryMessenger()));
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
    }
}
