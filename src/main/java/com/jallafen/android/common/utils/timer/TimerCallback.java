/*
 * Receives the start, stop and per-tick events of a HandlerTimer.
 */
package com.jallafen.android.common.utils.timer;

public interface TimerCallback {
    void onStart();

    void onStop();

    void onTick();
}
