/*
 * Dims a Button to half opacity while it is pressed; every drawable state change sets alpha again,
 * so releasing it restores full opacity.
 */
package com.lorretor.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A Button that dims while pressed.
 */
public class PressStateButton extends Button {
    private static final float PRESSED_ALPHA = 0.5f;

    public PressStateButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        setAlpha(isPressed() ? PRESSED_ALPHA : 1f);
    }
}
