/*
 * Holds a singleton that builds URLs, sends GET, POST, PUT and DELETE requests with OkHttp and
 * resolves each through ApiResolvedCallback. Each GET passes through a cache policy, which decides
 * whether the answer comes from Cache, from the network, or from the network with Cache as
 * fallback. Every successful GET with a body is written back to Cache under its URL. The other
 * methods send params as a JSON body and are never cached. A failure carries the server's error
 * text when a JSON body gives one.
 */
package com.jallafen.android.common.services;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.utils.ListUtils;
import com.lorretor.android.util.StringUtils;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dispatcher;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The app's client for its API server. Every call carries API-TOKEN (the current user's token),
 * Accept: application/json and PLATFORM-NAME: android. Callbacks arrive later on the main thread,
 * once per call. A GET's full URL (base + path + sorted query) is also its Cache key.
 */
public class Api {

    private static final String TAG = "Api";
    /**
     * Content type of every JSON body built by jsonBody.
     */
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    private static Api instance;

    /**
     * Main-looper handler through which deliver posts each result.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Short-timeout client used by every request method of this class.
     */
    private final OkHttpClient client;
    /**
     * Long timeouts and its own dispatcher, for the background resource pass (which can cancel
     * its calls without touching the others).
     */
    public final OkHttpClient patientClient;

    public enum HTTPCachePolicy {
        /** network only; the answer still refreshes the cache */
        Ignore,
        /** the cached answer when there is one, else the network */
        PriorityCache,
        /** the network, and the cached answer when the network fails */
        PriorityFresh,
        /** the network while connected, the cache while offline */
        XOR,
        /** the cache only; an error when nothing is cached */
        Exclusive
    }

    public interface ApiResolvedCallback {
        void onResolved(Throwable error, ApiResponse response);
    }

    /**
     * Body of a resolved call. result is a slot for the caller's own parsed form of the json and
     * stays null until setResult is called.
     */
    public static class ApiResponse<T> {

        private final Object json;
        private T result;

        public ApiResponse(int statusCode, Object json) {
            this.json = json;
        }

        /**
         * The parsed body: a JSONObject or JSONArray (null for an empty body).
         */
        public Object getJson() {
            return this.json;
        }

        public T getResult() {
            return this.result;
        }

        @SuppressWarnings("unchecked")
        public void setResult(Object result) {
            this.result = (T) result;
        }
    }

    public static synchronized Api getInstance() {
        if (Api.instance == null) {
            Api.instance = new Api();
        }
        return Api.instance;
    }

    private Api() {
        // Runs on every request of both clients. header() replaces any same-named header the
        // caller set rather than adding a second one.
        Interceptor headers = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request.Builder builder = chain.request().newBuilder();
                User user = User.currentUser();
                // Without a signed-in user, or with an empty token, the call goes out with no
                // API-TOKEN.
                if (user != null && StringUtils.stringNotNullOrEmpty(user.getAuthToken())) {
                    builder.header("API-TOKEN", user.getAuthToken());
                }
                builder.header("Accept", "application/json");
                builder.header("PLATFORM-NAME", "android");
                return chain.proceed(builder.build());
            }
        };

        this.client = new OkHttpClient.Builder()
                .addInterceptor(headers)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
        // newBuilder keeps the header interceptor and shares the connection pool. Only the
        // timeouts and the dispatcher differ.
        this.patientClient = this.client.newBuilder()
                .dispatcher(new Dispatcher())
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .build();
    }

    /*
     * URLs
     */

    /**
     * Settings.apiBaseUrl() + "/" + path, plus "?" and the query when params has entries. Keys are
     * sorted, so the same params always give the same string (it is a Cache key).
     */
    public String urlWithPath(String path, Map<String, ?> params) {
        return this.urlWithQuery(Settings.apiBaseUrl() + "/" + path, params);
    }

    private String urlWithQuery(String url, Map<String, ?> params) {
        if (params == null || params.isEmpty()) {
            return url;
        }
        StringBuilder query = new StringBuilder();
        // TreeMap sorts the keys: {term: "a b", page: 2} always gives "page=2&term=a%20b",
        // whatever the map's iteration order. A null value becomes an empty string.
        for (Map.Entry<String, ?> entry : new TreeMap<String, Object>(params).entrySet()) {
            query.append(query.length() == 0 ? "" : "&")
                    .append(Api.encode(entry.getKey()))
                    .append('=')
                    .append(Api.encode(entry.getValue() == null ? "" : String.valueOf(entry.getValue())));
        }
        // A base that already has a query gets the new pairs after "&".
        return url + (url.contains("?") ? "&" : "?") + query;
    }

    private static String encode(String value) {
        try {
            // URLEncoder writes spaces as "+", and they are turned into %20 here. A literal plus
            // was already written as %2B, so only spaces change.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported by the JVM, so this is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /*
     * Requests
     */

    /**
     * The cached answer for this URL and params, or null; makes no request.
     */
    public Object get(String url, Map<String, ?> params) {
        // The key is built the same way as in the GET below, so this reads what a GET with the
        // same url and params stored.
        return Cache.getInstance().getJson(this.urlWithQuery(url, params));
    }

    public void get(String url, Map<String, ?> params, HTTPCachePolicy cachePolicy, final ApiResolvedCallback callback) {
        final String fullUrl = this.urlWithQuery(url, params);
        Cache cache = Cache.getInstance();

        // Exclusive never touches the network. PriorityCache goes to it only when the cache has no
        // entry, and XOR only when online. Ignore and PriorityFresh always do.
        switch (cachePolicy) {
            case Exclusive:
                this.deliverCached(fullUrl, null, callback);
                return;
            case PriorityCache:
                if (cache.contains(fullUrl)) {
                    this.deliverCached(fullUrl, null, callback);
                    return;
                }
                break;
            case XOR:
                if (!this.isConnected()) {
                    this.deliverCached(fullUrl, null, callback);
                    return;
                }
                break;
            default:
                break;
        }

        // Only PriorityFresh falls back to the cache on failure. Under every policy that reaches
        // the network, a successful answer with a body is still stored under fullUrl by enqueue.
        final boolean cacheOnFailure = cachePolicy == HTTPCachePolicy.PriorityFresh;
        Request request = new Request.Builder().url(fullUrl).get().build();
        this.enqueue(this.client, request, fullUrl, cacheOnFailure, callback);
    }

    public void post(String url, Object params, ApiResolvedCallback callback) {
        // Non-GET requests pass a null cacheKey, so their answers are never stored. Null params
        // send "{}".
        Request request = new Request.Builder().url(url).post(Api.jsonBody(params)).build();
        this.enqueue(this.client, request, null, false, callback);
    }

    public void put(String url, Object params, ApiResolvedCallback callback) {
        Request request = new Request.Builder().url(url).put(Api.jsonBody(params)).build();
        this.enqueue(this.client, request, null, false, callback);
    }

    public void delete(String url, Object params, ApiResolvedCallback callback) {
        Request.Builder builder = new Request.Builder().url(url);
        // Without params the DELETE has no body at all, unlike POST and PUT, which send "{}".
        if (params == null) {
            builder.delete();
        } else {
            builder.delete(Api.jsonBody(params));
        }
        this.enqueue(this.client, builder.build(), null, false, callback);
    }

    /**
     * Sends a request built by the caller (e.g. a multipart upload); the usual headers are added.
     */
    public void request(Request request, ApiResolvedCallback callback) {
        this.enqueue(this.client, request, null, false, callback);
    }

    public static <T> List<T> jsonArrayToList(JSONArray array, Class<T> type) {
        return ListUtils.getListFromJson(type, array, new ArrayList<T>());
    }

    /*
     * Helpers
     */

    private static RequestBody jsonBody(Object params) {
        return RequestBody.create(Api.JSON_TYPE, params == null ? "{}" : JSON.toJSONString(params));
    }

    /**
     * cacheKey: where a successful answer is stored (GETs only); cacheOnFailure: answer from the
     * cache when the request fails and the cache holds that URL.
     */
    private void enqueue(OkHttpClient httpClient, final Request request, final String cacheKey, final boolean cacheOnFailure, final ApiResolvedCallback callback) {
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Transport failures (no route, timeout, cancellation) land here without any
                // response.
                Log.e(Api.TAG, request.method() + " " + request.url() + " " + e.getMessage());
                Api.this.fail(e, cacheKey, cacheOnFailure, callback);
            }

            @Override
            public void onResponse(Call call, Response response) {
                Object json = null;
                Throwable error = null;
                try {
                    // The body is read fully before the response is closed in finally. A
                    // whitespace-only body counts as empty and gives null json.
                    String body = response.body() == null ? "" : response.body().string();
                    json = body.trim().isEmpty() ? null : JSON.parse(body);
                    if (!response.isSuccessful()) {
                        // A non-2xx status is an error even when the body parsed, with the
                        // server's text as its message.
                        error = new Exception(Api.errorMessage(json, response));
                    }
                } catch (Exception e) {
                    // A failure reading or parsing a 2xx body reports that exception itself. On a
                    // non-2xx answer it falls back to the status line, since the body gave no
                    // usable text.
                    error = response.isSuccessful() ? e : new Exception(Api.errorMessage(null, response));
                } finally {
                    response.close();
                }

                if (error != null) {
                    Log.e(Api.TAG, request.method() + " " + request.url() + " " + error.getMessage());
                    Api.this.fail(error, cacheKey, cacheOnFailure, callback);
                    return;
                }
                // Null json (an empty body) is not cached, so an earlier cached answer for the URL
                // stays.
                if (cacheKey != null && json != null) {
                    Map<String, Serializable> userInfo = new HashMap<String, Serializable>();
                    userInfo.put("url", cacheKey);
                    Cache.getInstance().putJson(cacheKey, json, userInfo);
                }
                Api.this.deliver(null, new ApiResponse(response.code(), json), callback);
            }
        });
    }

    private void fail(Throwable error, String cacheKey, boolean cacheOnFailure, ApiResolvedCallback callback) {
        // contains is checked first, and deliverCached still handles a null entry by passing the
        // original network error on.
        if (cacheOnFailure && Cache.getInstance().contains(cacheKey)) {
            this.deliverCached(cacheKey, error, callback);
        } else {
            this.deliver(error, null, callback);
        }
    }

    private void deliverCached(String url, Throwable networkError, ApiResolvedCallback callback) {
        Object json = Cache.getInstance().getJson(url);
        if (json == null) {
            // The network error, when there is one, is preferred to the generic message, so the
            // caller learns why the request failed.
            this.deliver(networkError != null ? networkError : new Exception("No cached data for " + url), null, callback);
        } else {
            // Cached answers are reported as status 200.
            this.deliver(null, new ApiResponse(200, json), callback);
        }
    }

    private void deliver(final Throwable error, final ApiResponse response, final ApiResolvedCallback callback) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                // Exactly one of error and response is non-null in every call made here.
                callback.onResolved(error, response);
            }
        });
    }

    /**
     * The server's own words ("error" or "message" of a JSON body) when it gave any.
     */
    private static String errorMessage(Object json, Response response) {
        if (json instanceof JSONObject) {
            JSONObject body = (JSONObject) json;
            for (String key : new String[]{"error", "message"}) {
                // Only non-empty string values count. {"error": "", "message": "Token expired"}
                // gives "Token expired", while {"error": {"code": 5}} is skipped.
                if (body.get(key) instanceof String && !body.getString(key).isEmpty()) {
                    return body.getString(key);
                }
            }
        }
        // A fallback such as "HTTP 500 Internal Server Error", built from the status code and the
        // reason phrase.
        return "HTTP " + response.code() + " " + response.message();
    }

    private boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) Application.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // Having no active network means offline, which sends XOR requests to the cache.
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
