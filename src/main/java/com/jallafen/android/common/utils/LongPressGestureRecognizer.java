package com.jallafen.android.common.utils;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Touch listener that tells its delegate when a view is held for the long-press time. A touch that
 * ended in a long press is consumed, so the view's click does not fire as well.
 */
public class LongPressGestureRecognizer implements View.OnTouchListener {

    public interface LongPressDelegate {
        void onButtonLongPress(View view);
    }

    private final LongPressDelegate delegate;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pending;
    private boolean fired;

    public LongPressGestureRecognizer(LongPressDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean onTouch(final View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                this.fired = false;
                this.pending = new Runnable() {
                    @Override
                    public void run() {
                        LongPressGestureRecognizer.this.fired = true;
                        LongPressGestureRecognizer.this.delegate.onButtonLongPress(view);
                    }
                };
                this.handler.postDelayed(this.pending, ViewConfiguration.getLongPressTimeout());
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                this.handler.removeCallbacks(this.pending);
                if (this.fired) {
                    view.setPressed(false);
                    return true;
                }
                return false;
            default:
                return false;
        }
    }
}
