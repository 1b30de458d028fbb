/*
 * Lets a CheckBox take a font by family name through the same loader as TypefacedTextView.
 */
package com.lorretor.android.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * A CheckBox whose font is set by name, as for TypefacedTextView.
 */
public class TypefacedCheckBox extends CheckBox {
    public TypefacedCheckBox(final Context context) {
        super(context);
    }

    public TypefacedCheckBox(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFontName(final String fontName) {
        // Always the normal style; the one-argument setTypeface sets the face without a separate
        // style.
        setTypeface(TypefacedTextView.loadTypeface(fontName, Typeface.NORMAL));
    }
}
