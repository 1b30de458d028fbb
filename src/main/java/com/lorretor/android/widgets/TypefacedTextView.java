package com.lorretor.android.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lorretor.android.util.FZLog;

/**
 * A TextView whose font is set by name: an asset font file (e.g. "fonts/Name.ttf") or else a
 * system font family (e.g. "sans-serif-light").
 */
public class TypefacedTextView extends TextView
{
    private static final String TAG = "TypefacedTextView";

    public TypefacedTextView(final Context context)
    {
        super(context);
    }

    public TypefacedTextView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setFontName(final String fontName)
    {
        setFontName(fontName, Typeface.NORMAL);
    }

    public void setFontName(final String fontName, final int style)
    {
        setTypeface(loadTypeface(getContext(), fontName, style), style);
    }

    /**
     * Never fails: an unknown name gives the default family in the given style.
     */
    static Typeface loadTypeface(final Context context, final String fontName, final int style)
    {
        if (fontName == null)
        {
            return Typeface.defaultFromStyle(style);
        }
        try
        {
            return Typeface.createFromAsset(context.getAssets(), fontName);
        }
        catch (RuntimeException e)
        {
            FZLog.d(TAG, "No asset font " + fontName + ", using the system family");
            return Typeface.create(fontName, style);
        }
    }
}
