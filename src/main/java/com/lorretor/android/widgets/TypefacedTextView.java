package com.lorretor.android.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose font is set by name: a system font family (e.g. "sans-serif-light").
 */
public class TypefacedTextView extends TextView {
    public TypefacedTextView(final Context context) {
        super(context);
    }

    public TypefacedTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFontName(final String fontName) {
        // A plain setFontName means NORMAL style.
        setFontName(fontName, Typeface.NORMAL);
    }

    public void setFontName(final String fontName, final int style) {
        // The style goes both into the created Typeface and to setTypeface. setTypeface then fakes
        // bold or italic when the family lacks them.
        setTypeface(loadTypeface(fontName, style), style);
    }

    /**
     * Never fails: an unknown name gives the default family in the given style.
     */
    static Typeface loadTypeface(final String fontName, final int style) {
        return Typeface.create(fontName, style);
    }
}
