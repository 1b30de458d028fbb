package com.lorretor.android.network;

import com.android.volley.VolleyError;

/**
 * Receives a request's outcome: the (preprocessed) response, or the error and the error
 * response's body ("" when there was none).
 */
public interface RequestCallback {
    /**
     * result has gone through the request's preprocessor, so it may be a String, a parsed JSON
     * value or null.
     */
    void done(Object result, VolleyError error, String errorBody);
}
