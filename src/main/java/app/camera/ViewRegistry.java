package app.camera;

import java.util.ArrayList;

/**
 * Scanner views created by the factory.
 */
public final class ViewRegistry {
    /**
     * Raw, unsynchronized list of ScannerView instances.
     */
    public static final ArrayList views = new ArrayList();
}
