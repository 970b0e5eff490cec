/*
 * Repeats a task on the main thread: start posts a self-rescheduling tick, each tick runs the task
 * and then posts itself again, and stop removes the pending tick, which ends the chain.
 */
package com.ixronia.Cheikh_Khalid_AlRachid;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every 500 ms between start() and stop(), e.g. to flash a label.
 */
public class BlinkController {

    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkController(Runnable task) {
        this.task = task;
    }

    /** The first run comes one interval from now; starting again restarts the interval. */
    public void start() {
        // Removing first keeps a single chain, since two pending ticks would run the task twice
        // per interval.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
