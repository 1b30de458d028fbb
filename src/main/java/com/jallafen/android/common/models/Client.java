/*
 * Turns one JSON object into a client, keeping userId at 0 when user_id is absent while the name
 * is left null, and index fetches the clients list through the Api singleton. The request's
 * callback is bridged into a jdeferred promise: a throwable rejects it, otherwise the response's
 * result is replaced with the parsed list before resolving, so done handlers read the converted
 * result from the response.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.services.Api;

import java.io.Serializable;
import java.util.Map;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * A client of the signed-in trainer: the client's user id and name.
 */
public class Client implements Serializable {
    protected Long userId = 0L;
    protected String name;

    public Client(JSONObject json) {
        // The guard keeps the default 0, so getUserId does not return null for a missing id.
        if (json.getLong("user_id") != null) {
            this.userId = json.getLong("user_id");
        }
        this.name = json.getString("name");
    }

    public Long getUserId() {
        return this.userId;
    }

    /**
     * Null when the server gave no name.
     */
    public String displayName() {
        return this.name;
    }

    /**
     * Resolves with the response whose result is the List of Client.
     */
    public static Promise index(Map<String, Object> params, Api.HTTPCachePolicy cachePolicy) {
        final Deferred deferred = new DeferredObject();

        String url = Api.getInstance().urlWithPath("clients", null);
        Api.getInstance().get(url, params, cachePolicy, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable throwable, Api.ApiResponse response) {
                if (throwable != null) {
                    deferred.reject(throwable);
                } else {
                    response.setResult(Api.jsonArrayToList((JSONArray) response.getJson(), Client.class));
                    deferred.resolve(response);
                }
            }
        });

        return deferred.promise();
    }
}
