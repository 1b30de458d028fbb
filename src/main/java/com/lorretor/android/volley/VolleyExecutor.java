package com.lorretor.android.volley;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.Volley;
import com.lorretor.android.common.GlobalContext;
import com.lorretor.android.network.Request;
import com.lorretor.android.network.RequestCallback;
import com.lorretor.android.network.Util;
import com.lorretor.android.network.executor.RequestExecutor;

/**
 * Used to execute volley network calls
 */
public class VolleyExecutor implements RequestExecutor {

    /**
     * Shared instance. Its queue is created on first use and reused after that.
     */
    public static final VolleyExecutor DEFAULT_EXECUTOR = new VolleyExecutor();
    /**
     * 15 s initial timeout with one retry and multiplier 1.0. Volley's DefaultRetryPolicy adds
     * timeout times multiplier, so the retry waits 30 s.
     */
    int MY_SOCKET_TIMEOUT_MS = 15000;

    private RequestQueue mQueue;
    /**
     * Declared after MY_SOCKET_TIMEOUT_MS, so the value 15000 is already set when this initializer
     * runs.
     */
    private RetryPolicy mRetryPolicy = new FuzzDefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, 1, 1.0f);
    private HttpStack mClientStack;

    public VolleyExecutor() {
    }

    /***
     * Pass in a volley request stack you would like to use
     * @param clientStack new HttpClientStack(AndroidHttpClient.newInstance("userAgent"))
     */
    public VolleyExecutor(HttpStack clientStack) {
        mClientStack = clientStack;
    }

    @Override
    public void execute(final Request request) {
        execute(request, "");
    }

    public void execute(final Request request, String tag) {
        RequestQueue queue = getQueue(request.getContext());

        // Evicts the cached entry keyed by the unformatted URL before each send.
        mQueue.getCache().remove(request.getUrl());

        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                RequestCallback callback = request.getCallback();
                if (callback != null)
                    callback.done(request.getPreproccesor(response), null, null);
                request.cleanup();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String data = "";

                try {
                    // networkResponse is null for timeouts and connection failures. The exception
                    // is dropped and data stays "".
                    data = new String(error.networkResponse.data);
                } catch (Throwable e) {

                }

                RequestCallback callback = request.getCallback();
                if (callback != null)
                    callback.done(null, error, data);
                request.cleanup();
            }
        };

        int method = request.getMethodType();
        String formattedURL = queuedURL(request);

        com.android.volley.Request volleyRequest = VolleyRequestHelper.generateRequest(method, formattedURL, listener, errorListener, request);

        RetryPolicy retryPolicy = mRetryPolicy;
        // A fresh DefaultRetryPolicy is built per request, because a retry policy keeps
        // per-request state such as the current timeout and retry count. A custom policy set
        // through setRetryPolicy is shared as is.
        if (mRetryPolicy instanceof FuzzDefaultRetryPolicy) {
            FuzzDefaultRetryPolicy fuzzDefaultRetryPolicy = (FuzzDefaultRetryPolicy) mRetryPolicy;
            retryPolicy = new DefaultRetryPolicy(
                    fuzzDefaultRetryPolicy.getInitialTimeoutMs(),
                    fuzzDefaultRetryPolicy.getMaxNumRetries(),
                    fuzzDefaultRetryPolicy.getBackoffMultiplier());
        }
        volleyRequest.setRetryPolicy(retryPolicy);
        // Null and empty tags both leave the request untagged.
        if (tag != null && !tag.equals(""))
            volleyRequest.setTag(tag);
        queue.add(volleyRequest);
    }

    @Override
    public void cancelRequests() {
        // The filter matches everything, so every queued request is cancelled, including those
        // queued by other callers.
        getQueue().cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(com.android.volley.Request<?> request) {
                return true;
            }
        });
    }

    @Override
    public void cancelRequest(final Request r) {
        getQueue().cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(com.android.volley.Request<?> request) {
                // Compares against the URL the request was queued under, ignoring case.
                return queuedURL(r).equalsIgnoreCase(request.getUrl());
            }
        });
    }

    /**
     * The URL a request is queued under: only GET gets the params appended to it.
     */
    private static String queuedURL(Request request) {
        if (request.getMethodType() == com.android.volley.Request.Method.GET)
            return Util.formatURL(request.getUrl(), request.getRequestParams());
        return request.getUrl();
    }

    /**
     * cancels the requests with the given tag
     */
    public void cancelRequests(final String objectTag) {
        cancelRequestsByObjectTag(objectTag);
    }

    /**
     * cancels the requests with the given tag
     *
     * @param objectTag wraps object in a tag if you have a special request
     *                  that you need to cancel (object must have a valid
     *                  equals method)
     */
    public void cancelRequestsByObjectTag(final Object objectTag) {
        getQueue().cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(com.android.volley.Request<?> request) {
                Object tag = request.getTag();
                // Matching uses equals, so the tag's type must implement it meaningfully.
                return tag != null && tag.equals(objectTag);
            }
        });
    }

    /**
     * overwrite default retry policy on the VolleyRequests
     */
    public void setRetryPolicy(RetryPolicy retryPolicy) {
        // The new policy applies only to requests executed afterwards.
        mRetryPolicy = retryPolicy;
    }

    public RequestQueue getQueue() {
        return getQueue(GlobalContext.getContext());
    }

    private RequestQueue getQueue(Context context) {
        // The queue is built from the first request's context, or the app's when the queue is used
        // before any request. The stack chosen then stays for the life of this executor.
        if (mQueue == null) {
            if (mClientStack == null) {
                mQueue = Volley.newRequestQueue(context);
            } else {
                mQueue = Volley.newRequestQueue(context, mClientStack);
            }
        }
        return mQueue;
    }

}
