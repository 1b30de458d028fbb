/*
 * Fluent builder around one Request created along with this object. Each setter writes into that
 * Request and returns this, and execute attaches the callback and hands the same Request to the
 * executor.
 */
package com.lorretor.android.network;

import com.lorretor.android.fastparser.FastJSONPreprocessor;
import com.lorretor.android.network.executor.RequestExecutor;

import java.util.Map;

/**
 * Builds a Request and hands it to an executor.
 */
public class DataRequest {
    private final RequestExecutor mExecutor;
    private final Request mRequest = new Request();

    public DataRequest(final RequestExecutor executor) {
        this.mExecutor = executor;
    }

    public Request getRequest() {
        return this.mRequest;
    }

    public DataRequest setUrl(final String url) {
        this.mRequest.setUrl(url);
        return this;
    }

    /**
     * @param methodType a Volley Request.Method value (GET when not set)
     */
    public DataRequest setMethodType(final int methodType) {
        this.mRequest.setMethodType(methodType);
        return this;
    }

    public DataRequest setContentType(final String contentType) {
        this.mRequest.setContentType(contentType);
        return this;
    }

    public DataRequest addHeader(final String key, final String value) {
        this.mRequest.addHeader(key, value);
        return this;
    }

    /**
     * Adds to the params sent (query string for GET, JSON body otherwise).
     */
    public DataRequest setRequestParams(final Map<String, ?> params) {
        // Null params are ignored. putAll merges, so {a=1} followed by {a=2, b=3} leaves {a=2,
        // b=3}.
        if (params != null) {
            this.mRequest.getRequestParams().putAll(params);
        }
        return this;
    }

    public DataRequest addPreprocessor(final FastJSONPreprocessor preprocessor) {
        // Sets rather than adds: a second call replaces the first preprocessor.
        this.mRequest.setPreprocessor(preprocessor);
        return this;
    }

    public void execute(final RequestCallback callback) {
        // The callback is stored on the Request before it is handed over, since it travels with
        // the Request to the executor.
        this.mRequest.setCallback(callback);
        this.mExecutor.execute(this.mRequest);
    }
}
