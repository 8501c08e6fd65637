/*
 * Deferred zoom change: when it runs, it marks the controller busy and then applies the stored
 * zoom value through setZoom.
 */
package app.camera;

public final class DelayedZoomTask implements Runnable {
    public final CameraController owner;
    public final float zoom;

    public DelayedZoomTask(CameraController controller, float value) {
        owner = controller;
        zoom = value;
    }

    @Override
    public final void run() {
        CameraController controller = owner;
        controller.busy = true;
        controller.setZoom(zoom);
    }
}
