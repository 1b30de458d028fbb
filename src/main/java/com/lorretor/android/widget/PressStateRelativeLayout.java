/*
 * Gives a RelativeLayout half opacity while pressed and full opacity otherwise, recomputed on
 * every drawable state change.
 */
package com.lorretor.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that dims while pressed.
 */
public class PressStateRelativeLayout extends RelativeLayout {
    private static final float PRESSED_ALPHA = 0.5f;

    public PressStateRelativeLayout(final Context context) {
        super(context);
    }

    public PressStateRelativeLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The constructors pass straight through, so it can be built in code, inflated from XML, or
     * given a default style.
     */
    public PressStateRelativeLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        setAlpha(isPressed() ? PRESSED_ALPHA : 1f);
    }
}
