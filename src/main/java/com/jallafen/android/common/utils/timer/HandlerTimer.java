/*
 * Posts a runnable on the main looper every interval milliseconds and forwards start, stop and
 * each tick to a TimerCallback. The running flag and removeCallbacks together keep at most one
 * chain of ticks queued.
 */
package com.jallafen.android.common.utils.timer;

import android.os.Handler;
import android.os.Looper;

/**
 * Repeating timer on the main thread: after start(interval) the callback gets onTick every
 * interval milliseconds until stop().
 */
public class HandlerTimer {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private TimerCallback callback;
    private long interval;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!HandlerTimer.this.running) {
                return;
            }
            // The next tick is queued before onTick runs, so a callback that calls stop() removes
            // it again and the timer halts.
            HandlerTimer.this.handler.postDelayed(this, HandlerTimer.this.interval);
            if (HandlerTimer.this.callback != null) {
                HandlerTimer.this.callback.onTick();
            }
        }
    };

    public void setCallback(TimerCallback callback) {
        this.callback = callback;
    }

    public void start(long interval) {
        // Dropping a pending tick lets start be called while running: the timer restarts with the
        // new interval instead of ticking twice.
        this.handler.removeCallbacks(this.tick);
        this.interval = interval;
        this.running = true;
        if (this.callback != null) {
            this.callback.onStart();
        }
        this.handler.postDelayed(this.tick, interval);
    }

    public void stop() {
        boolean wasRunning = this.running;
        this.running = false;
        this.handler.removeCallbacks(this.tick);
        if (wasRunning && this.callback != null) {
            this.callback.onStop();
        }
    }
}
