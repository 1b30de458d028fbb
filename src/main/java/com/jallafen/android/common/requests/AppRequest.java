package com.jallafen.android.common.requests;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.HttpClientStack;
import com.dachev.util.QueryString;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.utils.FuzzyCookieMonster;
import com.lorretor.android.fastparser.FastJSONPreprocessor;
import com.lorretor.android.network.DataRequest;
import com.lorretor.android.network.RequestCallback;
import com.lorretor.android.util.StringUtils;
import com.lorretor.android.volley.VolleyExecutor;

public class AppRequest {

    public final static String GET = "GET:";
    public final static String POST = "POST:";
    public final static String PUT = "PUT:";
    public final static String DELETE = "DELETE:";
    /**
     * Timeouts are in milliseconds: 120 s, 30 s, and 15 s by default.
     */
    public static int LONGEST_TIMEOUT = 120000;
    public static int LONG_TIMEOUT = 30000;
    private static String TAG = "AppRequest";
    private static int sDEFAULT_TIMEOUT = 15000;
    private static VolleyExecutor mExecutor;

    /**
     * The executor is created once and shared; every call resets its retry policy to the default
     * timeout with no retries.
     */
    public static VolleyExecutor getExecutor() {
        if (mExecutor == null) {
            mExecutor = new VolleyExecutor(new HttpClientStack(FuzzyCookieMonster.getClient()));
        }
        mExecutor.setRetryPolicy(new DefaultRetryPolicy(AppRequest.sDEFAULT_TIMEOUT, 0, 1));
        return mExecutor;
    }

    /**
     * The next getExecutor call builds a new executor with a fresh cookie client.
     */
    public static void clearExecutor() {
        mExecutor = null;
    }

    /**
     * Return a new network request to execute
     *
     * @return a new base DataRequest
     */
    static DataRequest getRequest(int timeout) {
        DataRequest request = new DataRequest(getExecutor());
        // The policy is set on the shared executor, so a non-default timeout stays in force until
        // getExecutor resets it.
        mExecutor.setRetryPolicy(new DefaultRetryPolicy(timeout, 0, 1));
        request.getRequest().setTimeOut(timeout);
        return request;
    }

    /**
     * Get a preconfigured request for the provided URL.
     *
     * @param url The base URL
     * @return The request with default security and headers.
     */
    private static DataRequest getRequest(String url, boolean authenticated, int timeout) {
        DataRequest request = getRequest(timeout);
        request.setUrl(url);
        request.setContentType("application/json; charset=utf-8");
        // With no current user or an empty token the request goes out without API-TOKEN and is not
        // blocked here.
        if (authenticated) {
            User user = User.currentUser();
            if (user != null) {
                String authToken = user.getAuthToken();
                //only add header if auth token is available
                if (StringUtils.stringNotNullOrEmpty(authToken)) {
                    request.addHeader("API-TOKEN", authToken);
                }
            }
        }
        request.addHeader("Accept", "application/json");
        request.addHeader("PLATFORM-NAME", "android");
        // Responses are parsed with fastjson before reaching the callback.
        request.addPreprocessor(new FastJSONPreprocessor());
        return request;
    }

    /**
     * Build a request from the provided request object, and execute it, giving the response to the provided callback.
     *
     * @param helper              The request helper describing the parameters of the request and helping to build it.
     * @param authenticated       Does this request require authentication?
     * @param requestCallback     The RequestCallback to notify when it is complete (or fails)
     */
    public static void execute(RequestHelper helper, boolean authenticated, RequestCallback requestCallback, String requestMethodString, Object... urlParams) {
        execute(helper, authenticated, requestCallback, requestMethodString, sDEFAULT_TIMEOUT, urlParams);
    }

    /**
     * Build a request from the provided request object, and execute it, giving the response to the provided callback.
     *
     * @param helper              The request helper describing the parameters of the request and helping to build it.
     * @param authenticated       Does this request require authentication?
     * @param requestCallback     The RequestCallback to notify when it is complete (or fails)
     */
    public static void execute(RequestHelper helper, boolean authenticated, RequestCallback requestCallback, String requestMethodString, Integer timeOut, Object... urlParams) {
        // The timeout is an Integer here but unboxed for getRequest, so passing null throws.
        DataRequest request = getRequest(getHelperUrl(helper, requestMethodString), authenticated, timeOut);
        helper.build(request, urlParams);
        request.execute(requestCallback);
    }

    /**
     * Get a request with all of the security parameters from the provided, build it and execute it with the provided callback.
     *
     * @param url                 The URL to issue the request to
     * @param authenticated       Does this request require authentication?
     * @param requestCallback     The RequestCallback to notify when it is complete (or fails)
     */
    public static void execute(String url, boolean authenticated, RequestCallback requestCallback) {
        getRequest(url, authenticated, sDEFAULT_TIMEOUT).execute(requestCallback);
    }


    /**
     * An empty endpoint leaves the base URL unchanged; otherwise the parts are joined with one
     * slash.
     */
    public static String getHelperUrl(RequestHelper helper, String requestMethodString) {
        String url = helper.getUrl();
        String endpoint = helper.getEndpoint(requestMethodString);
        if (StringUtils.stringNotNullOrEmpty(endpoint)) {
            return url + "/" + endpoint;
        }
        return url;
    }

    public static String getFullHelperUrl(RequestHelper helper, String requestMethodString, Object... urlParams) {
        String url = getHelperUrl(helper, requestMethodString);
        // The query string is added only when the helper returns at least one parameter.
        if (helper.getParams(urlParams) != null && helper.getParams(urlParams).values().size() > 0) {
            url += "?" + QueryString.createQueryString(helper.getParams(urlParams));
        }
        return url;
    }


    public static void getBadges(RequestCallback callback, Object... params) {
        // Badges are requested without the auth token.
        execute(RequestHelper.BADGES, false, callback, "", params);
    }

    public static void getExercises(RequestCallback callback, Object... params) {
        execute(RequestHelper.EXERCISES, true, callback, "", params);
    }

}
