package app.tasks;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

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
        throw new UnsupportedOperationException("scanner view: issue 7");
    }
}
