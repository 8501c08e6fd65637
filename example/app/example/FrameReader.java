/*
 * Lets a test feed grey frames to code that reads camera images under Robolectric. A caller stores
 * a frame with deliver, which posts to the reader's surface. The listener call that results then
 * fetches the frame through acquireLatestImage, which wraps whatever the three static fields hold
 * at that moment. The fields are shared by every reader instance, so only one frame is current at
 * a time.
 */
package app.example;

import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageReader;

import java.nio.ByteBuffer;

/**
 * Reader stand-in: Robolectric's reader images have no planes, so the latest image is the grey
 * frame given to {@link #deliver}, as one luminance plane.
 */
@Implements(ImageReader.class)
public class FrameReader extends ShadowImageReader {
    static volatile byte[] pixels;
    static volatile int width;
    static volatile int height;

    /** Sets the frame and posts to the reader's surface, which calls its registered listener. */
    public static void deliver(ImageReader reader, byte[] grey, int w, int h) {
        pixels = grey;
        width = w;
        height = h;
        Surface surface = reader.getSurface();
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
    }

    @Implementation
    protected Image acquireLatestImage() {
        // Each field is read once into a local, so an image already handed out keeps its frame
        // when deliver later stores a new one.
        byte[] data = pixels;
        int w = width;
        int h = height;
        return new Image() {
            public int getFormat() { return 35; }
            public int getWidth() { return w; }
            public int getHeight() { return h; }
            public long getTimestamp() { return 0; }
            public int getTransform() { return 0; }
            public int getScalingMode() { return 0; }
            public void close() {}
            public Plane[] getPlanes() {
                return new Plane[] {new Plane() {
                    // The plane is laid out as rows of w bytes with one byte per pixel, read
                    // straight from the delivered array.
                    public int getRowStride() { return w; }
                    public int getPixelStride() { return 1; }
                    public ByteBuffer getBuffer() { return ByteBuffer.wrap(data); }
                }};
            }
        };
    }
}
