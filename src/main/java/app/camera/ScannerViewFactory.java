/*
 * create builds a ScannerView from the context, the messenger, the view id and the creation args,
 * adds it to ViewRegistry.views and returns it to Flutter.
 */
package app.camera;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

/**
 * Creates native camera scanner views for Flutter platform-view embedding.
 */
public final class ScannerViewFactory extends PlatformViewFactory {
    public final BinaryMessenger messenger;

    public ScannerViewFactory(StandardMessageCodec messageCodec, BinaryMessenger messenger) {
        super(messageCodec);
        this.messenger = messenger;
    }

    @Override
    public final PlatformView create(Context context, int viewId, Object args) {
        ScannerView view = new ScannerView(context, messenger, viewId, args);
        // Every call adds its view, and nothing here removes entries from the list.
        ViewRegistry.views.add(view);
        return view;
    }
}
