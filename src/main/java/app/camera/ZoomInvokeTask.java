/*
 * Forwards a zoom value to the view's channel as a "zoom" method call with the value widened to a
 * Double. It skips the call if its generation no longer matches the controller's sessionId or the
 * view has been disposed.
 */
package app.camera;

public final class ZoomInvokeTask implements Runnable {
    public final CameraController owner;
    public final int generation;
    public final float zoom;

    public ZoomInvokeTask(CameraController controller, int gen, float value) {
        owner = controller;
        generation = gen;
        zoom = value;
    }

    @Override
    public final void run() {
        CameraController controller = owner;
        int token = generation;
        float value = zoom;
        if (token != controller.sessionId) {
            return;
        }
        ScannerView view = controller.view;
        if (view.disposed) {
            return;
        }
        view.channel.invokeMethod("zoom", Double.valueOf((double) value));
    }
}
