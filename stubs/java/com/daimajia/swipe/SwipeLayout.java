package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Stand-in for daimajia's SwipeLayout (not served here): a FrameLayout whose last child (the
 * surface) slides left over the first child (the bottom view) to reveal it, by a horizontal drag
 * or by open()/close().
 */
public class SwipeLayout extends FrameLayout {

    public enum Status { Middle, Open, Close }

    private final int touchSlop;
    private float downX;
    private float startTranslation;
    private boolean dragging;
    private boolean swipeEnabled = true;

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public Status getOpenStatus() {
        View surface = this.getSurfaceView();
        if (surface == null || surface.getTranslationX() == 0) {
            return Status.Close;
        }
        return surface.getTranslationX() <= -this.getRevealWidth() ? Status.Open : Status.Middle;
    }

    public void open(boolean smooth) {
        this.slideTo(-this.getRevealWidth(), smooth);
    }

    public void close(boolean smooth) {
        this.slideTo(0, smooth);
    }

    /**
     * A disabled layout ignores drags; open()/close() still work.
     */
    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!this.swipeEnabled) {
            return false;
        }
        this.trackTouch(event);
        return this.dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!this.swipeEnabled) {
            return super.onTouchEvent(event);
        }
        this.trackTouch(event);
        return true;
    }

    /**
     * Only a drag toward the left is followed, and the surface stays between 0 and minus the first
     * child's width. daimajia's SwipeLayout can also reveal from other edges through its DragEdge
     * setting.
     */
    private void trackTouch(MotionEvent event) {
        View surface = this.getSurfaceView();
        if (surface == null) {
            return;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                this.downX = event.getX();
                this.startTranslation = surface.getTranslationX();
                this.dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float delta = event.getX() - this.downX;
                if (!this.dragging && Math.abs(delta) > this.touchSlop) {
                    this.dragging = true;
                    this.getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (this.dragging) {
                    surface.setTranslationX(Math.max(-this.getRevealWidth(), Math.min(0, this.startTranslation + delta)));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (this.dragging) {
                    if (surface.getTranslationX() < -this.getRevealWidth() / 2f) {
                        this.open(true);
                    } else {
                        this.close(true);
                    }
                }
                this.dragging = false;
                break;
        }
    }

    private void slideTo(float x, boolean smooth) {
        View surface = this.getSurfaceView();
        if (surface == null) {
            return;
        }
        if (smooth) {
            surface.animate().translationX(x).setDuration(200).start();
        } else {
            surface.setTranslationX(x);
        }
    }

    private View getSurfaceView() {
        return this.getChildCount() > 0 ? this.getChildAt(this.getChildCount() - 1) : null;
    }

    private int getRevealWidth() {
        return this.getChildCount() > 1 ? this.getChildAt(0).getWidth() : 0;
    }
}
