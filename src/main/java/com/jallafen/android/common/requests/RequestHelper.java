package com.jallafen.android.common.requests;

import com.android.volley.Request;
import com.jallafen.android.common.services.Settings;
import com.lorretor.android.network.DataRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * The API endpoints reached through AppRequest (volley): each names its HTTP method, its path
 * under the API base URL, and how the caller's arguments become its params (query for GET, JSON
 * body otherwise).
 */
public enum RequestHelper {

    BADGES(Request.Method.GET, "badges"),
    EXERCISES(Request.Method.GET, "exercises"),
    /**
     * Argument: the search term.
     */
    SEARCH_GYMS(Request.Method.GET, "gyms/search") {
        @Override
        public Map<String, ?> getParams(Object... urlParams) {
            Map<String, Object> params = new HashMap<String, Object>();
            // Arguments are read by position; too few throws ArrayIndexOutOfBoundsException.
            params.put("term", urlParams[0]);
            return params;
        }
    },
    /**
     * Arguments: the first and last notification time (epoch seconds) to mark read.
     */
    READ_NOTIFICATIONS(Request.Method.PUT, "notifications/read") {
        @Override
        public Map<String, ?> getParams(Object... urlParams) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("from", urlParams[0]);
            params.put("to", urlParams[1]);
            return params;
        }
    },
    /**
     * Argument: the map of settings keys to 1/0.
     */
    UPDATE_USER_SETTINGS(Request.Method.PUT, "users/settings") {
        @Override
        public Map<String, ?> getParams(Object... urlParams) {
            // The caller's map is sent as given. The cast is unchecked, and anything other than a
            // Map throws ClassCastException.
            return (Map<String, ?>) urlParams[0];
        }
    };

    private final int mMethod;
    private final String mEndpoint;

    RequestHelper(int method, String endpoint) {
        this.mMethod = method;
        this.mEndpoint = endpoint;
    }

    /**
     * The same base URL for every endpoint; the path comes from getEndpoint.
     */
    public String getUrl() {
        return Settings.apiBaseUrl();
    }

    /**
     * @param methodString "" or one of AppRequest.GET/POST/PUT/DELETE; every endpoint here has one
     *                     path for its one method
     */
    public String getEndpoint(String methodString) {
        return this.mEndpoint;
    }

    /**
     * No params: endpoints without an override ignore their arguments.
     */
    public Map<String, ?> getParams(Object... urlParams) {
        return new HashMap<String, Object>();
    }

    /**
     * Sets only the method and params; the URL is not set here.
     */
    public void build(DataRequest request, Object... urlParams) {
        request.setMethodType(this.mMethod);
        request.setRequestParams(this.getParams(urlParams));
    }
}
