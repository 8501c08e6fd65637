// Stand-in for the Flutter engine's BinaryMessenger: it carries method calls between native
// channels and whoever plays the Dart side, without encoding them.
package io.flutter.plugin.common;

/**
 * Flutter's messenger sends ByteBuffers to BinaryMessageHandlers instead.
 */
public interface BinaryMessenger {
    /** A native-to-Dart call on the named channel. */
    void send(String channel, MethodCall call);

    /** Sets (or clears, with null) the handler that Dart-to-native calls on the channel reach. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
