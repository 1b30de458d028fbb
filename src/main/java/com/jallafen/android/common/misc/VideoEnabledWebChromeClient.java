package com.jallafen.android.common.misc;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Chrome client that plays a web video fullscreen: the page's custom video view is put into
 * videoView while nonVideoView is hidden, and both are swapped back when the video leaves
 * fullscreen. The callback hears each switch so the screen can change its window flags. The web
 * view itself needs nothing from this client beyond being the one it is set on.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {
    private static final String TAG = "VideoEnabledWebChromeClient";

    /**
     * Called after the views have been swapped, once per switch in either direction.
     */
    public interface ToggledFullscreenCallback {
        void toggledFullscreen(boolean fullscreen);
    }

    private View nonVideoView;
    private ViewGroup videoView;
    private View loadingView;

    private View customView;
    private CustomViewCallback customViewCallback;
    private ToggledFullscreenCallback toggledFullscreenCallback;

    public VideoEnabledWebChromeClient(View nonVideoView, ViewGroup videoView, View loadingView, VideoEnabledWebView webView) {
        this.nonVideoView = nonVideoView;
        this.videoView = videoView;
        this.loadingView = loadingView;
    }

    public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
        this.toggledFullscreenCallback = callback;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // A second fullscreen request while one is showing is refused, as the platform expects.
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }

        customView = view;
        customViewCallback = callback;

        // INVISIBLE rather than GONE keeps the page's layout in place behind the video.
        nonVideoView.setVisibility(View.INVISIBLE);
        // The page's video view fills the whole video container.
        videoView.addView(customView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        videoView.setVisibility(View.VISIBLE);

        if (toggledFullscreenCallback != null) {
            toggledFullscreenCallback.toggledFullscreen(true);
        }
    }

    @Override
    public void onHideCustomView() {
        // Nothing is showing, so a repeated hide swaps no views and fires no callback.
        if (customView == null) {
            return;
        }

        videoView.setVisibility(View.GONE);
        videoView.removeView(customView);
        nonVideoView.setVisibility(View.VISIBLE);

        // Clearing customView below is what lets the next onShowCustomView through.
        if (customViewCallback != null) {
            customViewCallback.onCustomViewHidden();
        }
        customView = null;
        customViewCallback = null;

        if (toggledFullscreenCallback != null) {
            toggledFullscreenCallback.toggledFullscreen(false);
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        // Without a loading view of our own, the platform default is used.
        if (loadingView == null) {
            return super.getVideoLoadingProgressView();
        }
        loadingView.setVisibility(View.VISIBLE);
        return loadingView;
    }
}
