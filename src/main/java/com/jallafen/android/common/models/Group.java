/*
 * Reads a group's id, name and premium flag from JSON, each keeping its default (0, empty text,
 * false) when the key is absent, so the getters never return null. index requests the groups list
 * with the caller's params and cache policy and returns a promise that rejects with the request's
 * throwable or resolves with the response after its result becomes the list built from the JSON
 * array.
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
 * A group users can belong to.
 */
public class Group implements Serializable {
    protected Long groupId = 0L;
    protected String name = "";
    protected Boolean isPremium = false;

    public Group(JSONObject json) {
        if (json.getLong("id") != null) {
            this.groupId = json.getLong("id");
        }
        if (json.getString("name") != null) {
            this.name = json.getString("name");
        }
        if (json.getBoolean("premium") != null) {
            this.isPremium = json.getBoolean("premium");
        }
    }

    public Long getGroupId() {
        return this.groupId;
    }

    public String getName() {
        return this.name;
    }

    public Boolean getIsPremium() {
        return this.isPremium;
    }

    /**
     * Resolves with the response whose result is the List of Group.
     */
    public static Promise index(Map<String, Object> params, Api.HTTPCachePolicy cachePolicy) {
        final Deferred deferred = new DeferredObject();

        String url = Api.getInstance().urlWithPath("groups", null);
        Api.getInstance().get(url, params, cachePolicy, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable throwable, Api.ApiResponse response) {
                if (throwable != null) {
                    deferred.reject(throwable);
                } else {
                    // The response body has to be a JSON array for this cast; the parsed list
                    // replaces the result before resolve so done handlers read it from the
                    // response.
                    response.setResult(Api.jsonArrayToList((JSONArray) response.getJson(), Group.class));
                    deferred.resolve(response);
                }
            }
        });

        return deferred.promise();
    }
}
