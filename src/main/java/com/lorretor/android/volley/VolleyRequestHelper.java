/*
 * Wraps a Request as a Volley StringRequest: the overrides hand Volley the Request's headers, body
 * and content type when it asks, the answer is decoded by its declared charset, and a positive
 * timeout replaces Volley's retrying with a single timed attempt.
 */
package com.lorretor.android.volley;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.lorretor.android.network.Request;

import java.nio.charset.Charset;
import java.util.Map;

/**
 * Turns a Request into a Volley request carrying its headers, content type, body and timeout.
 */
public class VolleyRequestHelper {
    public static com.android.volley.Request<String> generateRequest(final int method, final String url,
            final Response.Listener<String> listener, final Response.ErrorListener errorListener, final Request request) {
        StringRequest volleyRequest = new StringRequest(method, url, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                return request.getHeaders();
            }

            @Override
            public String getBodyContentType() {
                // A null content type falls back to the StringRequest default.
                return request.getContentType() != null ? request.getContentType() : super.getBodyContentType();
            }

            @Override
            public byte[] getBody() {
                return request.getBody();
            }

            /**
             * Text without a charset in its content type is read as UTF-8.
             */
            @Override
            protected Response<String> parseNetworkResponse(final NetworkResponse response) {
                // Charset.forName throws on a charset name it doesn't know.
                String text = new String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers, "UTF-8")));
                return Response.success(text, HttpHeaderParser.parseCacheHeaders(response));
            }
        };
        if (request.getTimeOut() > 0) {
            // Zero retries and a multiplier of 1 mean one attempt: a timeout of 5000 fails after
            // 5000 ms with no second try, while a timeout of zero or less keeps Volley's default
            // policy.
            volleyRequest.setRetryPolicy(new DefaultRetryPolicy(request.getTimeOut(), 0, 1f));
        }
        return volleyRequest;
    }
}
