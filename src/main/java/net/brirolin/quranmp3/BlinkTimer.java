/*
 * Repeats a callback on the main thread until stopped: start() runs it at once, and each run posts
 * the next one 500 ms after the tick returns.
 */
package net.brirolin.quranmp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop().
 */
final class BlinkTimer {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // The interval counts from the end of tick, so a slow tick makes the period longer
            // than 500 ms.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Restarting drops the pending tick first, so the loop is never scheduled twice.
     */
    void start() {
        handler.removeCallbacks(loop);
        handler.post(loop);
    }

    void stop() {
        handler.removeCallbacks(loop);
    }
}
