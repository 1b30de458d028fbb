/*
 * Parses a muscle group's id, anatomical name and common name from JSON and lists muscle groups
 * from the server. Each field keeps its default (0 or empty text) when its key is absent, so none
 * of the getters returns null. index passes the caller's params and cache policy to the Api
 * singleton's get and returns a jdeferred promise: a throwable from the request rejects it,
 * otherwise the response's result is set to the list built from the JSON array and the response
 * resolves it.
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
 * A muscle group of the exercise library, by its anatomical and its common name.
 */
public class MuscleGroup implements Serializable {
    protected Long muscleGroupId = 0L;
    protected String name = "";
    protected String commonName = "";

    public MuscleGroup(JSONObject json) {
        if (json.getLong("id") != null) {
            this.muscleGroupId = json.getLong("id");
        }
        if (json.getString("name") != null) {
            this.name = json.getString("name");
        }
        if (json.getString("common_name") != null) {
            this.commonName = json.getString("common_name");
        }
    }

    public Long getMuscleGroupId() {
        return this.muscleGroupId;
    }

    public String getName() {
        return this.name;
    }

    public String getCommonName() {
        return this.commonName;
    }

    /**
     * Resolves with the response whose result is the List of MuscleGroup.
     */
    public static Promise index(Map<String, Object> params, Api.HTTPCachePolicy cachePolicy) {
        final Deferred deferred = new DeferredObject();

        String url = Api.getInstance().urlWithPath("muscle_groups", null);
        Api.getInstance().get(url, params, cachePolicy, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable throwable, Api.ApiResponse response) {
                if (throwable != null) {
                    deferred.reject(throwable);
                } else {
                    // The body must be a JSON array for this cast to succeed.
                    response.setResult(Api.jsonArrayToList((JSONArray) response.getJson(), MuscleGroup.class));
                    deferred.resolve(response);
                }
            }
        });

        return deferred.promise();
    }
}
