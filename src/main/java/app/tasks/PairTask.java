/*
 * Quits the two threads in order, first then second, without waiting for either to end.
 */
package app.tasks;

import android.os.HandlerThread;

/** Kind 22: quits the scanner's two worker threads. */
public final class PairTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public PairTask(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    /**
     * quitSafely handles messages already due, drops delayed ones due later and returns at once,
     * so both threads may still be running afterwards.
     */
    @Override
    public void run() {
        ((HandlerThread) first).quitSafely();
        ((HandlerThread) second).quitSafely();
    }
}
