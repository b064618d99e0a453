/*
 * Repeats an action on the main looper every 500 ms between start() and stop(). Each tick runs the
 * action and reposts itself, and stop() clears the flag and removes the pending post.
 */
package com.mivorio.dev241078.app226678;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop(); the screens use it
 * to blink the time view while playback is paused.
 */
public class BlinkTimer {
    private static final long INTERVAL = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public BlinkTimer(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    action.run();
                    handler.postDelayed(this, INTERVAL);
                }
            }
        };
    }

    public void start() {
        // A second start() while running is ignored, so two chains of ticks never run at once.
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
