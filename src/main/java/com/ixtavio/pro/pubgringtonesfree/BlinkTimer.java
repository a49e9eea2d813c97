/*
 * Calls tick on the handler's thread every 500 ms: loop runs tick and then posts itself again with
 * a delay, and start makes the first call right away.
 */
package com.ixtavio.pro.pubgringtonesfree;

import android.os.Handler;

/** Runs its tick on the main thread every half second from start until stop. */
public class BlinkTimer {
    /**
     * Handler() binds to the looper of the thread that creates it, so the timer must be built on a
     * looper thread.
     */
    private final Handler handler = new Handler();
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, 500);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // Removing pending runs first keeps repeated start calls from running two loops.
        handler.removeCallbacks(loop);
        handler.post(loop);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
