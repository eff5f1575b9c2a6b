/*
 * Repeats a callback on the main looper. The runnable runs the tick and then reposts itself, so
 * ticks keep coming every interval until stop() removes the pending post.
 */
package com.mivorio.dev746621.app857611;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second between start() and stop(). */
public class BlinkController {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loop;

    public BlinkController(final Runnable tick) {
        loop = new Runnable() {
            @Override
            public void run() {
                tick.run();
                // Reposting after the tick makes the 500 ms gap run from the end of one tick to
                // the start of the next.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    /** Starting while started keeps one loop going. */
    public void start() {
        // Dropping any pending post first leaves at most one copy queued; the first tick comes
        // after a full interval, not at once.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
