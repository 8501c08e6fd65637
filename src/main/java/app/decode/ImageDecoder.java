package app.decode;

import java.util.ArrayList;

/** The cross-frame filter between the decoder and the results sent to Dart. */
public final class ImageDecoder {
    public final int capacity;
    public final Object items = new ArrayList();
    public int counter;

    public ImageDecoder(int capacity, byte mode) {
        this.capacity = capacity;
    }

    public ArrayList filter(ArrayList detections) {
        throw new UnsupportedOperationException("scanner view: issue 7");
    }
}
