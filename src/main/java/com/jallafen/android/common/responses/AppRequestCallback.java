package com.jallafen.android.common.responses;

import com.android.volley.VolleyError;
import com.lorretor.android.network.RequestCallback;
import com.lorretor.android.util.FZLog;

/**
 * Callback of an AppRequest: onResponse gets the parsed response; a failure goes to onError,
 * which only logs unless overridden.
 */
public abstract class AppRequestCallback<T> implements RequestCallback {

    private static final String TAG = "AppRequestCallback";

    public abstract void onResponse(T response);

    public void onError(VolleyError error, String errorBody) {
        FZLog.e(TAG, error + " " + errorBody);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void done(Object result, VolleyError error, String errorBody) {
        // An error wins even when a result is present. The cast is unchecked, so a result of the
        // wrong type fails only when onResponse is called.
        if (error != null) {
            this.onError(error, errorBody);
        } else {
            this.onResponse((T) result);
        }
    }
}
