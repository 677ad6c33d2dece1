package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second, from start() until stop(). A start() while
 * it runs changes nothing.
 */
public class BlinkHelper implements Runnable {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    public BlinkHelper(Runnable task) {
        this.task = task;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        task.run();
        if (running) {
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    }
}
