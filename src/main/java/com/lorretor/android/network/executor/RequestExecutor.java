package com.lorretor.android.network.executor;

import com.lorretor.android.network.Request;

/**
 * Sends requests over some network stack.
 */
public interface RequestExecutor {
    /**
     * The request already carries its callback; DataRequest sets it before this call.
     */
    void execute(Request request);

    void cancelRequests();

    void cancelRequest(Request request);
}
