package com.lorretor.android.volley;

import com.android.volley.DefaultRetryPolicy;

/**
 * A DefaultRetryPolicy that tells its settings, so that an executor can copy it for each request.
 */
public class FuzzDefaultRetryPolicy extends DefaultRetryPolicy {
    private final int mInitialTimeoutMs;
    private final int mMaxNumRetries;

    /**
     * The initial timeout and retry count are stored beside the superclass's so they can be read
     * back. The backoff multiplier is not kept here.
     */
    public FuzzDefaultRetryPolicy(final int initialTimeoutMs, final int maxNumRetries, final float backoffMultiplier) {
        super(initialTimeoutMs, maxNumRetries, backoffMultiplier);
        this.mInitialTimeoutMs = initialTimeoutMs;
        this.mMaxNumRetries = maxNumRetries;
    }

    public int getInitialTimeoutMs() {
        return this.mInitialTimeoutMs;
    }

    public int getMaxNumRetries() {
        return this.mMaxNumRetries;
    }
}
