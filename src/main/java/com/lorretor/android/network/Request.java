package com.lorretor.android.network;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.lorretor.android.common.GlobalContext;
import com.lorretor.android.fastparser.FastJSONPreprocessor;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a DataRequest sends: URL, method (a Volley Request.Method value), headers, params, timeout,
 * and how the response is preprocessed before it reaches the callback. The params go in the URL
 * for GET and as a JSON body otherwise.
 */
public class Request {
    private String mUrl;
    /**
     * GET unless setMethodType is called.
     */
    private int mMethodType = com.android.volley.Request.Method.GET;
    private String mContentType;
    /**
     * A header added again under the same key replaces the earlier value.
     */
    private final Map<String, String> mHeaders = new HashMap<>();
    /**
     * Keeps the params in the order they were added.
     */
    private final Map<String, Object> mRequestParams = new LinkedHashMap<>();
    /**
     * 0 until set.
     */
    private int mTimeOut;
    private FastJSONPreprocessor mPreprocessor;
    private RequestCallback mCallback;

    public Context getContext() {
        // Null until GlobalContext.setContext has run.
        return GlobalContext.getContext();
    }

    public String getUrl() {
        return this.mUrl;
    }

    void setUrl(final String url) {
        this.mUrl = url;
    }

    public int getMethodType() {
        return this.mMethodType;
    }

    void setMethodType(final int methodType) {
        this.mMethodType = methodType;
    }

    public String getContentType() {
        return this.mContentType;
    }

    void setContentType(final String contentType) {
        this.mContentType = contentType;
    }

    public Map<String, String> getHeaders() {
        // A copy: changing it leaves the request's headers as they are.
        return new HashMap<>(this.mHeaders);
    }

    void addHeader(final String key, final String value) {
        this.mHeaders.put(key, value);
    }

    public Map<String, Object> getRequestParams() {
        // The live map, not a copy; DataRequest adds params straight into it.
        return this.mRequestParams;
    }

    /**
     * The params as JSON for every method but GET; null when there are none.
     */
    public byte[] getBody() {
        // GET never has a body, and an empty param map sends none for any method.
        if (this.mMethodType == com.android.volley.Request.Method.GET || this.mRequestParams.isEmpty()) {
            return null;
        }
        // The JSON is sent as UTF-8 bytes. The content type is kept separately and not set here.
        return JSON.toJSONString(this.mRequestParams).getBytes(StandardCharsets.UTF_8);
    }

    public int getTimeOut() {
        return this.mTimeOut;
    }

    public void setTimeOut(final int timeOut) {
        this.mTimeOut = timeOut;
    }

    void setPreprocessor(final FastJSONPreprocessor preprocessor) {
        this.mPreprocessor = preprocessor;
    }

    /**
     * The response as the preprocessor makes it; the plain string without one.
     */
    public Object getPreproccesor(final String response) {
        // Without a preprocessor the result is the raw String. With one, the result may be null.
        return this.mPreprocessor != null ? this.mPreprocessor.process(response) : response;
    }

    public RequestCallback getCallback() {
        return this.mCallback;
    }

    void setCallback(final RequestCallback callback) {
        this.mCallback = callback;
    }

    /**
     * Called once the callback has the outcome; drops the callback so it is not held longer.
     */
    public void cleanup() {
        // After this, getCallback returns null.
        this.mCallback = null;
    }
}
