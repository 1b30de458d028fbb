package com.jallafen.android.common.misc;

import android.content.Context;
import android.webkit.WebView;

/**
 * WebView for embedded exercise videos. Inline playback may start without a tap; going fullscreen
 * is handled by a VideoEnabledWebChromeClient set on it.
 */
public class VideoEnabledWebView extends WebView {
    private static final String TAG = "VideoEnabledWebView";

    /**
     * There is only the Context constructor, so this view is built in code and not inflated from
     * an XML layout.
     */
    public VideoEnabledWebView(Context context) {
        super(context);
        getSettings().setMediaPlaybackRequiresUserGesture(false);
    }
}
