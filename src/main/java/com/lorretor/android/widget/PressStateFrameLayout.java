/*
 * Shows a FrameLayout, and with it all its children, at half opacity while pressed, resetting
 * alpha to 1 on each drawable state change that leaves it unpressed.
 */
package com.lorretor.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that dims while pressed.
 */
public class PressStateFrameLayout extends FrameLayout {
    private static final float PRESSED_ALPHA = 0.5f;

    public PressStateFrameLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        setAlpha(isPressed() ? PRESSED_ALPHA : 1f);
    }
}
