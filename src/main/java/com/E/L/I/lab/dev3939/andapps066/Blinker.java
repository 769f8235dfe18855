package com.E.L.I.lab.dev3939.andapps066;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every 500 ms on the UI thread until stopped; the screens use it to blink the paused
 * time.
 */
public final class Blinker {
    private static final long INTERVAL_MS = 500;

    private final Handler handler;
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Reschedules after each tick, so ticks are 500 ms plus the tick's run time apart.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
        handler = new Handler(Looper.getMainLooper());
    }

    public void start() {
        // A second start while running does not start a second loop. The first tick comes 500 ms
        // after start.
        if (!running) {
            running = true;
            handler.postDelayed(loop, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        // Drops the pending tick, so a later start waits a full 500 ms again.
        handler.removeCallbacks(loop);
    }
}
