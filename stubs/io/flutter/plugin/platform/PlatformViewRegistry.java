// Stand-in for the Flutter engine's PlatformViewRegistry, played by the engine (or its stand-in).
package io.flutter.plugin.platform;

public interface PlatformViewRegistry {
    boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory);
}
