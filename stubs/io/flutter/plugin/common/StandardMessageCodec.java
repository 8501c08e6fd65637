// Stand-in for the Flutter engine's StandardMessageCodec; the stand-in messenger passes values
// unencoded, so the codec only has to exist.
package io.flutter.plugin.common;

public final class StandardMessageCodec {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
